/*
 * Prepares the app at launch and then hands control to the timer screen. onCreate opens the log
 * file, writes a header of app and device details, and loads the stored flags. It then shows a
 * headline labelled Pro or Lite, loads or removes the ad view, writes the HTML file and starts
 * Act3_Timer. loadData must run before the headline and ad steps, because both read proVersion.
 * The other callbacks only write log entries, and onDestroy closes the log that onCreate opened.
 */
package ixbedor.net.tabatatimer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class Act1_Startup extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, TextView.OnEditorActionListener {
    static final String TAG = "act1: ";
    public final int PRO_TEST = 0;


    private FileHandler fhand;
    /**
     * Static flags shared by every instance, read by loadData and stored by saveData under the
     * keys "fc" and "pv".
     */
    public static boolean firstCall = true;
    public static boolean proVersion = false;


    /*******************************************
    * Get the version code that is defined in the Manifest
    *******************************************/
    private int getVersionCode() {
        // Stays 0 when the package lookup fails, so the log header then shows versionCode 0.
        int ret = 0;
        try {
            ret = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /*******************************************
    * Get the version name that is defined in the Manifest
    *******************************************/
    private String getVersionName() {
        // Stays an empty string when the lookup fails, so the headline then ends right after the
        // Pro or Lite label.
        String ret = "";
        try {
            ret = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timer layout is reused here because it holds the headline and adView ids looked up
        // below.
        setContentView(R.layout.act3_timer);

        // Opens the log before the first logEntry call, since every later step writes to it.
        FileHandler.openLogfile(getFilesDir().getAbsolutePath());

        FileHandler.logEntry("onCreate");
        FileHandler.logEntry("--------------- App Header ---------------");
        FileHandler.logEntry("versionCode;" + getVersionCode());
        FileHandler.logEntry("versionName;" + getVersionName());
        FileHandler.logEntry("Android Rel.;" + Build.VERSION.RELEASE);
        FileHandler.logEntry("Android SDK;" + Build.VERSION.SDK_INT);
        FileHandler.logEntry("Smartphone;" + Build.MANUFACTURER);
        FileHandler.logEntry("Model;" + Build.MODEL);
        FileHandler.logEntry("--------------- App Header ---------------");

        // The stored flags decide the headline and the ads below.
        loadData();

        Headline headline = new Headline();
        TextView tv = findViewById(R.id.headline);
        // With proVersion false and versionName "1.2", the text is the app name followed by " Lite
        // 1.2".
        headline.waitForHeadline(tv, getString(R.string.app_name) + (proVersion ? " Pro " : " Lite ") + getVersionName(), getResources());

        // Init Ads.
        MobileAds.initialize(this, getString(R.string.app_id));

        // Hide ads, if proVersion is true.
        AdView mAdView = findViewById(R.id.adView);
        // If the layout has no adView, both the ad loading and the ad removal are skipped.
        if (mAdView != null) {
            if (!proVersion) {
                    // Load the Ad.
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
            } else {
                // PRO-Version, remove ads.
                ViewManager adContainer = (ViewManager) mAdView.getParent();
                // Removing the view from its parent container means the Pro version keeps no empty
                // ad space in the layout.
                adContainer.removeView(mAdView);
            }
        }

        // Create class to handle local file system
        fhand = new FileHandler();

        // Create the HTML file in the app's files directory.
        try {
            // A failure here is only printed, and startup still goes on to the timer.
            fhand.createHtmlFile(getFilesDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Start timermode right away
        Intent intent = new Intent(this, Act3_Timer.class);
        // Always launched at the end of onCreate, after the flags, headline, ads and HTML file are
        // set up.
        startActivity(intent);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown for this activity.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick (View view) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        FileHandler.logEntry("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        FileHandler.logEntry("onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileHandler.logEntry("onDestroy");
        // Pairs with openLogfile in onCreate, so the log stays open for the whole life of this
        // activity.
        FileHandler.closeLogfile();
    }

    @Override
    public void onStart() {
        super.onStart();
        FileHandler.logEntry("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        FileHandler.logEntry("onStop");
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Like the other listener callbacks below, this only logs the event and changes no state.
        FileHandler.logEntry("onProgressChanged; progress = " + progress + "; fromUser = " + fromUser);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        FileHandler.logEntry("onKeyDown");
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        FileHandler.logEntry("onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        FileHandler.logEntry("onStopTrackingTouch");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        FileHandler.logEntry("onItemSelected");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        FileHandler.logEntry("onNothingSelected");
    }


    static final String prefName = "TABATA_DATA";
    void saveData() {
        // Writes both static flags to the same preference file that loadData reads. apply queues
        // the write in the background, and commit writes it at once.
        SharedPreferences sp = getSharedPreferences(prefName,MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("fc",firstCall);
        editor.putBoolean("pv",proVersion);
        editor.apply();  // Writes to disk
        editor.commit();

        FileHandler.logEntry(TAG + " Saved data: fc = " + firstCall + ", pv = " + proVersion);
    }

    void loadData() {
        SharedPreferences sp= getSharedPreferences(prefName,MODE_PRIVATE);
        // A fresh install has neither key stored, so firstCall starts true and proVersion false,
        // which gives the Lite headline with ads.
        firstCall = sp.getBoolean("fc",true);
        proVersion = sp.getBoolean("pv", false);
        FileHandler.logEntry(TAG + "Loaded data: fc = " + firstCall + ", pv = " + proVersion);
    }

    public void setFunctions () {

    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Returning false lets the default handling of the editor action go ahead.
        return false;
    }

    public void onCheckboxClicked(View view) {
    }
}
