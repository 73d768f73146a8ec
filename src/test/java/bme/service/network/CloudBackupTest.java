/*
 * Checks the backup chain through a cloud folder on external storage. A fired backup alarm makes
 * the receiver write a new backup there and drop the oldest backups beyond the configured maximum.
 * The cloud service then moves every file in that folder to a WebDAV server and trims old backups
 * on the remote side too. setUp marks storage as mounted, gives the active network Wi-Fi
 * transport, turns on backup and Wi-Fi sync for the active profile, and sets the maximum to 2. A
 * second test checks that failed uploads, to an unreachable server or to Dropbox without an
 * account, leave the local file in place.
 */
package bme.service.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.service.alarm.BackupAlarmReceiver;
import bme.service.jobs.CloudService;
import bme.ui.preferences.AppPreferences;
import bme.utils.io.BZFiles;
import bme.utils.io.BZProfiles;
import bme.utils.io.TestHttpServer;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Job 20: the scheduled backup (BackupAlarmReceiver's BackupWriterRunnable) writes into the cloud
 * folder and keeps the newest settings_backup_maximum_number files; CloudService moves them to the
 * chosen cloud and trims the old ones there.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private File mCloudDir;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder must exist before the tests place files in it.
        mCloudDir = new File(BZFiles.getExternalStorageDirectory(mContext), DatabaseHelper.SD_Directory_Cloud);
        mCloudDir.mkdirs();
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The profile update below enables sync only on Wi-Fi, so the active network is given
        // Wi-Fi transport.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        sql("UPDATE Profiles SET Profiles_UseDropboxBackup = 1, Profiles_UseDropboxSyncWhenWiFiConnection = 1 WHERE Profiles_Active = 1");
        AppPreferences.setIntValue(mContext, "settings_backup_maximum_number", 2);
    }

    @Test
    public void scheduledBackupsGoToWebDavAndOnlyTheNewestAreKept() throws Exception {
        for (String old : new String[] {"budgetpro-20200101-000000.db", "budgetpro-20200102-000000.db", "other.txt"}) {
            new File(mCloudDir, old).createNewFile();
        }
        runScheduledBackup();
        String[] kept = mCloudDir.list();
        Arrays.sort(kept);
        // With a maximum of 2, the new backup and the newer of the two old ones stay and the
        // 20200101 file is removed. other.txt is left alone because it does not match the backup
        // name pattern.
        assertEquals(3, kept.length);
        assertEquals("budgetpro-20200102-000000.db", kept[0]);
        // The new backup is named from the current time, so it sorts after the 2020 file.
        assertTrue(kept[1], kept[1].matches("budgetpro-\\d{8}-\\d{6}\\.db") && kept[1].compareTo(kept[0]) > 0);
        assertEquals("other.txt", kept[2]);

        try (TestHttpServer server = new TestHttpServer()) {
            // a server whose WebDAV root lies below its own root
            server.dirs.add("/dav/BudgetBlitz");
            server.files.put("/dav/BudgetBlitz/budgetpro-20190101-000000.db", new byte[1]);
            server.files.put("/dav/BudgetBlitz/notes.txt", new byte[1]);
            AppPreferences.setStringValue(mContext, "settings_webdav_server_url", server.url() + "/dav");
            // Target 2 selects the WebDAV server whose URL is set just above.
            AppPreferences.setStringValue(mContext, "settings_backup_target", "2");

            // onStartJob returns at once and the move and trim happen in the background, hence
            // waitUntilTrimmed.
            Robolectric.setupService(CloudService.class).onStartJob(null);
            waitUntilTrimmed(server);
            // everything in the cloud folder moves; only the backups count towards the limit
            assertEquals(0, mCloudDir.list().length);
            // The 2019 remote backup is gone because, with the two moved backups, it would exceed
            // the limit of 2; notes.txt is not a backup and stays.
            assertArrayEquals(new String[] {"/dav/BudgetBlitz/" + kept[0], "/dav/BudgetBlitz/" + kept[1], "/dav/BudgetBlitz/notes.txt",
                    "/dav/BudgetBlitz/other.txt"},
                    server.files.keySet().toArray());
        }
    }

    @Test
    public void failedUploadsKeepTheLocalBackups() throws Exception {
        new File(mCloudDir, "budgetpro-20200101-000000.db").createNewFile();
        // Closed before use, so nothing listens at this URL and every upload attempt fails.
        TestHttpServer closed = new TestHttpServer();
        closed.close();
        AppPreferences.setStringValue(mContext, "settings_webdav_server_url", closed.url());
        AppPreferences.setStringValue(mContext, "settings_backup_target", "2");
        // run is called directly on the test thread, so its effect can be checked at once without
        // waiting.
        new CloudSyncRunnable(mContext).run();
        assertEquals(1, mCloudDir.list().length);

        // Dropbox without a signed-in account uploads nothing either
        AppPreferences.setStringValue(mContext, "settings_backup_target", "3");
        new CloudSyncRunnable(mContext).run();
        assertEquals(1, mCloudDir.list().length);
        // Exactly one event names the missing Dropbox account.
        assertEquals(1, count("SELECT COUNT(*) FROM Events WHERE Events_Name = ?", mContext.getString(R.string.events_backup_fail_no_dropbox_account)));
    }

    /** The backup alarm goes off: its receiver writes the backup and sets the next alarm. */
    private void runScheduledBackup() throws InterruptedException {
        // Schedules the backup alarm for the active profile, so its pending intent can be taken
        // from the alarm manager and delivered by hand.
        BZProfiles.setBackupAlarm(mContext, BZProfiles.getActiveProfile(new DatabaseHelper(mContext)), false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        // Delivers the alarm's own intent to the receiver instead of waiting for the alarm time.
        new BackupAlarmReceiver().onReceive(mContext, fired);
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds for the receiver's work, which the loop treats as finished once
        // an alarm is scheduled again.
        while (alarms.getScheduledAlarms().isEmpty()) {
            assertTrue("no next backup alarm", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertEquals(BackupAlarmReceiver.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Waits up to 20 seconds for the old remote backup to be deleted, then 200 ms more before the
     * folder and server contents are asserted.
     */
    private static void waitUntilTrimmed(TestHttpServer server) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (server.files.containsKey("/dav/BudgetBlitz/budgetpro-20190101-000000.db")) {
            assertTrue("timed out: " + server.files.keySet(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /**
     * Opens a helper for each statement and closes it afterwards, so no database connection stays
     * open between steps.
     */
    private void sql(String sql) {
        DatabaseHelper helper = new DatabaseHelper(mContext);
        helper.getWritableDatabase().execSQL(sql);
        helper.close();
    }

    /**
     * Returns the first column of the first row, which for a COUNT query is the number of matches;
     * the cursor and helper are closed even if the query throws.
     */
    private long count(String sql, String... args) {
        DatabaseHelper helper = new DatabaseHelper(mContext);
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            helper.close();
        }
    }
}
