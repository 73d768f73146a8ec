/*
 * Checks the access lock that LockedActivity raises when the active profile has a lock pattern.
 * The screen asks LockPatternActivity to compare against the stored pattern, and the result either
 * logs the application in or closes the screen. setLockPattern writes the pattern through
 * DatabaseProvider's content URI before each activity is built. PlainLockedActivity reports
 * retaining as unsupported and gives the other hooks empty bodies, so only the lock behaviour is
 * exercised.
 */
package bme.activity.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;

import biz.velrilix.budgetlib.BZApplication;
import biz.velrilix.budgetlib.DatabaseProvider;

import haibison.android.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LockedActivityTest {

    public static class PlainLockedActivity extends LockedActivity {
        @Override protected boolean isRetaingSupported() { return false; }
        @Override protected Object createRetainObject() { return null; }
        @Override protected void restoreRetainObject(Object retainObject) { }
        @Override protected Class<?> getRetainObjectClass() { return null; }
        @Override protected void beforeSaveInstance() { }
    }

    private static void setLockPattern(String pattern) {
        ContentValues values = new ContentValues();
        values.put("Profiles_AccessLockPattern", pattern);
        // The update reaches only the profile rows whose Profiles_Active is 1.
        RuntimeEnvironment.getApplication().getContentResolver().update(
                Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Profiles"), values, "Profiles_Active = 1", null);
    }

    @Test
    public void patternIsAskedOnceAndItsMatchLogsIn() {
        setLockPattern("0a1b");
        ActivityController<PlainLockedActivity> controller = Robolectric.buildActivity(PlainLockedActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());

        // The request must use REQ_ENTER_PATTERN as its request code and pass the stored pattern
        // as a char array.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BZLockPattern.REQ_ENTER_PATTERN, request.requestCode);
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, request.intent.getAction());
        assertArrayEquals("0a1b".toCharArray(), request.intent.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN));

        // Returning from the pattern screen restarts this one before the result arrives.
        controller.pause().stop().restart().start().resume();
        // No second request is queued after the restart cycle, so coming back while the result is
        // still pending must not ask again.
        assertNull(shadow.getNextStartedActivityForResult());

        // Delivering RESULT_OK for that request is what marks the application as logged in.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        BZApplication application = (BZApplication) controller.get().getApplication();
        assertTrue(application.getIsLogged());
    }

    @Test
    public void failedPatternClosesTheScreen() {
        setLockPattern("0a1b");
        PlainLockedActivity activity = Robolectric.buildActivity(PlainLockedActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        // Result code 2, which is not RESULT_OK, counts as a failed entry and must finish the
        // screen.
        shadowOf(activity).receiveResult(request.intent, 2, null);

        assertTrue(activity.isFinishing());
    }
}
