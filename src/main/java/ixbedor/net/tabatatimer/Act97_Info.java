/*
 * Info screen. It shows the headline with the app name, the Lite or Pro edition and the version.
 * It loads a banner ad unless Act1_Startup marks the app as Pro, reads the settings, and wires
 * five tab buttons that open the timer, upgrade, info, privacy and help screens.
 */
package ixbedor.net.tabatatimer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/** An Activity, which represents the info screen of the TABATA Timer. */
public class Act97_Info extends Activity implements View.OnClickListener  {

    private int currentLayout = R.layout.act97_info;

    private FileHandler fhand;

    private Button activity3Button;
    private Button activity96Button;
    private Button activity97Button;
    private Button activity98Button;
    private Button activity99Button;

    /**
     * Matches the clicked view against each tab button by identity and starts that button's
     * screen. The info tab starts a new instance of this screen.
     */
    public void onClick(View v) {
        if(v==activity3Button){
            startActivity(new Intent(this, Act3_Timer.class));
        }
        if(v==activity96Button){
            startActivity(new Intent(this, Act96_Upgrade.class));
        }
        if(v==activity97Button){
            startActivity(new Intent(this, Act97_Info.class));
        }
        if(v==activity98Button){
            startActivity(new Intent(this, Act98_Privacy.class));
        }
        if(v==activity99Button){
            startActivity(new Intent(this, Act99_Help.class));
        }
    }


    /**
     * Empty. onCreate calls it after wiring the buttons.
     */
    public void setFunctions(){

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
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(currentLayout);
        FileHandler.logEntry("onCreate");

        new Headline().waitForHeadline(this.findViewById(R.id.headline),getString(R.string.app_name) + ((Act1_Startup.proVersion)? " Pro " : " Lite ") + getVersionName(),
                getResources());


        // In Pro mode the banner is removed from its parent instead of loading an ad. A layout
        // without adView skips both.
        MobileAds.initialize(this, getString(R.string.app_id));
        AdView mAdView = findViewById(R.id.adView);
        if (mAdView != null) {
            if(!Act1_Startup.proVersion) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } else {
                ViewManager manager = (ViewManager) mAdView.getParent();
                manager.removeView(mAdView);
            }
        }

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

        setFunctions();

        //Set the layout according to activity
        Display d = this.getWindowManager().getDefaultDisplay();
        // Hands the display, the tab scroll view and this screen's own tab button with its number
        // 97 to MenuHandler.
        HorizontalScrollView hsv = findViewById(R.id.hsv_97);
        Button bn = findViewById(R.id.button97);
        MenuHandler.setTabFocus(d,hsv,bn,97);
    }


}
