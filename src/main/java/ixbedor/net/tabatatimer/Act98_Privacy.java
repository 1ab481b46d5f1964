package ixbedor.net.tabatatimer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * Privacy tab page. It shares the tab bar with the other pages and differs only in its layout, tab
 * index and focused button.
 */
public class Act98_Privacy extends Activity implements View.OnClickListener {

    private Button activity3Button;
    private Button activity96Button;
    private Button activity97Button;
    private Button activity98Button;
    private Button activity99Button;

    private int currentLayout = R.layout.act98_privacy;
    private FileHandler fhand;

    /* no further functions on this page */
    public void setFunctions ()
    {

    }

    /* open the activity of the pressed tab button */
    public void onClick (View v)
    {
        // Every tab opens a new activity, even this page's own tab, which stacks another copy of
        // this page.
        if (v == activity3Button) startActivity (new Intent (this, Act3_Timer.class));
        if (v == activity96Button) startActivity (new Intent (this, Act96_Upgrade.class));
        if (v == activity97Button) startActivity (new Intent (this, Act97_Info.class));
        if (v == activity98Button) startActivity (new Intent (this, Act98_Privacy.class));
        if (v == activity99Button) startActivity (new Intent (this, Act99_Help.class));
    }

    /* Get version of app */
    private String getVersionName (){

        // Stays empty if the package lookup fails, so the headline then ends with " Lite " or "
        // Pro " and no version.
        String versionName = "";
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo (getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;

    }

    /* Creation of this activity */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setContentView (currentLayout);                     // use this layout

        FileHandler.logEntry ("onCreate");                  // log start of this activity

        // The text and icon are set only after the first layout pass, when the headline height is
        // known for scaling the icon.
        new Headline().waitForHeadline(findViewById(R.id.headline), getString(R.string.app_name) + (Act1_Startup.proVersion ?  " Pro " : " Lite ") + getVersionName(), getResources());

        // user interface

        MobileAds.initialize(this, getString(R.string.app_id));
        AdView adView = findViewById(R.id.adView);
        // A layout without an ad view skips both loading and removing.
        if (adView != null) {
            // Lite loads an ad. Pro removes the view from its parent so it takes no space.
            if (!Act1_Startup.proVersion) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
            else
                ((ViewManager) adView.getParent()).removeView(adView);
        }

        // initialize variables and file handler

        fhand = new FileHandler ();

        // A settings failure is only printed, and the page still opens.
        try {
            fhand.readSettings (getFilesDir().getAbsolutePath());  // read user settings from INI-file
        }
        catch (Exception e) { e.printStackTrace(); }

        // Each button id must exist in the layout, or setOnClickListener throws on null.
        activity3Button = findViewById(R.id.button3);			// find the button in interface
        activity3Button.setOnClickListener(this);						// set the listener on it
        activity96Button = findViewById(R.id.button96);			// find the button in interface
        activity96Button.setOnClickListener(this);						// set the listener on it
        activity97Button = findViewById(R.id.button97);			// find the button in interface
        activity97Button.setOnClickListener(this);						// set the listener on it
        activity98Button = findViewById(R.id.button98);			// find the button in interface
        activity98Button.setOnClickListener(this);						// set the listener on it
        activity99Button = findViewById(R.id.button99);			// find the button in interface
        activity99Button.setOnClickListener(this);						// set the listener on it

        setFunctions ();                                                // set other functions

        // 98 is this tab's index, which is used to estimate the scroll position on older systems.
        MenuHandler.setTabFocus(getWindowManager().getDefaultDisplay(), findViewById(R.id.hsv_98), findViewById(R.id.button98), 98);

    }
}
