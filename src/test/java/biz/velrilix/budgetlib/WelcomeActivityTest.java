/*
 * Drives the app's launcher screen through several starts in one process to check the first-run
 * and after-update flows, reading the remembered version through
 * ChangesPopupWindow.getLastVersion. startBudget builds BudgetActivity from the package's launch
 * intent. startedBy polls that activity for the screen it launched, because the version check ends
 * off the main thread. The second test walks the pro slides page by page. findButton searches a
 * window's view tree by button text, so both tests depend on the visible button labels.
 */
package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import bme.activity.dialogs.BaseBottomSheetDialog;
import bme.ui.changes.ChangesPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 3 (and the what's-new part of 26): the first start shows the welcome slides once; a later
 * start after an update shows what's new; the Pro slides end on the manual.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void welcomeOnFirstStartOnlyAndWhatsNewAfterAnUpdate() throws Exception {
        // The package's versionName is the value the first start is expected to store as the last
        // seen version.
        Context context = RuntimeEnvironment.getApplication();
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        // With no stored version, the first start must launch the welcome slides, and by then the
        // current version is already saved.
        Intent welcome = startedBy(startBudget());
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(version, ChangesPopupWindow.getLastVersion(context));
        // The slides are built from the very intent BudgetActivity started.
        Activity slides = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Skip ends the slides at once, without paging through them.
        findButton(slides, "Skip").performClick();
        assertTrue(slides.isFinishing());

        // The stored version now equals the current one, so this start launches no screen and
        // shows no dialog. startedBy waits its full two seconds before it returns null.
        assertNull(startedBy(startBudget()));
        assertNull(ShadowDialog.getLatestDialog());

        // This writes the same preferences file and key that the version check reads, so the next
        // start sees a different stored version, as after an update. commit writes synchronously,
        // so the value is in place before that start.
        context.getSharedPreferences("ChangesLog", Context.MODE_PRIVATE).edit().putString("Version", "8.0.0").commit();
        // The returned intent is ignored; the call only waits long enough for the what's-new sheet
        // to appear.
        startedBy(startBudget());
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew instanceof BaseBottomSheetDialog);
        RecyclerView versions = whatsNew.findViewById(android.R.id.list);
        assertEquals(3, versions.getAdapter().getItemCount()); // the "Version" headers of raw/changes
        // Showing what's new stores the current version again, so the sheet is not shown on the
        // next start.
        assertEquals(version, ChangesPopupWindow.getLastVersion(context));
    }

    @Test
    public void proSlidesOpenTheManualOnDoneOnly() {
        // The first pro activity is skipped straight away, so it must finish without starting the
        // manual.
        Activity skipped = Robolectric.buildActivity(ProActivity.class).setup().get();
        findButton(skipped, "Skip").performClick();
        assertTrue(skipped.isFinishing());
        assertNull(shadowOf(skipped).getNextStartedActivity());

        Activity done = Robolectric.buildActivity(ProActivity.class).setup().get();
        // Five taps on the page-forward button, with the main looper idled after each, move from
        // page one to the page where the test expects Done.
        for (int page = 1; page < 6; page++) {
            findButton(done, "\u203A").performClick();
            idle();
        }
        // Paging alone must not finish the slides.
        assertFalse(done.isFinishing());
        findButton(done, "Done").performClick();
        Intent manual = shadowOf(done).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        // Done opens the manual link as an ACTION_VIEW intent and also finishes the activity.
        assertEquals(done.getString(R.string.helplink_manual_versions), manual.getDataString());
        assertTrue(done.isFinishing());
    }

    private static BudgetActivity startBudget() {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent is used so BudgetActivity starts just as it would from the
        // launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(BudgetActivity.class, launch).setup().get();
    }

    /** What the screen started within two seconds (the version check runs on a thread). */
    private static Intent startedBy(Activity activity) throws InterruptedException {
        // Up to 100 rounds, each idling the main looper and then sleeping 20 ms, make the roughly
        // two-second window. The first started intent seen is returned, or null if none arrives.
        for (int i = 0; i < 100; i++) {
            idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static Button findButton(Activity activity, String text) {
        return findButton(activity.getWindow().getDecorView(), text);
    }

    private static Button findButton(View view, String text) {
        // contentEquals is used because getText returns a CharSequence that need not be a String.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // The search is depth-first. The loop condition also rejects views that are not groups, so
        // a leaf that does not match returns null, and the first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs the tasks posted to the main looper so that clicks and posted UI work complete.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
