package ixbedor.net.tabatatimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ixbedor.net.tabatatimer.util.IabHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test helper: a fresh app, screens opened as the app opens them, Tabata.ini and the screen's texts. */
class AppState {

    /** The app keeps its state in statics, which outlive a test: set them back as a new process has them. */
    static void reset() throws Exception {
        for (String name : new String[] {"firstCheck", "firstCreate", "firstResume", "firstBackButton", "firstLastCall",
                "soundOn", "isPortraitOnResume", "isPortrait", "doActKey"})
            setStatic(Act3_Timer.class, name, true);
        setStatic(Act3_Timer.class, "status", 0);
        setStatic(Act3_Timer.class, "mediaPlayer", null);
        Act1_Startup.proVersion = false;
        Act1_Startup.firstCall = true;
        IabHelper.grantForTest();
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** A file of the app's folder Tabata (the external storage is not mounted here). */
    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Tabata/" + name);
    }

    static void writeIni(int versionCode, int... timers) throws Exception {
        file("sound").mkdirs();
        try (FileWriter w = new FileWriter(file("Tabata.ini"))) {
            w.write("vc=" + versionCode + "\n");
            for (int t : timers) w.write("ti=" + t + "\n");
        }
    }

    static String readIni() throws Exception {
        return new String(Files.readAllBytes(file("Tabata.ini").toPath()));
    }

    /** Starts the app at Act1_Startup and opens the timer screen that it starts. */
    static ActivityController<Act3_Timer> openTimer() {
        Activity start = Robolectric.buildActivity(Act1_Startup.class).setup().get();
        return Robolectric.buildActivity(Act3_Timer.class, shadowOf(start).getNextStartedActivity()).setup();
    }

    /** The app's activities started since the last call, in order (the system's dialogs left out). */
    static List<Class<?>> started() throws Exception {
        List<Class<?>> list = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (next.getComponent() != null) list.add(Class.forName(next.getComponent().getClassName()));
        return list;
    }

    /** Opens the screen that a click on the given view starts. */
    static <T extends Activity> T clickOpens(Activity from, int id, Class<T> cls) throws Exception {
        started();
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(cls.getName())) throw new AssertionError(intent);
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        tick(0);
        return screen;
    }

    static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /** The texts that the screen shows. */
    static List<String> texts(Activity activity) {
        List<String> list = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), list);
        return list;
    }

    private static void collect(View view, List<String> list) {
        if (!view.isShown()) return;
        if (view instanceof TextView) list.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), list);
    }
}
