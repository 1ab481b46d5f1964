/*
 * Checks how Act1_Startup opens on a fresh install. In the Lite case it writes ReadMe.htm, shows
 * the Lite headline and the ad placeholder, and starts the timer screen and nothing else. A pro
 * flag "pv" stored in the TABATA_DATA preferences before launch switches the headline to Pro and
 * takes the ad view out of the layout.
 */
package ixbedor.net.tabatatimer;

import static ixbedor.net.tabatatimer.AppState.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 1: the start. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void fresh() throws Exception {
        // Statics set by an earlier test would otherwise carry over into this one.
        AppState.reset();
    }

    @Test
    public void liteStartWritesReadMeRequestsAdAndOpensTimer() throws Exception {
        Activity start = Robolectric.buildActivity(Act1_Startup.class).setup().get();
        assertTrue(AppState.file("ReadMe.htm").exists());
        assertEquals("Tabata Timer Lite 1.21", text(start, R.id.headline));
        assertEquals("Ad", text(start, R.id.adView));
        // started() empties the application's queue of started activities, so this also proves
        // that no other screen was opened.
        assertEquals(List.of(Act3_Timer.class), AppState.started());
    }

    @Test
    public void storedProFlagShowsProAndRemovesAdView() {
        // commit writes at once, so the flag is stored before the activity reads it at creation.
        RuntimeEnvironment.getApplication().getSharedPreferences("TABATA_DATA", 0).edit().putBoolean("pv", true).commit();
        Activity start = Robolectric.buildActivity(Act1_Startup.class).setup().get();
        assertEquals("Tabata Timer Pro 1.21", text(start, R.id.headline));
        // A null result means the view was removed from the hierarchy, not merely hidden.
        assertNull(start.findViewById(R.id.adView));
    }
}
