/*
 * Scrolls the horizontal tab bar so the current activity's tab button sits centred on the display.
 * setTabFocus stores its arguments in static fields and posts the scroll to the scroll view, so it
 * runs after pending layout, once button positions are known.
 */
package ixbedor.net.tabatatimer;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.widget.Button;
import android.widget.HorizontalScrollView;

public class MenuHandler extends Activity {

    static int gbl_index;
    static Display gbl_display;
    static HorizontalScrollView gbl_hsv;
    static Button gbl_button;


    /* set focus to index-th tab */
    public static void setTabFocus (Display display, HorizontalScrollView hsv, Button button, int index) {

        gbl_display = display;
        gbl_hsv = hsv;
        gbl_button = button;
        gbl_index = index;

        /* scroll to make current tab visible */
        gbl_hsv.post(new Runnable() {
            public void run() {
                int width = gbl_display.getWidth();
                int button_pos;
                // Before Honeycomb there is no getX, so the position is estimated from the tab
                // index. Each tab is taken as the button width plus 6 px; for example, index 3
                // with 100 px buttons gives 212.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    button_pos = (int) gbl_button.getX();
                else
                    button_pos = ((gbl_index - 1) * (gbl_button.getWidth() + 6));
                // Centres the button: with a 720 px display, x = 400 and width 120, the scroll
                // target is 400 + 60 - 360 = 100.
                gbl_hsv.scrollTo(button_pos + gbl_button.getWidth() / 2 - width / 2, 0);
            }
        });
    }

}
