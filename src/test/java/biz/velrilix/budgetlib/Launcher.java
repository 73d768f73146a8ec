package biz.velrilix.budgetlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start: Robolectric builds the application from the manifest, this class
 * starts the LAUNCHER activity as a tap on the launcher icon does, lets every activity the program
 * starts come up in turn (the first-run screens are left with their Done button), and saves a
 * screenshot of the screen that then shows to target/screenshots/start.png.
 * Run: see README ("Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static Activity start() throws Exception {
        // A start is a new process on a device: FileProvider's static cache of its roots would
        // still hold the storage folders of an earlier test in this JVM, so it is emptied.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = run(launch);
        // Activities the program starts (e.g. the first-run welcome) come up on top; each is
        // finished through its own Done button, as a user would, and the launcher screen resumes.
        for (int i = 0; i < 50; i++) {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next == null) {
                idle(100);
                continue;
            }
            Activity started = run(next);
            System.out.println("The program started " + started.getClass().getName());
            // the slideshows page on with their right-hand button until it reads Done
            for (int page = 0; page < 20 && !started.isFinishing(); page++) {
                View button = findButton(started.getWindow().getDecorView(), "Done", "\u203A");
                if (button == null) {
                    break;
                }
                button.performClick();
                idle(100);
            }
        }
        return main;
    }

    private static View findButton(View view, String... texts) {
        if (view instanceof android.widget.Button) {
            for (String text : texts) {
                if (text.contentEquals(((android.widget.Button) view).getText())) {
                    return view;
                }
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findButton(group.getChildAt(i), texts);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Activity run(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        idle(200);
        return controller.get();
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    @Test
    public void startProgram() throws Exception {
        Activity activity = start();
        System.out.println("Started " + activity.getClass().getName() + ", screenshot: "
                + screenshot(activity, "start").getAbsolutePath());
    }
}
