/*
 * Builds each of the five tabbed screens directly. For each one it checks that its own tab lies
 * fully inside the visible part of its horizontal tab bar, and that every tab, its own included,
 * opens the matching screen. From the timer screen it then opens the Info, Privacy and Help pages
 * and checks their text, their Lite headline, the ad and the tab bar. Setting proVersion before
 * one more opening checks that the headline turns to Pro and that the ad is dropped.
 */
package ixbedor.net.tabatatimer;

import static ixbedor.net.tabatatimer.AppState.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.HorizontalScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Jobs 9 and 11: the tab bar on every screen, and the Info, Privacy and Help pages. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /**
     * SCREENS, TABS and BARS share their indexes: SCREENS[i] is opened by tab TABS[i] and shows
     * its bar as BARS[i], so the three must stay in the same order.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            List.of(Act3_Timer.class, Act96_Upgrade.class, Act97_Info.class, Act98_Privacy.class, Act99_Help.class);
    private static final int[] TABS = {R.id.button3, R.id.button96, R.id.button97, R.id.button98, R.id.button99};
    private static final int[] BARS = {R.id.hsv_3, R.id.hsv_96, R.id.hsv_97, R.id.hsv_98, R.id.hsv_99};

    @Before
    public void fresh() throws Exception {
        AppState.reset();
    }

    @Test
    public void everyTabOpensItsScreenAndTheCurrentTabIsScrolledIntoView() throws Exception {
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity screen = Robolectric.buildActivity(SCREENS.get(s)).setup().get();
            // Runs the work queued on the main looper, such as a scroll of the bar, before any
            // positions are read.
            AppState.tick(0);
            HorizontalScrollView bar = screen.findViewById(BARS[s]);
            // The tab's x lies in the bar's content, so subtracting the scroll gives its place on
            // screen: at x 400 with scroll 300 the tab starts at 100.
            float left = screen.findViewById(TABS[s]).getX() - bar.getScrollX();
            // Both edges of the tab must fall inside the bar, so a tab that is only partly visible
            // fails, and the message names the screen.
            assertTrue(SCREENS.get(s).getSimpleName(), left >= 0 && left + screen.findViewById(TABS[s]).getWidth() <= bar.getWidth());
            // clickOpens throws if a tab starts any screen other than the expected one.
            for (int t = 0; t < TABS.length; t++) AppState.clickOpens(screen, TABS[t], SCREENS.get(t));
        }
    }

    @Test
    public void pagesShowTheirTextHeadlineAdAndTabBar() throws Exception {
        Act3_Timer timer = AppState.openTimer().get();
        // The page texts follow SCREENS from index 2 onward: Info, Privacy and Help.
        int[] pages = {R.string.a97_text, R.string.a98_text, R.string.a99_text};
        for (int p = 0; p < pages.length; p++) {
            Activity page = AppState.clickOpens(timer, TABS[p + 2], SCREENS.get(p + 2));
            assertTrue(AppState.texts(page).contains(page.getString(pages[p])));
            assertEquals("Tabata Timer Lite 1.21", text(page, R.id.headline));
            assertEquals("Ad", text(page, R.id.adView));
            assertTrue(AppState.shown(page, BARS[p + 2]));
        }
        // Only the static flag is changed; the timer screen is not rebuilt, yet the Help screen
        // opened after it already shows Pro.
        Act1_Startup.proVersion = true;
        Activity help = AppState.clickOpens(timer, R.id.button99, Act99_Help.class);
        assertEquals("Tabata Timer Pro 1.21", text(help, R.id.headline));
        assertNull(help.findViewById(R.id.adView));
    }
}
