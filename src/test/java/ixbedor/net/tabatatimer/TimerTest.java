/*
 * Drives the timer screen through Robolectric. Each test writes Tabata.ini before the screen
 * opens, then uses edits, clicks, looper ticks and lifecycle calls in place of the user and the
 * clock. It then reads back the labels, what is visible, the ini file, the started screens,
 * dialogs, toasts and the sources handed to MediaPlayer. Every test begins with AppState.reset,
 * because the screen keeps its state in statics. The run helper is the common driver: it presses
 * Start and samples the phase label and count once per simulated second, so a whole workout
 * becomes a list of strings that can be compared.
 */
package ixbedor.net.tabatatimer;

import static ixbedor.net.tabatatimer.AppState.openTimer;
import static ixbedor.net.tabatatimer.AppState.shown;
import static ixbedor.net.tabatatimer.AppState.text;
import static ixbedor.net.tabatatimer.AppState.tick;
import static ixbedor.net.tabatatimer.AppState.writeIni;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

/** Jobs 2 to 8, 12 and 13 of the timer screen, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * The header that the app writes above the timer lines whenever it writes Tabata.ini itself.
     * writeIni leaves it out, so finding it shows that the app rewrote the file.
     */
    private static final String INI_HEAD = "\n// version code\nvc=21\n\n// timer\n";

    @Before
    public void fresh() throws Exception {
        AppState.reset();
    }

    private static int position(Act3_Timer timer, int spinner) {
        return ((Spinner) timer.findViewById(spinner)).getSelectedItemPosition();
    }

    private static void edit(Act3_Timer timer, int id, String value) {
        EditText field = timer.findViewById(id);
        field.setText(value);
        // Setting the text alone is not enough; the Done action is what makes the screen read the
        // entry, bring it within limits and recompute the total.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The phase label and count after the start and each following tick. */
    private static List<String> run(Act3_Timer timer, int ticks) {
        timer.findViewById(R.id.KeyStart).performClick();
        // The list holds ticks + 1 entries: the state right after the click, then one entry per
        // tick.
        List<String> seen = new ArrayList<>();
        seen.add(text(timer, R.id.textAct) + " " + text(timer, R.id.keyAct));
        for (int i = 0; i < ticks; i++) {
            // Moves the main looper's clock forward one second, which runs every countdown step
            // that falls due in that second.
            tick(1);
            seen.add(text(timer, R.id.textAct) + " " + text(timer, R.id.keyAct));
        }
        return seen;
    }

    // Job 2
    @Test
    public void opensWithTheSettingsOfTabataIni() throws Exception {
        // Version code 21 counts as current, so the app leaves the file alone: the final read
        // finds it exactly as written, with no header.
        writeIni(21, 30, 20, 10, 4, 2, 0, 5, 1);
        Act3_Timer timer = openTimer().get();
        assertEquals(List.of("0:30", "0:20", "0:10"), List.of(text(timer, R.id.text0), text(timer, R.id.text1), text(timer, R.id.text2)));
        assertEquals(List.of(2, 3, 1), List.of(position(timer, R.id.spinner1), position(timer, R.id.spinner3), position(timer, R.id.spinner4)));
        assertFalse(((CheckBox) timer.findViewById(R.id.checkbox_1)).isChecked());
        assertEquals("4:20", text(timer, R.id.totalTime));
        assertEquals("vc=21\nti=30\nti=20\nti=10\nti=4\nti=2\nti=0\nti=5\nti=1\n", AppState.readIni());
        // A current file opens no Info page.
        assertEquals(List.of(), AppState.started());
    }

    @Test
    public void missingIniGivesDefaultsAndIsWrittenForThisVersion() throws Exception {
        // With no file the screen shows its defaults, writes them under the header and opens Info
        // once, as on a first start.
        Act3_Timer timer = openTimer().get();
        assertEquals("0:03", text(timer, R.id.text0));
        assertTrue(((CheckBox) timer.findViewById(R.id.checkbox_1)).isChecked());
        assertEquals("1:48", text(timer, R.id.totalTime));
        assertEquals(INI_HEAD + "ti=3\n".repeat(5) + "ti=1\nti=3\nti=1\n", AppState.readIni());
        assertEquals(List.of(Act97_Info.class), AppState.started());
    }

    @Test
    public void olderVersionRewritesTheIniAndOpensInfoOnce() throws Exception {
        // An older version code makes the app rewrite the file under the current header while
        // keeping every timer value.
        writeIni(20, 30, 20, 10, 4, 2, 0, 5, 1);
        openTimer();
        assertEquals(INI_HEAD + "ti=30\nti=20\nti=10\nti=4\nti=2\nti=0\nti=5\nti=1\n", AppState.readIni());
        assertEquals(List.of(Act97_Info.class), AppState.started());
        // The same old file, with no reset in between, is rewritten again, but Info is not opened
        // a second time.
        writeIni(20, 30, 20, 10, 4, 2, 0, 5, 1);
        openTimer();
        assertTrue(AppState.readIni().contains("vc=21"));
        assertEquals(List.of(), AppState.started());
    }

    // Job 3
    @Test
    public void totalTimeFollowsEveryEdit() throws Exception {
        writeIni(21, 30, 20, 10, 4, 2, 0, 5, 1);
        Act3_Timer timer = openTimer().get();
        // Raising the first time from 0:30 to 1:30 raises the total by exactly that minute, from
        // 4:20 to 5:20.
        edit(timer, R.id.text0, "1:30");
        assertEquals("1:30", text(timer, R.id.text0));
        assertEquals("5:20", text(timer, R.id.totalTime));
        ((Spinner) timer.findViewById(R.id.spinner3)).setSelection(0);
        // Runs the main looper's pending work so that the selection has been handled before the
        // total is read.
        tick(0);
        assertEquals("2:20", text(timer, R.id.totalTime));
        // The click is read back with no tick in between, so the checkbox updates the total at
        // once.
        timer.findViewById(R.id.checkbox_1).performClick();
        assertEquals("3:10", text(timer, R.id.totalTime));
        ((Spinner) timer.findViewById(R.id.spinner1)).setSelection(0);
        tick(0);
        assertEquals("3:06", text(timer, R.id.totalTime));
        ((Spinner) timer.findViewById(R.id.spinner4)).setSelection(2);
        tick(0);
        assertEquals("3:59", text(timer, R.id.totalTime));
    }

    @Test
    public void typedTimesAreReadAsMinutesAndSecondsWithinLimits() throws Exception {
        Act3_Timer timer = openTimer().get();
        // Each pair is the typed input and the shown result. '.', space, ',' and other non-digits
        // separate minutes from seconds or are dropped. A lone number counts seconds, so 90 gives
        // 1:30. Results stay between 0:01 and 9:59: both 700 and 12:75 give 9:59. Empty or
        // unreadable input falls back to 0:01.
        String[][] cases = {{"1.30", "1:30"}, {"2 05", "2:05"}, {"1,_5", "1:05"}, {"12:75", "9:59"}, {"-1:-5", "0:01"},
                {"a:7", "0:07"}, {"90", "1:30"}, {"700", "9:59"}, {"0", "0:01"}, {"", "0:01"}, {"abc", "0:01"}, {"::", "0:01"}};
        for (String[] c : cases) {
            edit(timer, R.id.text1, c[0]);
            // The input serves as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], text(timer, R.id.text1));
        }
    }

    // Job 4
    @Test
    public void workoutCountsDownEveryPhaseAndEndsByItself() throws Exception {
        // The run list adds up to the total: 2 s of Prepare, 2 s of Exercise shown as Go! and then
        // 0:01, 1 s of Relax and 2 s more of Exercise, seven seconds in all.
        writeIni(21, 2, 2, 1, 2, 1, 0, 3, 1);
        Act3_Timer timer = openTimer().get();
        assertEquals("0:07", text(timer, R.id.totalTime));
        assertEquals(List.of("Prepare 0:02", "Prepare 0:01", "Exercise Go!", "Exercise 0:01", "Relax 0:01", "Exercise Go!",
                "Exercise 0:01"), run(timer, 6));
        // In the last second the running block is shown, while the inputs and the Start key are
        // hidden.
        assertTrue(shown(timer, R.id.block_1b) && !shown(timer, R.id.block_1a) && !shown(timer, R.id.KeyStart));
        assertEquals("0:01", text(timer, R.id.remainingTime));
        // 85 matches six of the seven seconds gone, as a whole percent (85.7 cut down to 85).
        assertEquals(85, ((ProgressBar) timer.findViewById(R.id.progressBar1)).getProgress());
        // The seventh tick ends the workout: the inputs come back and the remaining time goes back
        // to the full 0:07.
        tick(1);
        assertTrue(shown(timer, R.id.KeyStart) && shown(timer, R.id.block_1a) && !shown(timer, R.id.block_1b));
        assertEquals("0:07", text(timer, R.id.remainingTime));
        // Later ticks start nothing, so the workout ends for good.
        tick(5);
        assertTrue(shown(timer, R.id.KeyStart));
    }

    @Test
    public void separateArmsAddSwitchAndSecondSideToEveryRepetition() throws Exception {
        // Each repetition now runs the first side, a three-second switch and the second side. Two
        // repetitions, with 1 s of Prepare and 1 s of Relax, give 1 + 7 + 1 + 7 = 16 seconds, the
        // 0:16 total.
        writeIni(21, 1, 2, 1, 1, 2, 1, 3, 1);
        Act3_Timer timer = openTimer().get();
        assertEquals("0:16", text(timer, R.id.totalTime));
        String first = "Exercise, first side ", second = "Exercise, second side ", change = "Switch sides ";
        assertEquals(List.of("Prepare 0:01", first + "Go!", first + "0:01", change + "0:03", change + "0:02", change + "0:01",
                second + "Go!", second + "0:01", "Relax 0:01", first + "Go!", first + "0:01", change + "0:03", change + "0:02",
                change + "0:01", second + "Go!", second + "0:01"), run(timer, 15));
        // After 15 ticks the last second of the second side is still running; the sixteenth tick
        // ends the workout.
        assertFalse(shown(timer, R.id.KeyStart));
        tick(1);
        assertTrue(shown(timer, R.id.KeyStart));
    }

    // Job 5
    @Test
    public void pauseHoldsAndResumesAndStopReturnsToTheInputs() throws Exception {
        writeIni(21, 5, 5, 5, 1, 1, 0, 3, 1);
        Act3_Timer timer = openTimer().get();
        run(timer, 1);
        assertEquals("0:04", text(timer, R.id.keyAct));
        timer.findViewById(R.id.KeyPause).performClick();
        // Ticks while paused leave the count at 0:04; after resuming, one tick takes it to 0:03,
        // so no paused time is made up.
        tick(3);
        assertEquals("0:04", text(timer, R.id.keyAct));
        timer.findViewById(R.id.KeyPause).performClick();
        tick(1);
        assertEquals("0:03", text(timer, R.id.keyAct));
        // Stop shows the inputs and the full remaining time again, and later ticks leave that time
        // unchanged, so the countdown no longer runs.
        timer.findViewById(R.id.KeyStop).performClick();
        assertTrue(shown(timer, R.id.KeyStart) && shown(timer, R.id.block_1a) && !shown(timer, R.id.KeyStop));
        assertEquals("0:10", text(timer, R.id.remainingTime));
        tick(2);
        assertEquals("0:10", text(timer, R.id.remainingTime));
    }

    // Job 7
    @Test
    public void settingsAreWrittenOnPauseAndReadOnResume() throws Exception {
        writeIni(21, 30, 20, 10, 4, 2, 0, 5, 1);
        ActivityController<Act3_Timer> controller = openTimer();
        edit(controller.get(), R.id.text0, "45");
        // onPause writes the edited 45 s under the header. Replacing the file after the pause and
        // then resuming shows that onResume reads the file again, so 60 s appears as 1:00.
        controller.pause();
        assertEquals(INI_HEAD + "ti=45\nti=20\nti=10\nti=4\nti=2\nti=0\nti=5\nti=1\n", AppState.readIni());
        writeIni(21, 60, 20, 10, 4, 2, 0, 5, 1);
        controller.resume();
        assertEquals("1:00", text(controller.get(), R.id.text0));
    }

    // Job 13
    @Test
    public void rotationReinflatesTheLayoutAndTheWorkoutGoesOn() throws Exception {
        writeIni(21, 5, 5, 5, 1, 1, 0, 3, 1);
        ActivityController<Act3_Timer> controller = openTimer();
        run(controller.get(), 1);
        Act3_Timer before = controller.get();
        // The landscape qualifier makes configurationChange recreate the activity, as the new
        // instance shows; the running phase, its count and the next tick all carry over to it.
        RuntimeEnvironment.setQualifiers("+land");
        Act3_Timer after = controller.configurationChange().visible().get();
        assertTrue(after != before);
        assertTrue(shown(after, R.id.block_1b));
        assertTrue(!shown(after, R.id.KeyStart));
        assertEquals("Prepare 0:04", text(after, R.id.textAct) + " " + text(after, R.id.keyAct));
        tick(1);
        assertEquals("0:03", text(after, R.id.keyAct));
    }

    // Job 6
    private final List<DataSource> played = new ArrayList<>();

    private Act3_Timer timerWithSound(int... timers) throws Exception {
        // The provider is asked about every data source a MediaPlayer is given, so recording them
        // here lists every cue played. Its answer gives each source a length of 1000 ms and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Raw resources reach MediaPlayer as file descriptors. Mapping each one to its offset in
        // the package makes two openings of the same resource equal, so the sources built by raw
        // compare equal to the recorded ones.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        writeIni(21, timers);
        Act3_Timer timer = openTimer().get();
        // Drops anything recorded while the screen was opening, so the list holds the workout's
        // cues only.
        played.clear();
        return timer;
    }

    private static DataSource raw(int id) throws Exception {
        // Opens the resource the same way the player receives it; try-with-resources closes the
        // descriptor, and after the transform only the offset matters.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(id)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    @Test
    public void cuesPlayTheOwnSoundFileWhereItExistsElseTheBuiltInOne() throws Exception {
        // An empty sound2.mp3 in the app's sound folder is enough to take the place of the
        // built-in sound2, while sound1, sound3 and sound4 still come from the package.
        File own = AppState.file("sound/sound2.mp3");
        own.getParentFile().mkdirs();
        own.createNewFile();
        Act3_Timer timer = timerWithSound(3, 2, 1, 1, 1, 0, 3, 1);
        run(timer, 5);
        DataSource s1 = raw(R.raw.sound1);
        // The own file is expected as a path source, not as a descriptor.
        assertEquals(List.of(s1, s1, s1, DataSource.toDataSource(own.getPath()), raw(R.raw.sound3), raw(R.raw.sound4)), played);
    }

    @Test
    public void speakerKeySwitchesSoundOffAndOn() throws Exception {
        Act3_Timer timer = timerWithSound(5, 5, 5, 1, 1, 0, 3, 1);
        // With a 5 s Prepare the first tick plays nothing and the second plays one cue.
        run(timer, 1);
        assertEquals(List.of(), played);
        tick(1);
        assertEquals(1, played.size());
        // The player sits in a static field and is read by reflection; its shadow shows that the
        // key stops the player, rather than only skipping later cues.
        MediaPlayer player = (MediaPlayer) AppState.getStatic(Act3_Timer.class, "mediaPlayer");
        timer.findViewById(R.id.KeySpeaker).performClick();
        assertEquals("Sound off", text(timer, R.id.KeySpeaker));
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        tick(1);
        // While sound is off the next cue is not played at all; once switched back on, the
        // following cue plays.
        assertEquals(1, played.size());
        timer.findViewById(R.id.KeySpeaker).performClick();
        assertEquals("Sound on", text(timer, R.id.KeySpeaker));
        tick(1);
        assertEquals(2, played.size());
    }

    // Job 8
    @Test
    public void liteOffersTheUpgradeAfterTheFirstWorkoutAndTheFirstBackPress() throws Exception {
        writeIni(21, 1, 1, 1, 1, 1, 0, 3, 1);
        Act3_Timer timer = openTimer().get();
        // Two ticks finish this workout, and the finish shows the upgrade hint.
        run(timer, 2);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(timer.getString(R.string.upgradeHint_3), shadowOf(offer).getMessage());
        // Accepting opens the Upgrade screen; the second workout shows no new dialog, so the offer
        // is made only once.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick(0);
        assertEquals(List.of(Act96_Upgrade.class), AppState.started());
        run(timer, 2);
        assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());

        // The first back press asks with a dialog of its own; declining closes it and starts
        // nothing, and a second press shows no new dialog.
        timer.onBackPressed();
        AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(back != offer && back.isShowing());
        back.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        tick(0);
        assertFalse(back.isShowing());
        assertEquals(List.of(), AppState.started());
        timer.onBackPressed();
        assertEquals(back, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void proOffersNoUpgrade() throws Exception {
        // The stored pro flag stops both offers, so no dialog appears anywhere in this test.
        RuntimeEnvironment.getApplication().getSharedPreferences("TABATA_DATA", 0).edit().putBoolean("pv", true).commit();
        writeIni(21, 1, 1, 1, 1, 1, 0, 3, 1);
        Act3_Timer timer = openTimer().get();
        run(timer, 2);
        timer.onBackPressed();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    // Job 12
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE, WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void grantedStoragePermissionReadsTheSettingsAgain() throws Exception {
        writeIni(21, 5, 5, 5, 1, 1, 0, 3, 1);
        Act3_Timer timer = openTimer().get();
        // Robolectric grants no permissions by default, so opening the timer asks for reading and
        // writing storage in a single request.
        ShadowActivity.PermissionsRequest request = shadowOf(timer).getLastRequestedPermission();
        assertEquals(List.of(READ, WRITE), List.of(request.requestedPermissions));
        // The file changes between the request and the grant; a start that shows 0:07 proves that
        // the grant handler reads the settings again.
        writeIni(21, 7, 5, 5, 1, 1, 0, 3, 1);
        int granted = PackageManager.PERMISSION_GRANTED;
        timer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {granted, granted});
        assertEquals(List.of("Prepare 0:07"), run(timer, 0));
    }

    @Test
    public void deniedStoragePermissionIsNamedWithItsRationale() throws Exception {
        // With reading already granted, only writing is asked for, and the denial toast gives the
        // permission followed by its rationale.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        Act3_Timer timer = openTimer().get();
        ShadowActivity.PermissionsRequest request = shadowOf(timer).getLastRequestedPermission();
        assertEquals(List.of(WRITE), List.of(request.requestedPermissions));
        timer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("\n" + WRITE + " " + timer.getString(R.string.ratioStorage) + "\n", ShadowToast.getTextOfLatestToast());
    }
}
