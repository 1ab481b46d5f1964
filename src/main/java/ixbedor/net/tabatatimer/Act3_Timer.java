/*
 * Runs an interval-training timer screen. While waiting, the user sets preparation, exercise and
 * relax times, repetitions, tabata sets, and an optional mode that splits each exercise into two
 * sides with a switch pause between them. Start installs ClockHandler and starts PeriodicTask.
 * Each message restarts the task, advances the counters through decrementCounters, redraws views
 * and colours with setLayout, and then updates numbers, progress bars and sounds with
 * showCounters. Workout state lives in static fields, so a new instance after rotation or a return
 * continues it, while settings pass through FileHandler's shared timer array on resume and pause.
 * The screen also requests storage permissions, checks for a version change, loads or removes the
 * ad view, and offers an upgrade dialog.
 */
package ixbedor.net.tabatatimer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;

/**
 * Acts as its own listener for button clicks, spinner selections and editor actions. Each callback
 * compares its source against stored view references, so those fields must be bound again by
 * setLayout and initInputs whenever the content view is inflated again.
 */
public class Act3_Timer extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener
{
    // timer states
    private static final int Waiting = 0;
    private static final int Running = 1;
    private static final int Paused = 2;
    // displayed phases
    private static final int PhasePrepare = 0;
    private static final int PhaseExercise = 1;
    private static final int PhaseSwitch = 2;
    private static final int PhaseRelax = 3;
    // cycles within one repetition
    private static final int CyclePrepare = 0;
    private static final int CycleExercise = 1;
    private static final int CycleSwitch = 2;
    private static final int CycleExerciseBack = 3;

    private Button textAct;
    private TextView keyAct;
    private Button keyRep;
    private Button keyTab;
    private EditText text0;
    private EditText text1;
    private EditText text2;
    private Spinner spinner1;
    private Spinner spinner3;
    private Spinner spinner4;
    private CheckBox checkbox1;
    private int currentLayout = R.layout.act3_timer;
    /**
     * These flags, counters and settings are static, so they outlive the activity instance: after
     * a rotation or a return from another screen, the new instance finds the same workout state.
     */
    private static boolean isPortrait = true;
    private static boolean isPortraitOnResume = true;
    private static boolean doActKey = true;
    /**
     * The one-shot flags firstCheck, firstCreate, firstBackButton and firstLastCall are static, so
     * each fires at most once per process: the info screen on a version change, the state reset on
     * first creation, and the upgrade offer on Back and after a finished workout.
     */
    private static boolean firstCheck = true;
    private static boolean firstCreate = true;
    private static boolean firstResume = true;
    private static boolean firstBackButton = true;
    private static boolean firstLastCall = true;
    private static String orientation = "portrait";
    private static int status = Waiting;
    private static final int myRequestCode = 4711;
    /**
     * Index of the sound played when the workout ends; playSound clamps any index into the range
     * of fileIds.
     */
    private final int soundNumber = 3;
    /**
     * Countdown value in seconds at which a warning sound plays during preparation and relax, in
     * addition to the last three seconds.
     */
    private final int preWarning = 30;
    /**
     * Switch spinner position 0 stands for a 3-second switch: value = position + 1 + switchOffset,
     * and initInputs subtracts the same amount to select the position.
     */
    private final int switchOffset = 2;
    /**
     * Seconds left in the whole workout: set to totalTime by setTotalText and lowered once per
     * tick by decrementCounters.
     */
    private static int remainingTime = 0;
    private static int totalTime= 0;
    private static int phase = PhasePrepare;
    private static int cycle = CyclePrepare;
    /**
     * fileIds, fileNames and pathNames are parallel by index. A non-null pathNames entry makes
     * playSound read that file; otherwise it falls back to the packaged raw resource.
     */
    static final int[] fileIds = {R.raw.sound1,R.raw.sound2,R.raw.sound3,R.raw.sound4};
    static final String[] fileNames= {"sound1.mp3", "sound2.mp3", "sound3.mp3", "sound4.mp3"};
    static final String[] pathNames = new String [fileNames.length];
    /**
     * One player shared by every instance of the activity, created in onCreate only when none
     * exists and reused for each sound.
     */
    private static MediaPlayer mediaPlayer=null;
    private static boolean soundOn = true;
    private Button activity3Button;
    private Button activity96Button;
    private Button activity97Button;
    private Button activity98Button;
    private Button activity99Button;
    private Button keyStart;
    private Button keyPause;
    private Button keyStop;
    private Button keySpeaker;
    private Button totalText;
    private Button remainingText;
    private ProgressBar progressBar2;
    private ProgressBar progressBar1;
    private View topOfLayout;
    /**
     * Configured durations in seconds and counts. The count fields below are the live countdowns,
     * which decrementCounters reloads from these whenever they reach zero.
     */
    private static int initPrepare = 30;
    private static int initExercise = 10;
    private static int initRelax = 20;
    private static int initRepetition = 2;
    private static int initTabata = 2;
    private static int initSwitch = 5;
    private static int countPrepare;
    private static int countExercise;
    private static int countRelax;
    private static int countRepetition;
    private static int countTabata;
    private static int countSwitch;
    private static boolean trainArmsSep = false;
    /**
     * The periodic task delivers its ticks through the static PeriodicTask.clockHandler, which is
     * set to this handler just before each start.
     */
    private PeriodicTask pTask = new PeriodicTask();
    private ClockHandler clockHandler = new ClockHandler();
    /**
     * Guards doWriteSettings: settings are written back only after a successful read, so a failed
     * read never overwrites stored values with the defaults above.
     */
    private boolean readDataSuccess = false;

    /**
     * Reads the installed package's version code. Returns 0 if the package info cannot be found,
     * in which case checkAppVersion sees no newer version unless the stored code is negative.
     */
    private int getVersionCode()
    {
        int currentVersion=0;

        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            currentVersion = info.versionCode;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersion;
    }


    /**
     * Same lookup for the display version name, which is used in the headline; returns an empty
     * string on failure.
     */
    private String getVersionName()
    {
        String currentVersion="";

        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            currentVersion = info.versionName;
        } catch(PackageManager.NameNotFoundException e) {e.printStackTrace();}
        return currentVersion;
    }


    /**
     * Compares the version code recorded in FileHandler with the installed one. When the app is
     * newer, saving the settings copies the new code into FileHandler.versionCode via beforeWrite,
     * and the info screen opens at most once per process because firstCheck is static.
     */
    private void checkAppVersion()
    {
        int oldVersion = FileHandler.versionCode;
        int currentVersion = getVersionCode();
        if (currentVersion > oldVersion)
        {
            doWriteSettings();
            if (firstCheck)
            {
                firstCheck = false;
                Intent intent = new Intent(this, Act97_Info.class);
                startActivity(intent);
            }
        }
    }


    private FileHandler fhand;
    private PermStack permStack = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters here. fhand must exist before doReadSettings and initPathnames use it, and
        // settings are read before checkAppVersion compares the stored version. The permission
        // request only starts here; if it is granted, onRequestPermissionsResult reads the
        // settings again.
        super.onCreate(savedInstanceState);
        FileHandler.logEntry("onCreate act3");
        setContentView(currentLayout);
        checkAppPermissions(this);
        fhand = new FileHandler();
        doReadSettings();
        // Only the first creation in the process resets the state. A recreated activity keeps
        // status and phase, so a running or paused workout carries on.
        if (firstCreate)
        {
            firstCreate = false;
            status = Waiting;
            phase = PhasePrepare;
        }
        MenuHandler.setTabFocus(getWindowManager().getDefaultDisplay(), findViewById(R.id.hsv_3), findViewById(R.id.button3), 3);
        if (mediaPlayer == null)
            mediaPlayer = MediaPlayer.create(this, R.raw.sound4);
        initPathnames();
        checkAppVersion();
    }

    /**
     * Fills pathNames from FileHandler for each sound file name, relative to the app's files
     * directory; must run after fhand is created.
     */
    private void initPathnames()
    {
        for (int i=0; i< fileNames.length; i++)
        {
            pathNames[i] = fhand.getSoundPathName(getFilesDir().getAbsolutePath(), fileNames[i]);
        }
    }


    private void playSound(int nr)
    {
        // Clamps the index so a bad value still plays a valid sound: 7 becomes 3 and -1 becomes 0.
        nr = Math.min(Math.max(nr, 0), fileIds.length-1);
        int fileId = fileIds[nr];
        String path = pathNames[nr];
        FileHandler.logEntry("index = "+nr+", fileId = "+fileId+", path = "+path);
        // Nothing plays while sound is switched off or no player exists.
        if ((mediaPlayer != null) && (soundOn))
        {
            FileHandler.logEntry("sound stop 1");
            // stop and reset return the player to its idle state, which MediaPlayer requires
            // before a new data source can be set, even while a previous sound is still playing.
            mediaPlayer.stop();
            mediaPlayer.reset();
            try
            {
                if (path != null)
                {
                    mediaPlayer.setDataSource(path);
                }
                else
                {
                    // With no file path, the packaged resource is played through its descriptor
                    // range, and the descriptor is closed right after setDataSource returns.
                    AssetFileDescriptor afd = getResources().openRawResourceFd(fileId);
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                }
                // prepare is synchronous, so the calling thread waits until the sound is ready. An
                // IOException only logs the error and skips this sound.
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Holds the screen on only while ticks run; callers clear the flag on pause, stop, activity
     * pause and workout end.
     */
    private void keepScreenOn(boolean flag)
    {
        if (flag)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Loads every countdown from its configured value and starts at the preparation cycle. It does
     * not touch remainingTime, which setTotalText sets. The trailing setLayout(true) uses the
     * current status, so callers set status before calling this.
     */
    private void initCounters()
    {
        cycle=0;
        phase=PhasePrepare;
        countPrepare = initPrepare;     // first 0-value on start key: Prepare
        countExercise = initExercise;   // first 0-value: Exercise + Relax
        countRelax = initRelax;
        countRepetition = initRepetition;
        countTabata = initTabata;
        countSwitch = initSwitch;
        setLayout(true);
    }


    /**
     * Advances the workout by one tick and returns true once the last exercise of the last tabata
     * has ended. Each tick lowers remainingTime and the counter of the current cycle; when that
     * counter hits zero it is reloaded and the cycle moves on. Example with arms together, prepare
     * 30, exercise 10, relax 20, 2 repetitions and 2 tabatas: 30 prepare ticks, then exercise 10
     * and relax 20 alternate, and the workout finishes on tick 130, which equals getTotalTime.
     */
    private boolean decrementCounters()
    {
        boolean tabataDone;
        boolean allTabatasDone;
        boolean workoutDone;
        boolean isLastCycle = false;
        // without trainArmsSep only CyclePrepare and CycleExercise are used
        int cycleMask = trainArmsSep ? 0x03 : 0x01;
        // remainingTime drops on every tick, so it reaches 0 on the finishing tick when it started
        // from getTotalTime() with the same settings.
        remainingTime--;
        switch (cycle)
        {
            case CyclePrepare:
                // Cycle 0 counts preparation only before the first exercise. Afterwards phase is
                // already past PhasePrepare, so the same cycle counts relax.
                if (phase == PhasePrepare)
                {
                    if (--countPrepare == 0)
                    {
                        countPrepare = initPrepare;
                        // Masking wraps the cycle: with mask 1 the sequence is 0,1,0,…; with mask
                        // 3 it is 0,1,2,3,0, which adds the switch and the second-side exercise.
                        cycle = (cycle + 1) & cycleMask;
                    }
                }
                else
                {
                    if (--countRelax == 0)
                    {
                        countRelax = initRelax;
                        cycle = (cycle + 1) & cycleMask;
                    }
                }
                break;

            case CycleExercise:
                if (--countExercise == 0)
                {
                    countExercise = initExercise;
                    cycle = (cycle + 1) & cycleMask;
                    // In normal mode, the end of the only exercise completes a repetition; in
                    // separate-arms mode, completion waits for the back exercise.
                    isLastCycle = !trainArmsSep;
                }
                break;

            case CycleSwitch:
                if (--countSwitch == 0)
                {
                    countSwitch = initSwitch;
                    cycle = (cycle + 1) & cycleMask;
                }
                break;

            case CycleExerciseBack:
                if (--countExercise == 0)
                {
                    countExercise = initExercise;
                    cycle = (cycle + 1) & cycleMask;
                    isLastCycle = true;
                }
                break;

            default:
                break;
        }

        // Short-circuit order matters: countRepetition drops only when a repetition has really
        // finished, and countTabata only when a whole tabata has. Example: with 2 repetitions, the
        // second finished exercise brings countRepetition to 0; it is reset to 2 and countTabata
        // drops by one.
        tabataDone = ((isLastCycle) && (--countRepetition == 0));
        if (tabataDone)
        {
            countRepetition = initRepetition;
        }
        allTabatasDone = ((tabataDone) && (--countTabata == 0));
        if (allTabatasDone)
        {
            countTabata = initTabata;
        }
        // Whenever isLastCycle is set, the masking has already wrapped cycle to 0, so this cycle
        // test holds for every finished final tabata.
        workoutDone = ((allTabatasDone) && (cycle == CyclePrepare));
        if (workoutDone)
        {
            // Stops the task that the handler has just restarted for this tick; with status
            // Waiting, the handler no longer restarts it.
            pTask.stopPeriodicTask();
            keepScreenOn(false);
            status = Waiting;
        }

        switch (cycle)
        {
            case CycleExercise:
                phase = PhaseExercise;
                break;

            case CycleSwitch:
                phase = PhaseSwitch;
                break;

            case CycleExerciseBack:
                phase = PhaseExercise;
                break;

            default:
                // Back on cycle 0, the phase turns to relax once any repetition is done or an
                // exercise has been shown; at the very start it stays on preparation.
                if ((countRepetition < initRepetition) || (phase > PhasePrepare))
                    phase = PhaseRelax;
                break;
        }
        // Binds views again and recolours them for the new phase on every tick; showCounters,
        // which the handler runs afterwards, relies on these fresh references.
        setLayout(false);

        // After the layout shows the waiting state, counters and inputs are reset, so the next
        // Start begins from the configured values with remainingTime equal to the total again.
        if (workoutDone)
        {
            initCounters();
            initInputs();
        }
        return workoutDone;
    }


    /**
     * Formats seconds as m:ss; for example, 130 gives 2:10 and 5 gives 0:05. Minutes have no upper
     * digit limit.
     */
    private String seconds2smin(int nr)
    {
        int min=nr/60;
        int sec=nr % 60;
        return String.format("%d:%02d", min, sec);
    }


    /**
     * Sums the workout in seconds. One relax is subtracted because the workout ends with the last
     * exercise. Example: 30 + 2*2*(10+20) - 20 = 130; with separate arms and a switch of 5, each
     * repetition adds 10+5, giving 130 + 60 = 190.
     */
    private int getTotalTime()
    {
        int currentTotalTime = initPrepare + initTabata * initRepetition*(initExercise+initRelax) - initRelax;
        if (trainArmsSep)
            currentTotalTime += initTabata * initRepetition*(initExercise+initSwitch);
        return currentTotalTime;
    }


    /**
     * Pixel height of the default display from its metrics; here it is only logged.
     */
    private int getScreenHeight()
    {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        return metrics.heightPixels;
    }


    /**
     * Pixel width of the default display, used by getButtonWidth as a fallback before layout.
     */
    private int getScreenWidth()
    {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        return metrics.widthPixels;
    }


    /**
     * Before the view is laid out its width is 0, so the width is estimated from the screen: half
     * in portrait or 0.3 in landscape, minus 4 pixels. For example, a 1080-pixel portrait width
     * gives 536.
     */
    private int getButtonWidth(TextView textView)
    {
        int buttonWidth;
        if (textView.getWidth() > 0)
        {
            buttonWidth = textView.getWidth();
        }
        else
        {
            int screenWidth = getScreenWidth();
            buttonWidth = (int) (screenWidth * (isPortrait ? 0.5 : 0.3) - 4);
        }
        return buttonWidth;
    }


    /**
     * Scales the font so the sample text fills 90% of the button width: new size = old size ×
     * button width / measured text width × 0.9. Example: 40 px text measuring 100 px in a 200 px
     * button becomes 72 px.
     */
    private void correctWidth(TextView textView, String text)
    {
        float textSize;
        float newSize;
        int buttonWidth = getButtonWidth(textView);
        if ((buttonWidth > 0) && (doActKey))
        {
            textView.setText(text);
            textSize = textView.getTextSize();
            // Measuring with zero (unspecified) specs yields the text's natural width at the
            // current size; without this step, getMeasuredWidth could still hold an older value.
            textView.measure(0, 0);       //must call measure!
            int textWidth = textView.getMeasuredWidth();
            newSize = textSize * (float) buttonWidth / (float) (textWidth) * 0.9f;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);             //sets the size again
            FileHandler.logEntry("---------------------");
            FileHandler.logEntry("orientation = "+orientation);
            FileHandler.logEntry("doActKey = "+doActKey);
            FileHandler.logEntry("textView.getwidth() = "+textView.getWidth());
            FileHandler.logEntry("buttonWidth = "+buttonWidth);
            FileHandler.logEntry("textWidth = "+textWidth);
            FileHandler.logEntry("textSize = "+newSize);
        }
        // Once the view has a real width the fit is final, and later calls skip it until onResume
        // sets doActKey again. Before layout, each call refits from the estimated width.
        if (textView.getWidth() > 0)
            doActKey = false;
    }


    /**
     * Writes the current countdown, repetition and tabata counts, the remaining time and both
     * progress bars, and picks at most one sound per call. With isLast, it plays index soundNumber
     * and fills the phase bar completely (0 of 1 left).
     */
    private void showCounters(boolean isLast)
    {
        int part = -1;
        int current = 0;
        int init = 0;
        FileHandler.logEntry("showCounters 1");
        if (isLast)
        {
            current = 0;
            init = 1;
            part = soundNumber;
        }
        else
        {
            switch (phase)
            {
                case PhaseExercise:
                    current = countExercise;
                    init = initExercise;
                    part = 2;
                    // Exercise sounds: index 1 on the first second (count equals its start value),
                    // which also shows the go caption instead of a time; silence in between; index
                    // 2 once the count is down to 1.
                    if (current > 1)
                        part = (current == init) ? 1 : -1;
                    break;
                case PhaseSwitch:
                    current = countSwitch;
                    init = initSwitch;
                    break;
                case PhaseRelax:
                    current = countRelax;
                    init = initRelax;
                    // Relax plays index 0 at 30 seconds left and at 3, 2 and 1; a displayed count
                    // never reaches 0 because counters are reloaded at zero.
                    if ((current == preWarning) || (current <= 3))
                        part = 0;
                    break;
                case PhasePrepare:
                default:
                    current = countPrepare;
                    init = initPrepare;
                    if ((current == preWarning) || (current <= 3))
                        part = 0;
                    break;
            }
        }
        // The switch phase leaves part at -1, so it plays no sound.
        if (part >= 0)
        {
            playSound(part);
        }
        if (part == 1)
            keyAct.setText(R.string.a03_go);
        else
            keyAct.setText(seconds2smin(current));
        keyRep.setText(""+countRepetition);
        keyTab.setText(""+countTabata);
        remainingText.setText(seconds2smin(remainingTime));
        if (progressBar1 != null)
            progressBar1.setProgress((totalTime - remainingTime) * 100 / totalTime);
        // The progress bars may be absent from a layout, hence the null checks. Example:
        // initExercise 10 with countExercise 4 gives (10-4)*100/10 = 60 percent.
        if (progressBar2 != null)
            progressBar2.setProgress((init - current) * 100 / init);
        FileHandler.logEntry("showCounters 2");
        FileHandler.logEntry("currentCount = "+current);
        FileHandler.logEntry("currentInit = "+init);
        FileHandler.logEntry("soundNo = "+part);
    }


    /**
     * Must run before showCounters after any inflation, because it looks up and stores every view
     * and listener again. If the orientation has changed since onResume, it inflates the layout
     * anew first. Waiting shows the block_*a group and only Start; running or paused shows the
     * block_*b group, Pause and Stop, coloured by phase. doAds also fills the headline and sets up
     * ads.
     */
    private void setLayout(boolean doAds)
    {
        FileHandler.logEntry("setLayout 1");
        isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // isPortraitOnResume is taken in onResume. If the configuration differs by now, the layout
        // is inflated again.
        if (isPortraitOnResume != isPortrait)
        {
            FileHandler.logEntry("orientation error");
            setContentView(currentLayout);
            orientation = isPortrait ? "portrait" : "landscape";
        }

        activity3Button = findViewById(R.id.button3);
        activity3Button.setOnClickListener(this);
        activity96Button = findViewById(R.id.button96);
        activity96Button.setOnClickListener(this);
        activity97Button = findViewById(R.id.button97);
        activity97Button.setOnClickListener(this);
        activity98Button = findViewById(R.id.button98);
        activity98Button.setOnClickListener(this);
        activity99Button = findViewById(R.id.button99);
        activity99Button.setOnClickListener(this);

        keyStart = findViewById(R.id.KeyStart);
        keyStart.setOnClickListener(this);
        keyPause = findViewById(R.id.KeyPause);
        keyPause.setOnClickListener(this);
        keyStop = findViewById(R.id.KeyStop);
        keyStop.setOnClickListener(this);
        keySpeaker = findViewById(R.id.KeySpeaker);
        keySpeaker.setOnClickListener(this);
        setKeySpeaker();

        totalText = findViewById(R.id.totalTime);
        remainingText = findViewById(R.id.remainingTime);
        progressBar1 = findViewById(R.id.progressBar1);
        progressBar2 = findViewById(R.id.progressBar2);
        textAct = findViewById(R.id.textAct);
        keyAct = findViewById(R.id.keyAct);
        // Fits the font to a fixed sample string, so the size is not recomputed for each displayed
        // value that showCounters writes later.
        correctWidth(keyAct, "0.00");
        keyRep = findViewById(R.id.keyRep);
        keyTab = findViewById(R.id.keyTab);

        LinearLayout block1a = findViewById(R.id.block_1a);
        LinearLayout block2a = findViewById(R.id.block_2a);
        LinearLayout block3a = findViewById(R.id.block_3a);
        LinearLayout block1b = findViewById(R.id.block_1b);
        LinearLayout block2b = findViewById(R.id.block_2b);
        LinearLayout block3b = findViewById(R.id.block_3b);

        if ((status == Waiting))
        {
            block1a.setVisibility(View.VISIBLE);
            block2a.setVisibility(View.VISIBLE);
            block3a.setVisibility(View.VISIBLE);
            block1b.setVisibility(View.GONE);
            block2b.setVisibility(View.GONE);
            block3b.setVisibility(View.GONE);
        }
        else
        {
            block1a.setVisibility(View.GONE);
            block2a.setVisibility(View.GONE);
            block3a.setVisibility(View.GONE);
            block1b.setVisibility(View.VISIBLE);
            block2b.setVisibility(View.VISIBLE);
            block3b.setVisibility(View.VISIBLE);

            switch (phase)
            {
                case PhaseExercise:
                    textAct.setBackgroundResource(R.drawable.buttonexercise);
                    // In separate-arms mode the caption names the side: CycleExercise means the
                    // first side, otherwise it is the back exercise.
                    if (!trainArmsSep)
                    {
                        textAct.setText(R.string.a03_02_01);
                    }
                    else if (cycle == CycleExercise)
                    {
                        textAct.setText(R.string.a03_02_01a);
                    }
                    else
                    {
                        textAct.setText(R.string.a03_02_01b);
                    }
                    keyAct.setBackgroundResource(R.drawable.buttonexercise);
                    progressBar2.setProgressDrawable(getResources().getDrawable(R.drawable.progressexercise));
                    break;

                case PhaseSwitch:
                    textAct.setBackgroundResource(R.drawable.buttonrelax);
                    textAct.setText(R.string.a03_02_01c);
                    keyAct.setBackgroundResource(R.drawable.buttonrelax);
                    progressBar2.setProgressDrawable(getResources().getDrawable(R.drawable.progressrelax));
                    break;

                case PhaseRelax:
                    textAct.setBackgroundResource(R.drawable.buttonrelax);
                    textAct.setText(R.string.a03_03_01);
                    keyAct.setBackgroundResource(R.drawable.buttonrelax);
                    progressBar2.setProgressDrawable(getResources().getDrawable(R.drawable.progressrelax));
                    break;

                default:
                    textAct.setBackgroundResource(R.drawable.buttonprepare);
                    textAct.setText(R.string.a03_01_01);
                    keyAct.setBackgroundResource(R.drawable.buttonprepare);
                    progressBar2.setProgressDrawable(getResources().getDrawable(R.drawable.progressprepare));
                    break;
            }

        }
        if ((status == Waiting))
        {
            keyStart.setVisibility(View.VISIBLE);
            keyPause.setVisibility(View.GONE);
            keyStop.setVisibility(View.GONE);
        }
        else
        {
            keyStart.setVisibility(View.GONE);
            keyPause.setVisibility(View.VISIBLE);
            keyStop.setVisibility(View.VISIBLE);
        }

        if (doAds)
        {
            Headline headline = new Headline();
            // The headline text is the app name, then Pro or Lite, then the version name.
            headline.waitForHeadline(findViewById(R.id.headline), getString(R.string.app_name) + (Act1_Startup.proVersion ? " Pro " : " Lite ") + getVersionName(), getResources());
            MobileAds.initialize(this, (getString(R.string.app_id)));

            AdView mAdView = findViewById(R.id.adView);
            if (mAdView != null)
            {
                // The Lite build loads a banner; the Pro build removes the ad view from its parent
                // so it takes no space.
                if (!Act1_Startup.proVersion)
                {
                    AdRequest adRequest = new AdRequest.Builder().build();

                    // Start loading the ad in the background.
                    mAdView.loadAd(adRequest);
                }
                else
                {
                    ViewManager manager = (ViewManager) mAdView.getParent();
                    manager.removeView(mAdView);
                }
            }
        }
        FileHandler.logEntry("setLayout 2");
        FileHandler.logEntry("keyAct = "+keyAct);
        FileHandler.logEntry("status = "+status);
        FileHandler.logEntry("phase = "+phase);
    }


    /**
     * Recomputes the total from the current settings and resets remainingTime to it, which puts
     * the overall bar back to 0 percent. It is called whenever a setting changes.
     */
    private void setTotalText()
    {
        totalText = findViewById(R.id.totalTime);
        totalTime = getTotalTime();
        remainingTime = totalTime;
        totalText.setText(seconds2smin(totalTime));
        remainingText.setText(seconds2smin(remainingTime));
        progressBar1 = findViewById(R.id.progressBar1);
        if (progressBar1 != null)
            progressBar1.setProgress((totalTime - remainingTime) * 100 / totalTime);
    }


    /**
     * Binds and refills every input of the waiting screen from the init values, attaching
     * listeners again because the layout may have been inflated anew.
     */
    private void initInputs()
    {
        setTotalText();
        initCheckbox();

        text0 = findViewById(R.id.text0);
        text0.setOnEditorActionListener(this);
        text0.setText(seconds2smin(initPrepare));
        text0.setSelection(text0.getText().length());
        text1 = findViewById(R.id.text1);
        text1.setOnEditorActionListener(this);
        text1.setText(seconds2smin(initExercise));
        text1.setSelection(text1.getText().length());
        text2 = findViewById(R.id.text2);
        text2.setOnEditorActionListener(this);
        text2.setText(seconds2smin(initRelax));
        text2.setSelection(text2.getText().length());

        spinner1 = findViewById(R.id.spinner1);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.spinner_switch, R.layout.spinner_format_black);
        // Specify the layout to use when the list of choices appears
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner1.setAdapter(adapter1);
        // Clamps to what the spinner can show, 3 up to item count + 2. Example: initSwitch 5
        // selects position 5-1-2 = 2, and onItemSelected maps position 2 back to 5.
        initSwitch = Math.max(initSwitch, 3);
        initSwitch = Math.min(initSwitch, adapter1.getCount()+switchOffset);
        spinner1.setSelection(initSwitch - 1 - switchOffset);
        spinner1.setOnItemSelectedListener(this);

        spinner3 = findViewById(R.id.spinner3);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.spinner_tabata, R.layout.spinner_format_white);
        // Specify the layout to use when the list of choices appears
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner3.setAdapter(adapter3);
        // Repetitions map directly: value n sits at position n-1, clamped to the range 1 to item
        // count; tabatas below follow the same rule.
        initRepetition = Math.max(initRepetition, 1);
        initRepetition = Math.min(initRepetition, adapter3.getCount());
        spinner3.setSelection(initRepetition - 1);
        spinner3.setOnItemSelectedListener(this);

        spinner4 = findViewById(R.id.spinner4);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this, R.array.spinner_tabata, R.layout.spinner_format_white);
        // Specify the layout to use when the list of choices appears
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner4.setAdapter(adapter4);
        initTabata = Math.max(initTabata, 1);
        initTabata = Math.min(initTabata, adapter4.getCount());
        spinner4.setSelection(initTabata - 1);
        spinner4.setOnItemSelectedListener(this);
    }


    /**
     * Shows a cancelable dialog: Yes opens the upgrade screen, and No just closes it. The buttons
     * are styled only after show(), because getButton returns them once the dialog has been shown.
     */
    private void offerUpgrade()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(Act3_Timer.this);
        alert.setMessage(getString(R.string.upgradeHint_3));
        alert.setCancelable(true);
        alert.setPositiveButton(getString(R.string.upgradeYes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                Intent intent = new Intent(Act3_Timer.this, Act96_Upgrade.class);
                startActivity(intent);
            }
        });
        alert.setNegativeButton(getString(R.string.upgradeNo), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setBackgroundResource(R.drawable.buttonexercise);
        negativeButton.setTextAppearance(this, R.style.ModeKey);
        // setAllCaps exists only from API level 14, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            negativeButton.setAllCaps(false);         // don't write all caps
        }
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setBackgroundResource(R.drawable.buttonrelax);
        positiveButton.setTextAppearance(this, R.style.ModeKey);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            positiveButton.setAllCaps(false);         // don't write all caps
        }
    }


    /**
     * Slot order in FileHandler.timer is fixed: 0 prepare, 1 exercise, 2 relax, 3 repetitions, 4
     * tabatas, 5 separate arms, 6 switch, 7 sound. beforeWrite must use the same order. Any
     * nonzero flag value counts as true.
     */
    private void afterRead()
    {
        initPrepare = FileHandler.timer[0];
        initExercise = FileHandler.timer[1];
        initRelax = FileHandler.timer[2];
        initRepetition = FileHandler.timer[3];
        initTabata = FileHandler.timer[4];
        trainArmsSep = FileHandler.timer[5] != 0;
        initSwitch = FileHandler.timer[6];
        soundOn = FileHandler.timer[7] != 0;
    }


    /**
     * Mirror of afterRead; it also records the installed version code, which checkAppVersion
     * compares against on a later launch.
     */
    private void beforeWrite()
    {
        FileHandler.timer[0] = initPrepare;
        FileHandler.timer[1] = initExercise;
        FileHandler.timer[2] = initRelax;
        FileHandler.timer[3] = initRepetition;
        FileHandler.timer[4] = initTabata;
        FileHandler.timer[5] = trainArmsSep ? 1 : 0;
        FileHandler.timer[6] = initSwitch;
        FileHandler.timer[7] = soundOn ? 1 : 0;
        FileHandler.versionCode = getVersionCode();
    }


    /**
     * Any exception leaves the init values as they were and marks the read as failed, which blocks
     * writing.
     */
    private void doReadSettings()
    {
        try
        {
            fhand.readSettings(getFilesDir().getAbsolutePath());
            afterRead();
            readDataSuccess = true;
        }
        catch (Exception e)
        {
            readDataSuccess = false;
            e.printStackTrace();
        }
    }


    /**
     * beforeWrite always fills the shared FileHandler fields, but the file is written only after a
     * successful read.
     */
    private void doWriteSettings()
    {
        try
        {
            beforeWrite();
            if (readDataSuccess)
                fhand.writeSettings(getFilesDir().getAbsolutePath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * On every resume, re-reads settings, inflates the layout, records the orientation that
     * setLayout compares against, and turns font fitting back on. Waiting refreshes the inputs;
     * otherwise the counters are redrawn, and the tick task restarts only when Running, so a
     * paused workout stays stopped.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        FileHandler.logEntry("onResume");
        doReadSettings();
        setContentView(currentLayout);
        isPortraitOnResume = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        orientation = isPortraitOnResume ? "portrait" : "landscape";
        FileHandler.logEntry("orientation= "+orientation);
        FileHandler.logEntry("screenWitdh = "+getScreenWidth());
        FileHandler.logEntry("screenHeight = "+getScreenHeight());
        doActKey = true;
        setLayout(true);
        if (status == Waiting)
        {
            initInputs();
        }
        else
        {
            showCounters(false);
            if (status == Running)
            {
                PeriodicTask.clockHandler = this.clockHandler;
                try
                {
                    pTask.startPeriodicTask();
                    keepScreenOn(true);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        firstResume = false;
    }


    /**
     * Stops ticks whenever the activity leaves the foreground and saves the settings. The status
     * is kept, so onResume restarts a running countdown.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        FileHandler.logEntry("onPause");
        pTask.stopPeriodicTask();
        keepScreenOn(false);
        doWriteSettings();
    }


    /**
     * Only logs; the static player is kept for later instances.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        FileHandler.logEntry("onDestroy");
        if (mediaPlayer != null)
        {
            FileHandler.logEntry("sound stop 2");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        FileHandler.logEntry("onStart");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FileHandler.logEntry("onStop");
    }

    /**
     * Receives each tick on the thread that created the activity, the UI thread, so it may update
     * views. While the workout is not waiting it starts the periodic task again before counting,
     * then advances and redraws; on the finishing tick, decrementCounters stops that task again.
     */
    private class ClockHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg != null)
            {
                boolean doFinish;
                FileHandler.logEntry("handleMessage 1");
                if (status != Waiting)
                {
                    PeriodicTask.clockHandler = clockHandler;
                    try
                    {
                        pTask.startPeriodicTask();
                        keepScreenOn(true);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                doFinish = decrementCounters();
                FileHandler.logEntry("handleMessage 2");
                showCounters(doFinish);
                FileHandler.logEntry("handleMessage 3");
                // The upgrade offer after a finished workout appears once per process, since
                // firstLastCall is static, and never in the Pro build.
                if ((doFinish) && (firstLastCall))
                {
                    firstLastCall = false;
                    if (!Act1_Startup.proVersion)
                        offerUpgrade();
                }
            }
        }
    }


    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;      // true will accept this menu
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Maps spinner positions back to values (switch: position + 3; repetitions and tabatas:
     * position + 1) and recomputes the total. Positions set by initInputs come back as the same
     * values.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        FileHandler.logEntry("onItemSelected");
        if (parent == spinner1)
        {
            if (spinner1 != null)
            {
                initSwitch = pos + 1 + switchOffset;
            }
        }

        if (parent == spinner3)
        {
            if (spinner3 != null)
            {
                initRepetition = pos + 1;
            }
        }

        if (parent == spinner4)
        {
            if (spinner4 != null)
            {
                initTabata = pos + 1;
            }
        }

        setTotalText();
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        FileHandler.logEntry("onNothingSelected");
    }


    @Override
    public void onClick(View v)
    {
        // Each branch compares against a stored view, so only views bound by setLayout match. The
        // navigation buttons open their screens, and button3 opens this screen again.
        FileHandler.logEntry("onClick: v = "+v);
        // Do something in response to button click
        if (v == activity3Button)
        {
            Intent intent = new Intent(this, Act3_Timer.class);
            startActivity(intent);
        }

        if (v == activity96Button)
        {
            Intent intent = new Intent(this, Act96_Upgrade.class);
            startActivity(intent);
        }

        if (v == activity97Button)
        {
            Intent intent = new Intent(this, Act97_Info.class);
            startActivity(intent);
        }

        if (v == activity98Button)
        {
            Intent intent = new Intent(this, Act98_Privacy.class);
            startActivity(intent);
        }

        if (v == activity99Button)
        {
            Intent intent = new Intent(this, Act99_Help.class);
            startActivity(intent);
        }


        if (v == keyStart)
        {
            // Start from Waiting begins a new workout; from Paused it only resumes. status is set
            // to Running before initCounters, so its setLayout shows the running blocks with Pause
            // and Stop.
            final boolean pending = (status == Waiting);
            status = Running;
            if (pending)
            {
                initCounters();
                showCounters(false);
            }
            // The handler is installed before each start because PeriodicTask reads it from a
            // static field shared by all instances.
            PeriodicTask.clockHandler = clockHandler;
            try
            {
                pTask.startPeriodicTask();
                keepScreenOn(true);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (v == keyPause)
        {
            // Pause toggles: Running stops ticks and Paused restarts them; in Waiting nothing
            // happens.
            if (status == Running)
            {
                status = Paused;
                pTask.stopPeriodicTask();
                keepScreenOn(false);
            }
            else if (status == Paused)
            {
                status = Running;
                PeriodicTask.clockHandler = clockHandler;
                try
                {
                    pTask.startPeriodicTask();
                    keepScreenOn(true);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (v == keyStop)
        {
            // Stop abandons the workout: initInputs resets the remaining time and inputs, while
            // the countdown fields keep their values until the next Start calls initCounters.
            pTask.stopPeriodicTask();
            keepScreenOn(false);
            status = Waiting;
            setLayout(true);
            initInputs();
        }

        if (v == keySpeaker)
        {
            soundOn = !soundOn;
            setKeySpeaker();
            // Muting also stops a sound that is already playing.
            if ((!soundOn) && (mediaPlayer != null))
            {
                FileHandler.logEntry("sound stop 3");
                mediaPlayer.stop();
            }
        }
    }


    /**
     * Parses user input into 1 to 599 seconds. Runs of colon, dot, comma, space or underscore
     * separate the parts. With two or more parts, minutes clamp to 0..9 and seconds to 0..59, so
     * 1:30 gives 90, 2.75 gives 179 and 12:00 gives 540; extra parts are ignored. A single part is
     * plain seconds, so 75 stays 75 and abc becomes 1. Input of separators only, such as ':',
     * splits into no parts and becomes 1.
     */
    private int string2seconds(String mmss)
    {
        String[] time = mmss.split("[:., _]+");
        int sec;
        int min;

        if (time.length >= 1)
        {
            if (time.length >= 2)
            {
                try
                {
                    min = Integer.parseInt(time[0]);
                }
                catch (NumberFormatException e)
                {
                    min = 0;
                }
                try
                {
                    sec = Integer.parseInt(time[1]);
                }
                catch (NumberFormatException e)
                {
                    sec = 0;
                }
                min = Math.min(min, 9);
                min = Math.max(min, 0);
                sec = Math.min(sec, 59);
                sec = Math.max(sec, 0);
                sec = min*60 + sec;
            }
            else
            {
                try
                {
                    sec = Integer.parseInt(time[0]);
                }
                catch (NumberFormatException e)
                {
                    sec = 1;
                }
            }
        }
        else
        {
            sec = 1;
        }
        // This final clamp also bounds the single-part case: 0 becomes 1 and 900 becomes 599.
        sec = Math.min(sec, 599);
        sec = Math.max(sec, 1);
        return sec;
    }


    /**
     * For whichever of the three fields fired, the value is normalised through string2seconds and
     * written back formatted; for example, 90 becomes 1:30. After the relax field, focus moves to
     * the top view and the keyboard is hidden. initInputs then refreshes all inputs and the total.
     * Returning false lets the default editor action run too.
     */
    @Override
    public boolean onEditorAction(TextView v, int action_id, KeyEvent event)
    {

        if (v == text0)
        {
            int nr = string2seconds(text0.getText().toString());
            initPrepare = nr;
            text0.setText(seconds2smin(nr));
        }

        if (v == text1)
        {
            int nr = string2seconds(text1.getText().toString());
            initExercise = nr;
            text1.setText(seconds2smin(nr));
        }

        if (v == text2)
        {
            int nr = string2seconds(text2.getText().toString());
            initRelax = nr;
            text2.setText(seconds2smin(nr));
            topOfLayout = findViewById(R.id.topOfLayout);
            topOfLayout.requestFocus();
            View view = this.getCurrentFocus();
            if (view != null)
            {  // close keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        initInputs();

        return false;
    }


    /**
     * The label and icon follow soundOn; setLayout calls this so a newly inflated layout shows the
     * current state.
     */
    private void setKeySpeaker()
    {
        keySpeaker.setText(getString(soundOn ? R.string.a03_06_04a : R.string.a03_06_04b));
        keySpeaker.setCompoundDrawablesWithIntrinsicBounds(soundOn ? R.drawable.speaker_on : R.drawable.speaker_off, 0,0,0);
    }


    /**
     * Records the separate-arms choice and recomputes the total, which changes by tabatas ×
     * repetitions × (exercise + switch).
     */
    public void onCheckboxClicked(View view)
    {
        //  save state
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch(view.getId())
        {
            case R.id.checkbox_1:
                trainArmsSep = checked;
                break;
        }
        setTotalText();
    }

    private void initCheckbox()
    {
        //  restore state
        checkbox1 = findViewById (R.id.checkbox_1);
        // Restores the checkbox from trainArmsSep after the layout has been inflated.
        checkbox1.setChecked(trainArmsSep);
    }


    /**
     * Does not call the superclass, so Back never leaves this screen. The first press in a process
     * shows the upgrade offer in the Lite build; later presses do nothing.
     */
    @Override
    public void onBackPressed()
    {
        if (firstBackButton)
        {
            firstBackButton = false;
            if (! Act1_Startup.proVersion)
                offerUpgrade();
        }
    }


    /**
     * Runtime permission checks apply only from API level 23. Denied storage permissions are
     * pushed onto permStack, and the request array is built from the same stack indexes, so result
     * index i corresponds to permStack entry i in onRequestPermissionsResult.
     */
    private void checkAppPermissions(Context c)
    {
        String [][] appPermissions =
                {
                        {Manifest.permission.READ_EXTERNAL_STORAGE, c.getString( R.string.ratioStorage)},
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE, c.getString(R.string.ratioStorage)}
                };
        String permission;
        String rationale;
        String [] requestPermissions;
        String [] requestRationales;
        String msgRationale = "";
        int appPermCount = appPermissions.length;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permStack = new PermStack();
            for (int i = 0; i < appPermCount; i++)
            {
                permission = appPermissions[i][0];
                rationale = appPermissions[i][1];
                if (c.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED)
                    permStack.push(new String [] {permission, rationale});
            }

            int stackSize = permStack.getSize();
            if (stackSize > 0)
            {
                requestPermissions = new String[stackSize];
                requestRationales  = new String[stackSize];
                for (int i=0; i < stackSize;i++)
                {
                    requestPermissions[i] = permStack.getEntryDirect(i)[0];
                    requestRationales[i] = permStack.getEntryDirect(i)[1];
                    if (shouldShowRequestPermissionRationale(requestPermissions[i]))
                        msgRationale +=  requestPermissions[i] + " " + requestRationales[i]+"\n";
                }
                requestPermissions(requestPermissions, myRequestCode);
            }
        }
    }

    // This callback is automatically triggered
    // the system asked us about granting permissions

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only answers to this screen's request code are handled. A granted storage permission
        // re-reads the settings, once per granted entry; a denied one adds its name and rationale,
        // taken from permStack at the same index, to a long toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String grantMsg = "";

        if (requestCode == myRequestCode)
        {
            for (int i = 0, len = grantResults.length; i < len; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    switch(permissions[i])
                    {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            doReadSettings();
                            break;

                        default:
                            break;
                    }
                }

                else
                    grantMsg += "\n" + permStack.getEntryDirect(i)[0] + " " + permStack.getEntryDirect(i)[1]+"\n";
            }

            // show toast if permissions denied
           if (grantMsg.length() > 0)
           {
               final Toast toast = Toast.makeText(this, grantMsg, Toast.LENGTH_LONG);
               toast.show();
           }
        }
    }
}
