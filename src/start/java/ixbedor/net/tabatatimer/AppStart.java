/*
 * Runs the app under Robolectric as a walkthrough, not as a check: it builds Act1_Startup and
 * then, one at a time, builds each activity that the newest screen started, passing along the
 * intent that started it. For every screen it prints the visible texts and writes a PNG of the
 * whole window. Only the screen built last is polled for new starts, so the walk ends as soon as a
 * screen starts nothing of its own. Native graphics mode is what makes draw produce real pixels
 * rather than an empty bitmap.
 */
package ixbedor.net.tabatatimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, Android's host here: launches Act1_Startup, then, as Android
 * would, each activity that the app starts in turn, and shows every screen: prints its visible
 * texts and draws it to target/screens/(activity).png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(Act1_Startup.class).setup().get();
        show(activity);
        Intent next;
        // getNextStartedActivity removes the intent from the shadow's queue, so each start is
        // followed once and the loop ends when the current screen has started nothing more.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // An intent with no component names no activity class to build, so it is skipped and
            // the same screen is asked again.
            if (next.getComponent() == null) continue;  // the system's permission dialog
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Building with the started intent hands its extras to the new screen, and setup()
            // takes it through create, start and resume.
            activity = Robolectric.buildActivity(cls, next).setup().get();
            show(activity);
        }
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("=== " + name);
        // The decor view is the window's root, so the texts and the picture include everything the
        // window shows.
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        File dir = new File("target/screens");
        dir.mkdirs();
        // The size comes from the laid-out window; Bitmap.createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("drawn to " + png.getPath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
