/*
 * Checks that a backup written as a ".2pro" file and shared through FileReadyDialog is restored by
 * Free2ProActivity. The test starts the program with Launcher.start and saves a contractor named
 * MARKER. It writes and shares the backup, deletes the marker, then opens Free2ProActivity with
 * the captured SEND intent. Pressing Done must finish the screen and bring exactly one marker row
 * back. A second pass points the stream at a file that was never written and expects the screen to
 * finish with the marker still gone.
 */
package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import bme.activity.dialogs.FileReadyDialog;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Contractor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 3: the free edition's "export for Pro" file, shared with the SEND intent, is restored by
 * Free2ProActivity when its slide is done.
 */
@RunWith(RobolectricTestRunner.class)
public class Free2ProActivityTest {
    /**
     * The number of rows carrying this exact name is the test's only evidence of what the restore
     * brought back.
     */
    private static final String MARKER = "hA free edition marker";

    @Test
    public void sharedProExportRestoresTheDatabaseOnDone() throws Exception {
        // Storage is reported as mounted before the program starts, so the program and the backup
        // below both see it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Launcher.start empties FileProvider's cached roots and pages through any screens the
        // program opens on top with their Done or next buttons, so the returned activity is the
        // launcher screen.
        Activity budget = Launcher.start();
        shadowOf(budget.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Contractor marker = new Contractor();
        marker.setName(MARKER);
        // The marker is saved before the backup is written, so the backup holds it; once it is
        // deleted from the live database, only a restore can bring it back.
        marker.save(new DatabaseHelper(budget));

        // the .2pro file as the free edition's export entry writes it and offers to share it (that
        // entry is not shown to this package)
        File export = DatabaseHelper.backupDb(budget, false, ".2pro", "");
        // The dialog is posted on the launcher activity, and idle lets it show before its share
        // button is looked up.
        FileReadyDialog.showAtBottom(budget, export, R.string.menu_export_for_pro_version, R.string.message_prepare_for_pro_done);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_share).performClick();
        // The started intent wraps the SEND intent in EXTRA_INTENT, as a chooser does, so the
        // inner intent is the one a receiving app gets.
        Intent send = shadowOf(budget).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/2pro", send.getType());
        // Resolving through the package manager checks that the manifest routes this MIME type to
        // Free2ProActivity.
        assertEquals(Free2ProActivity.class.getName(),
                budget.getPackageManager().resolveActivity(send, 0).activityInfo.name);

        // From here until the restore, the marker count is 0.
        new DatabaseHelper(budget).getWritableDatabase().delete("Contractors", "Contractors_Name = ?", new String[] {MARKER});
        Activity free2Pro = done(send);
        assertTrue(free2Pro.isFinishing());
        // One row, not two: the database was replaced by the backup rather than merged into it.
        assertEquals(1, markers(budget));

        // a stream that cannot be opened only closes the screen
        new DatabaseHelper(budget).getWritableDatabase().delete("Contractors", "Contractors_Name = ?", new String[] {MARKER});
        // A copy of the SEND intent whose only change is the stream, now pointing at a cache file
        // that does not exist.
        Intent missing = new Intent(send).putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(new File(budget.getCacheDir(), "missing.2pro")));
        assertTrue(done(missing).isFinishing());
        assertEquals(0, markers(budget));
    }

    /**
     * Builds the activity through setup, so it is created, started and resumed, then clicks the
     * button reading "Done". It runs the queued main-looper tasks so the restore has finished
     * before the caller checks the database.
     */
    private static Activity done(Intent intent) {
        Activity activity = Robolectric.buildActivity(Free2ProActivity.class, intent).setup().get();
        findButton(activity.getWindow().getDecorView(), "Done").performClick();
        idle();
        return activity;
    }

    /**
     * COUNT(*) always yields one row, so moveToFirst never leaves the cursor empty and getInt(0)
     * is the count, 0 or more.
     */
    private static int markers(Activity activity) {
        try (Cursor cursor = new DatabaseHelper(activity).getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM Contractors WHERE Contractors_Name = ?", new String[] {MARKER})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Depth-first search for the first Button whose text equals text, returning null if there is
     * none; the loop condition skips children for views that are not groups.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The main looper is paused under Robolectric, so posted work runs only when it is idled here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
