/*
 * Sells the Pro upgrade through Google Play in-app billing and switches the app into Pro mode once
 * a valid purchase is found. onCreate loads the saved flags, wires the tab buttons, sets up the
 * banner, and calls checkInventory, which sets up the IabHelper asynchronously, registers a
 * receiver for purchase updates and queries the inventory. On API 23 and up, onResume also opens
 * the Google account picker once per instance, and a successful pick runs checkInventory again. A
 * purchase counts only if its payload contains one of the device's current Google account
 * addresses. The inventory listener and the purchase listener then set the static Pro flags here
 * and in Act1_Startup, persist them, and refresh the banner and the headline.
 */
package ixbedor.net.tabatatimer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ixbedor.net.tabatatimer.util.IabBroadcastReceiver;
import ixbedor.net.tabatatimer.util.IabHelper;
import ixbedor.net.tabatatimer.util.IabResult;
import ixbedor.net.tabatatimer.util.Inventory;
import ixbedor.net.tabatatimer.util.Purchase;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.regex.Pattern;

/** An Activity, which offers the upgrade to the Pro version via in-app billing. */
public class Act96_Upgrade extends Activity implements IabBroadcastReceiver.IabBroadcastListener, DialogInterface.OnClickListener, View.OnClickListener  {

    /**
     * Layout resource inflated by onCreate.
     */
    private int currentLayout = R.layout.act96_upgrade;

    /**
     * Used only in onCreate to read the settings from the app's files directory.
     */
    private FileHandler fhand;

    /**
     * Tab buttons. onClick matches the clicked view against these references by identity.
     */
    private Button activity3Button;
    private Button activity96Button;
    private Button activity97Button;
    private Button activity98Button;
    private Button activity99Button;

    /**
     * Starts the purchase flow. In Pro mode setBannerAd relabels it and turns its clicking off.
     */
    private Button keyUpgrade;
    private TextView textUpgrade;

    /**
     * Static, so every instance shares it. loadData reads it from key "fc" and saveData writes it
     * back; nothing in this class changes it otherwise.
     */
    public static boolean firstCall = true;

    /**
     * Keeps onResume from opening the account picker more than once per activity instance.
     */
    private boolean promptedForAccount = false;
    /**
     * Request code for the account picker. It differs from RC_REQUEST (10001), so onActivityResult
     * can tell the two results apart.
     */
    private final int ACCOUNT_PICK = 10;

    static final String TAG = "act96: ";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    IabHelper mHelper;

    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;

    // Does user have upgrade premium?
    public static boolean proVersion;

    // SKUs for our products: the premium upgrade (non-consumable)
    static final String SKU_PREMIUM = "premium4";


    private String createPayload() {
        Context context = getApplicationContext();
        String possibleEmail = "";
        // Collects the addresses of all Google accounts on the device, each followed by a comma
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                // The contains test skips any address already present in the string being built.
                if (account.type.equals("com.google") && !possibleEmail.contains(account.name)) {
                    possibleEmail = possibleEmail + account.name + ",";
                }
            }
        }
        FileHandler.logEntry("createPayload = " + possibleEmail);
        return possibleEmail;
    }


    private boolean checkPayload(String p) {
        FileHandler.logEntry("checkPayload, purchase = " + p);
        Context context = getApplicationContext();
        boolean ret = false;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                if (account.type.equals("com.google")) {
                    if (p.contains(account.name)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        FileHandler.logEntry("checkPayload, found = " + ret);
        return ret;
    }


    /**
     * In Lite mode it requests an ad for the banner. In Pro mode it removes the banner and
     * switches the upgrade text and button labels. Pro mode is read from Act1_Startup.proVersion,
     * not from this class's field. If the layout has no adView, nothing happens, and that includes
     * the label change.
     */
    private void setBannerAd() {
        MobileAds.initialize(this, getString(R.string.app_id));
        AdView mAdView = findViewById(R.id.adView);
        if (mAdView != null) {
            if (!Act1_Startup.proVersion) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } else {
                ViewManager manager = (ViewManager) mAdView.getParent();
                // Once the view has left the hierarchy, findViewById no longer finds it. A later
                // call therefore skips this whole block.
                manager.removeView(mAdView);
                textUpgrade.setText(R.string.a96_01_01_b);
                keyUpgrade.setText(R.string.a96_02_01_b);
                keyUpgrade.setClickable(false);
            }
        }
    }


    /**
     * Returns the installed package's versionName, or "" if the package manager cannot find the
     * package.
     */
    private String getVersionName() {
        String versionName = "";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(currentLayout);
        FileHandler.logEntry("onCreate");

        // Headline text is the app name, then " Pro " or " Lite " according to
        // Act1_Startup.proVersion, then the version name.
        new Headline().waitForHeadline(this.findViewById(R.id.headline), getString(R.string.app_name) + ((Act1_Startup.proVersion) ? " Pro " : " Lite ") + getVersionName(), getResources());

        //Read settings:
        fhand = new FileHandler();
        // A failure to read the settings is printed and ignored, and the screen still builds.
        try {
            fhand.readSettings(this.getFilesDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity3Button = this.findViewById(R.id.button3);
        activity3Button.setOnClickListener(this);
        activity96Button = this.findViewById(R.id.button96);
        activity96Button.setOnClickListener(this);
        activity97Button = this.findViewById(R.id.button97);
        activity97Button.setOnClickListener(this);
        activity98Button = this.findViewById(R.id.button98);
        activity98Button.setOnClickListener(this);
        activity99Button = this.findViewById(R.id.button99);
        activity99Button.setOnClickListener(this);
        keyUpgrade = this.findViewById(R.id.KeyUpgrade);
        keyUpgrade.setOnClickListener(this);
        textUpgrade = this.findViewById(R.id.TextUpgrade);
        setFunctions();

        //Set the layout according to activity
        Display d = this.getWindowManager().getDefaultDisplay();
        HorizontalScrollView hsv = findViewById(R.id.hsv_96);
        Button bn = findViewById(R.id.button96);
        MenuHandler.setTabFocus(d, hsv, bn, 96);
        // Loads this class's static flags. Banner and headline decisions still follow
        // Act1_Startup.proVersion.
        loadData();

        setBannerAd();

        // Billing setup runs asynchronously, so the inventory result arrives later through
        // mGotInventoryListener.
        checkInventory();
    }

    public void setFunctions() {
    }


    /**
     * The picker offers only accounts of type com.google. A successful pick makes onActivityResult
     * run checkInventory again.
     */
    public void chooseAccount() {
        // Invoke the built-in account picker. The result will be received
        // in onActivityResult with the requestCode ACCOUNT_PICK.
        Intent chooseAccountIntent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(chooseAccountIntent, ACCOUNT_PICK);
    }


    /**
     * Creates a fresh IabHelper on every call, including the repeat call after an account pick. It
     * throws a RuntimeException when the package name begins with "com.example".
     */
    private void checkInventory() {
        if (getPackageName().startsWith("com.example")) {
            throw new RuntimeException("Please change the sample's package name! See README.");
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        FileHandler.logEntry("act96: Creating IAB helper.");
        String base64EncodedPublicKey = "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER";

        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // The callback stops on a setup failure, and also when onDestroy has already cleared
        // mHelper. Only after both checks does it register the receiver and query the inventory.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                FileHandler.logEntry("Setup finished.");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    FileHandler.logEntry("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // Dynamically register for broadcast messages about updated purchases.
                // The receiver must be registered after IabHelper is set up, but before the first inventory query.
                mBroadcastReceiver = new IabBroadcastReceiver(Act96_Upgrade.this);
                // IabBroadcastReceiver passes matching broadcasts to receivedBroadcast, which
                // queries the inventory again.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                try {
                    FileHandler.logEntry("mGotInventoryListener = " + mGotInventoryListener);
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    complain("Error querying inventory. Another async operation in progress.");
                    FileHandler.logEntry("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }


    /**
     * The helper sees every result first and handles the purchase flow's RC_REQUEST result. The
     * account-pick check below runs whether or not the helper handled the result. If mHelper is
     * null, the method returns at once and even an account pick is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        FileHandler.logEntry("act96: onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd perform any handling of activity results not related to in-app billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            FileHandler.logEntry("act96: onActivityResult handled by IABUtil.");
        }
        if (resultCode == RESULT_OK && requestCode == ACCOUNT_PICK){

            checkInventory();

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        FileHandler.logEntry("onResume");
        // The picker is offered only to Lite users on API 23 or higher, and at most once per
        // instance because of promptedForAccount.
        if (!Act1_Startup.proVersion) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!promptedForAccount) {
                    promptedForAccount = true;
                    chooseAccount();
                }
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // A failure shows an error dialog and a toast and stops. On success it shows a toast,
        // looks up the SKU_PREMIUM purchase and decides whether the user is premium.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            FileHandler.logEntry("act96: Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                FileHandler.logEntry("Failed to query inventory: " + result);
                Toast.makeText(Act96_Upgrade.this, getString(R.string.inventory_text2) + result, Toast.LENGTH_LONG).show();
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            FileHandler.logEntry("act96: Query inventory was successful.");
            Toast.makeText(Act96_Upgrade.this, getString(R.string.inventory_text3), Toast.LENGTH_SHORT).show();

            // Does the user have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            FileHandler.logEntry("SKU_PREMIUM (a) = " + SKU_PREMIUM);
            FileHandler.logEntry("inventory = " + inventory);
            FileHandler.logEntry("premiumPurchase = " + premiumPurchase);
            // Premium needs both a stored purchase and a payload that checkPayload accepts. A
            // purchase made under an account no longer on the device therefore counts as not
            // premium.
            boolean bPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
            Log.d(TAG, "User is " + (bPremium ? "PREMIUM" : "NOT PREMIUM"));
            FileHandler.logEntry("act96: User is " + (bPremium ? "PREMIUM" : "NOT PREMIUM"));
            Toast.makeText(Act96_Upgrade.this, getString(R.string.inventory_text4) + " " + (bPremium ? getString(R.string.yes) : getString(R.string.no)), Toast.LENGTH_LONG).show();
            // Setting proVersion before saveData makes "pv" true in storage. Setting
            // Act1_Startup.proVersion before setBannerAd matters because setBannerAd reads that
            // flag.
            if (bPremium) {
                proVersion = true;
                saveData();
                Act1_Startup.proVersion = true;
                setBannerAd();
                new Headline().waitForHeadline((TextView) Act96_Upgrade.this.findViewById(R.id.headline), getString(R.string.app_name) + ((Act1_Startup.proVersion) ? " Pro " : " Lite ") + getVersionName(),
                        getResources());
            }

            updateUi();
            setWaitScreen(false);
            Log.d(TAG, "Initial inventory query finished, enabling main UI.");
            FileHandler.logEntry("act96: Initial inventory query finished, enabling main UI.");
        }
    };


    /**
     * Called by mBroadcastReceiver when Play reports changed purchases. The new result goes
     * through the same inventory listener as the first query.
     */
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
            FileHandler.logEntry("Error querying inventory. Another async operation in progress.");
        }
    }


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // The purchase is rejected if the result failed or the payload check fails, and both cases
        // clear the wait screen. After that, only SKU_PREMIUM switches to Pro; any other SKU
        // leaves the state unchanged.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            FileHandler.logEntry("act96: Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                FileHandler.logEntry("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                FileHandler.logEntry("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }

            Log.d(TAG, "Purchase successful.");
            FileHandler.logEntry("act96: Purchase successful.");
            FileHandler.logEntry("SKU_PREMIUM (c) = " + SKU_PREMIUM);

            if (purchase.getSku().equals(SKU_PREMIUM)) {
                // bought the premium upgrade!
                Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
                FileHandler.logEntry("act96: Purchase is premium upgrade. Congratulating user.");
                alert("Thank you for upgrading to premium!");
                proVersion = true;
                saveData();
                Act1_Startup.proVersion = true;
                setBannerAd();
                new Headline().waitForHeadline((TextView) Act96_Upgrade.this.findViewById(R.id.headline), getString(R.string.app_name) + ((Act1_Startup.proVersion) ? " Pro " : " Lite ") + getVersionName(),
                        getResources());
                updateUi();
                setWaitScreen(false);
            }
        }
    };


    // User clicked the "Upgrade to Premium" button.
    public void UpgradeAppButtonClicked() {
        // Runs when keyUpgrade is clicked.
        Log.d(TAG, "Upgrade button clicked, launching purchase flow for upgrade.");
        FileHandler.logEntry("act96: Upgrade button clicked, launching purchase flow for upgrade.");
        setWaitScreen(true);

        // The payload holds the device's Google account addresses; verifyDeveloperPayload() checks them again.
        String payload = createPayload();
        // With no Google account address there is nothing to tie the purchase to, so it shows a
        // toast and starts no purchase.
        if (payload.equals("")) {
            FileHandler.logEntry("No valid account");
            Toast.makeText(Act96_Upgrade.this, getString(R.string.inventory_text5), Toast.LENGTH_LONG).show();
        } else {
            try {
                FileHandler.logEntry("SKU_PREMIUM (b) = " + SKU_PREMIUM);
                // The Play result comes back through onActivityResult, which hands it to
                // mHelper.handleActivityResult and from there to mPurchaseFinishedListener.
                mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
            } catch (IabHelper.IabAsyncInProgressException e) {
                complain("Error launching purchase flow. Another async operation in progress.");
                FileHandler.logEntry("Error launching purchase flow. Another async operation in progress.");
                setWaitScreen(false);
            }
        }
    }

    // We're being destroyed. It's important to dispose of the helper here.
    @Override
    public void onDestroy() {
        // Unregisters the receiver and disposes of the helper. Clearing mHelper makes any pending
        // billing callback see null and return.
        super.onDestroy();
        FileHandler.logEntry("onDestroy");

        // very important:
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    // updates UI to reflect model
    public void updateUi() {
        // Only logs. Callers run it after the Pro state has been updated.
        FileHandler.logEntry("updateUi");
    }

    // Enables or disables the "please wait" screen.
    void setWaitScreen(boolean set) {
        // Only logs the requested state. No view is shown or hidden.
        FileHandler.logEntry("setWaitScreen, set = " + set);
    }

    /**
     * Writes the error to Logcat and the app log, then shows it in a dialog prefixed with "Error:
     * ".
     */
    void complain(String message) {
        Log.e(TAG, "**** IAB Error: " + message);
        FileHandler.logEntry("act96: **** IAB Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Shows the message in a dialog with one OK button that just closes it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        FileHandler.logEntry("act96: Showing alert dialog: " + message);
        bld.create().show();
    }


    /**
     * A null purchase is rejected. Otherwise the stored payload is checked against the Google
     * accounts now on the device. The freshly built payload is only written to the log next to the
     * stored one.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        FileHandler.logEntry("verifyDeveloperPayload, p = " + p);
        if (p == null) {
            return false;
        } else {
            //Check if the correct Google account is used:
            String purchase = p.getDeveloperPayload();
            String possibleEmail = createPayload();
            FileHandler.logEntry("purchasedPayload = " + purchase);
            FileHandler.logEntry("originalPayload = " + possibleEmail);
            return checkPayload(purchase);
        }
    }


    /**
     * Required by DialogInterface.OnClickListener. Dialog clicks do nothing.
     */
    public void onClick(DialogInterface dialog, int id) {
    }


    /**
     * Each tab button starts its own screen, and keyUpgrade starts the purchase. The view is
     * tested against each field in turn.
     */
    public void onClick(View v) {
        FileHandler.logEntry("onClick, v = " + v);
        if (v == activity3Button) {
            startActivity(new Intent(this, Act3_Timer.class));
        }
        if (v == activity96Button) {
            // Tapping this screen's own tab starts a new instance of it.
            startActivity(new Intent(this, Act96_Upgrade.class));
        }
        if (v == activity97Button) {
            startActivity(new Intent(this, Act97_Info.class));
        }
        if (v == activity98Button) {
            startActivity(new Intent(this, Act98_Privacy.class));
        }
        if (v == activity99Button) {
            startActivity(new Intent(this, Act99_Help.class));
        }
        if (v == keyUpgrade) {
            UpgradeAppButtonClicked();
        }
    }


    /**
     * Stores both static flags under "fc" and "pv" in the private "TABATA_DATA" preferences that
     * loadData reads.
     */
    void saveData() {
        SharedPreferences sp = this.getSharedPreferences("TABATA_DATA", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("fc", firstCall);
        editor.putBoolean("pv", proVersion);
        editor.apply();
        editor.commit();
        FileHandler.logEntry("act96: " + " Saved data: fc = " + firstCall + ", pv = " + proVersion);
    }


    /**
     * The defaults apply when nothing has been saved yet: firstCall is true and proVersion is
     * false.
     */
    void loadData() {
        SharedPreferences sp = this.getSharedPreferences("TABATA_DATA", MODE_PRIVATE);
        firstCall = sp.getBoolean("fc", true);
        proVersion = sp.getBoolean("pv", false);
        FileHandler.logEntry("act96: " + "Loaded data: fc = " + firstCall + ", pv = " + proVersion);
    }

}
