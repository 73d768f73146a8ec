/*
 * Robolectric tests drive the database and export menus of BudgetActivity and check what lands on
 * disk, on a local WebDAV server or in started intents. Before each test, setUp launches the
 * activity with external storage mounted and saves one marker contractor. A test then makes a
 * backup, deletes the marker and restores; the marker count of 1 or 0 shows whether the backup's
 * data replaced the live database. The menu helpers click a menu item and then pump the main
 * looper through idle. waitFor polls for work that finishes on other threads. sql and markers open
 * and close their own DatabaseHelper on each call.
 */
package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Contractor;
import bme.ui.preferences.AppPreferences;
import bme.utils.io.BZFiles;
import bme.utils.io.TestHttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.security.Security;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 13: the database menu of BudgetActivity backs the database up to a file or to WebDAV and
 * restores it from there; its export menu writes the data for the accounting program.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * The contractor name saved in setUp; counting rows with it tells the data in a backup apart
     * from the data that replaced it.
     */
    private static final String MARKER = "hE backup marker";

    /**
     * A fresh activity, launched in setUp before every test.
     */
    private BudgetActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // the platform's provider on Android; the host supplies it here
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            // setUp runs before every test in the same JVM, so the provider is added only when it
            // is not yet registered.
            Security.addProvider(new BouncyCastleProvider());
        }
        // Set before the launch so backups can write to external storage;
        // failedBackupShowsTheEventLogInsteadOfAFile overrides it afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mActivity = (BudgetActivity) Launcher.start();
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Contractor marker = new Contractor();
        marker.setName(MARKER);
        // Saved after the launch, so the marker is in the database that every later backup
        // captures.
        marker.save(new DatabaseHelper(mActivity));
    }

    /**
     * Covers the plain file backup, its sharing, and the restore. It then checks an encrypted
     * backup read back with the right profile password and with a wrong one.
     */
    @Test
    public void fileBackupIsRestoredWithTheProfilePasswordOnly() throws Exception {
        File backup = backupToFile();
        // An unencrypted backup is a raw SQLite file, whose header starts with these six ASCII
        // bytes.
        assertEquals("SQLite", head(backup, 6));
        Dialog fileReady = ShadowDialog.getLatestDialog();
        assertEquals(backup.getAbsolutePath(), ((TextView) fileReady.findViewById(R.id.dialog_text)).getText().toString());
        // shared through FilesProvider, whose URI leads the receiver back to the file
        fileReady.findViewById(R.id.button_share).performClick();
        // The share goes out as a chooser, so the send intent itself sits inside EXTRA_INTENT.
        Intent send = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("biz.velrilix.providers.files.pro", shared.getAuthority());
        // Querying the shared URI through the content resolver yields the OpenableColumns name and
        // size, which must match the backup file.
        try (Cursor cursor = mActivity.getContentResolver().query(shared, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(backup.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(backup.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // With the marker gone, a count of 1 after the restore can only come from the backup's
        // data.
        sql("DELETE FROM Contractors WHERE Contractors_Name = ?", MARKER);
        restoreFromFile(backup);
        assertEquals(1, markers());
        // the data replaced by the restore was kept as an -auto backup
        assertEquals(1, backup.getParentFile().list((dir, name) -> name.endsWith("-auto.db")).length);

        // Turns on backup encryption for the active profile, so the next backup is written
        // encrypted with this password.
        sql("UPDATE Profiles SET Profiles_UseBackupEncryption = 1, Profiles_BackupEncryptionPassword = 'secret' WHERE Profiles_Active = 1");
        // The folder is emptied so that backupToFile finds exactly one file not ending in
        // -auto.db; otherwise the earlier plain backup would still be there.
        for (File old : backup.getParentFile().listFiles()) {
            old.delete();
        }
        File encrypted = backupToFile();
        // The first byte is 39 instead of the 'S' of the SQLite header, so the file is no longer a
        // plain database.
        assertEquals(39, head(encrypted, 1).charAt(0));
        sql("DELETE FROM Contractors WHERE Contractors_Name = ?", MARKER);
        restoreFromFile(encrypted);
        assertEquals(1, markers());

        // another password leaves the database as it is and keeps the undecoded copy aside
        sql("UPDATE Profiles SET Profiles_BackupEncryptionPassword = 'other' WHERE Profiles_Active = 1");
        sql("DELETE FROM Contractors WHERE Contractors_Name = ?", MARKER);
        // The password no longer matches, so the restore must fail: the deleted marker stays
        // missing and the copy lands in the Unrestored folder.
        restoreFromFile(encrypted);
        assertEquals(0, markers());
        assertEquals(1, new File(BZFiles.getExternalStorageDirectory(mActivity), "Unrestored").list().length);
    }

    /**
     * With storage removed the backup cannot be written, so the result dialog offers the event log
     * and hides the file actions.
     */
    @Test
    public void failedBackupShowsTheEventLogInsteadOfAFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(mActivity).clickMenuItem(R.string.menu_database_export);
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.message_action_not_done), ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonEventLog).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonFileActions).getVisibility());
    }

    @Test
    public void webDavBackupIsRestoredFromTheServerList() throws Exception {
        // Closing the server at the end of the try block stops it, even when an assertion fails.
        try (TestHttpServer server = new TestHttpServer()) {
            // typed with a trailing slash, as WebDAV addresses are often given
            AppPreferences.setStringValue(mActivity, "settings_webdav_server_url", server.url() + "/");

            // The upload runs off the main thread, so the test waits up to 20 s for the success
            // toast instead of idling for a fixed time.
            shadowOf(mActivity).clickMenuItem(R.string.menu_database_export_webdav);
            waitFor(() -> mActivity.getString(R.string.successfully_done).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, server.files.size());
            String uploaded = server.files.keySet().iterator().next();
            // The pattern allows only one slash before the folder, so the URL's trailing slash was
            // not doubled. The name carries an 8-digit date and a 6-digit time.
            assertTrue(uploaded, uploaded.matches("/BudgetBlitz/budgetpro-\\d{8}-\\d{6}\\.db"));

            sql("DELETE FROM Contractors WHERE Contractors_Name = ?", MARKER);
            shadowOf(mActivity).clickMenuItem(R.string.menu_database_import_webdav);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
            // The list shows one row, the single file the server holds.
            assertEquals(1, list.getListView().getCount());
            shadowOf(list.getListView()).performItemClick(0);
            // Restoring also runs in the background, so the test polls until the marker is back.
            waitFor(() -> markers() == 1);
            // the replaced data went up first as an -auto backup
            assertEquals(2, server.files.size());
        }
    }

    @Test
    public void exportForAccountingWritesTheDataAndTheReportFile() throws Exception {
        // The first outcome budget item, used for a transaction of -12.34 that the export must
        // contain.
        long food = DashboardRobot.budgetItems(new DatabaseHelper(mActivity), "BudgetItems_IsOutcome")[0];
        DashboardRobot.saveTransaction(new DatabaseHelper(mActivity), 1, food, -12.34, false, Calendar.getInstance());
        MenuItem entry = ((Toolbar) mActivity.findViewById(R.id.top_action_bar)).getMenu().findItem(R.string.menu_export_for_1c);
        assertNotNull(entry);
        // Called directly with the toolbar's menu item rather than through a menu click.
        mActivity.onOptionsItemSelected(entry);
        idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertEquals(mActivity.getString(R.string.message_prepare_for_1c_done), ShadowToast.getTextOfLatestToast());
        // The data file goes into the Backup folder, named after the package with a .cnt
        // extension.
        File cnt = new File(BZFiles.getExternalStorageDirectory(mActivity), "Backup/" + mActivity.getPackageName() + ".cnt");
        // Opened read-only as a SQLite database. One query counts both the marker contractor and
        // the -12.34 transaction.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(cnt.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT (SELECT COUNT(*) FROM Contractors WHERE Contractors_Name = ?),"
                     + " (SELECT COUNT(*) FROM Transactions WHERE Transactions_Value = -12.34)", new String[] {MARKER})) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
            assertEquals(1, cursor.getInt(1));
        }
        // Finds the folders directly under external storage that hold the report file. There must
        // be exactly one, and it must not be the Backup folder.
        File[] reportFolders = BZFiles.getExternalStorageDirectory(mActivity)
                .listFiles(folder -> new File(folder, "BlitzBudgetReports.erf").isFile());
        assertEquals(1, reportFolders.length);
        assertNotEquals(cnt.getParentFile(), reportFolders[0]);
    }

    /**
     * With no Dropbox token stored, the menu only starts the sign-in activity.
     */
    @Test
    public void dropboxBackupWithoutTokenOnlyStartsTheSignIn() throws Exception {
        shadowOf(mActivity).clickMenuItem(R.string.menu_database_export_dropbox);
        idle(200);
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("com.dropbox.core.android.AuthActivity", next.getComponent().getClassName());
        // File.list returns null when the path is not an existing directory, so no Backup folder
        // was even created.
        assertNull(BZFiles.getDir(mActivity, "Backup").list());
    }

    /**
     * Needs the Backup folder to hold no other file that does not end in -auto.db, because it
     * asserts exactly one.
     */
    private File backupToFile() throws Exception {
        shadowOf(mActivity).clickMenuItem(R.string.menu_database_export);
        idle(200);
        File[] files = new File(BZFiles.getExternalStorageDirectory(mActivity), "Backup").listFiles((dir, name) -> !name.endsWith("-auto.db"));
        assertEquals(1, files.length);
        return files[0];
    }

    /** Picks the file in the open dialog the import menu shows, as a tap on its row does. */
    private void restoreFromFile(File file) throws Exception {
        shadowOf(mActivity).clickMenuItem(R.string.menu_database_import);
        idle(200);
        // The import dialog lists the files in a RecyclerView with the platform's list id.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        View row = null;
        // Only rows the RecyclerView has laid out are searched. When several rows contain the
        // name, the last one wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), file.getName())) {
                row = list.getChildAt(i);
            }
        }
        assertNotNull(file.getName(), row);
        // The row may take clicks itself or through a child, so the first view with a click
        // listener is clicked.
        clickable(row).performClick();
        idle(200);
    }

    /**
     * Depth-first search that returns the view itself or its first descendant with a click
     * listener, or null when none has one.
     */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * True when the view or any descendant is a TextView whose text contains the given text as a
     * substring.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A single read must return all the requested bytes. ISO-8859-1 maps each byte to one char, so
     * charAt(0) equals the byte's value from 0 to 255.
     */
    private static String head(File file, int length) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[length];
            assertEquals(length, in.read(bytes));
            return new String(bytes, "ISO-8859-1");
        }
    }

    /**
     * Opens a new helper for each statement and closes it, so the change is written before the
     * activity reads again.
     */
    private void sql(String sql, Object... args) {
        DatabaseHelper helper = new DatabaseHelper(mActivity);
        helper.getWritableDatabase().execSQL(sql, args);
        helper.close();
    }

    /**
     * Returns 0 or 1 in these tests: how many contractors carry the marker name. The helper is
     * closed in finally once the count is read.
     */
    private long markers() {
        DatabaseHelper helper = new DatabaseHelper(mActivity);
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM Contractors WHERE Contractors_Name = ?", new String[] {MARKER})) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            helper.close();
        }
    }

    /**
     * Runs the queued main-looper tasks and sleeps 20 ms between rounds, so other threads can post
     * their results. The do-while runs at least once, even for 0 ms.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Polls the condition, idling 50 ms between checks, and fails with "timed out" once 20 s have
     * passed.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
        }
    }

    @Test
    public void webDavRestoreOfAFileGoneFromTheServerKeepsTheDatabase() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // Here the URL has no trailing slash, unlike the other WebDAV test.
            AppPreferences.setStringValue(mActivity, "settings_webdav_server_url", server.url());
            shadowOf(mActivity).clickMenuItem(R.string.menu_database_export_webdav);
            waitFor(() -> mActivity.getString(R.string.successfully_done).equals(ShadowToast.getTextOfLatestToast()));

            shadowOf(mActivity).clickMenuItem(R.string.menu_database_import_webdav);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
            // the backup is deleted on the server, say from another device, before it is picked
            server.files.clear();
            // The picked row names a file the server no longer has, so the download fails.
            shadowOf(list.getListView()).performItemClick(0);
            // The failure message may be in any view of the window, so the whole decor view is
            // searched.
            waitFor(() -> hasText(mActivity.getWindow().getDecorView(), mActivity.getString(R.string.message_action_not_done)));
            // The marker was never deleted in this test; a count of 1 shows the failed restore
            // left the database unchanged.
            assertEquals(1, markers());
        }
    }
}
