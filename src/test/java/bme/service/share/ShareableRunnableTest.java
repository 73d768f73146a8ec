/*
 * Checks the daily exchange of SMS parsing rules against a local test HTTP server. The rules-check
 * receiver uploads the local rules under the local node's code. When it finds a published rule
 * newer than the local one, it posts a notification. A second run on the same day uploads nothing
 * and only logs that the service is not allowed. The notification's first action starts the
 * updater, which merges the published rule into the local row and keeps the published rules in a
 * local file. The static upload and download addresses point at the test server and are restored
 * in finally, since other tests read the same static fields.
 */
package bme.service.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.service.alarm.CheckTunesUpdatesAlarmReceiver;
import bme.utils.android.BZNotifications;
import bme.utils.io.TestHttpServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Job 22: the tunes check (CheckTunesUpdatesAlarmReceiver / SMSTunesService -> ShareableRunnable)
 * shares the used SMS rules at most once a day and offers the newer published versions of local
 * rules; the notification's Apply action (ShareableSMSTunesUpdater) merges them in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareableRunnableTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * One published rule with external id 501 at version 3, whose income words differ from the
     * local copy's.
     */
    private static final String PUBLISHED = "<shareableSMSTunes><mObjects class=\"java.util.ArrayList\">"
            + "<bZObject class=\"bme.service.share.ShareableSMSTune\" mID=\"501\" mName=\"Bank\" mExternVersion=\"3\">"
            + "<mIncomeWords>credited</mIncomeWords><mOutcomeWords>paid</mOutcomeWords>"
            + "<mCountryCodes class=\"java.util.ArrayList\"><string>RU</string></mCountryCodes>"
            + "</bZObject></mObjects></shareableSMSTunes>";

    @Test
    public void newerPublishedRulesAreOfferedOnceADayAndMergedOnApply() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        // This profile setting allows the exchange only on Wi-Fi, so the active network above is
        // given Wi-Fi transport.
        sql("UPDATE Profiles SET Profiles_UseSMSTunesExchangeWhenWiFiConnection = 1 WHERE Profiles_Active = 1");
        // The local rule has the same external id 501 at version 1, so the published version 3 is
        // newer.
        sql("INSERT INTO SMSTunes (SMSTunes_Name, SMSTunes_IncomeWords, SMSTunes_OutcomeWords, SMSTunes_ExternID, SMSTunes_ExternVersion)"
                + " VALUES ('Bank', 'income', 'paid', 501, 1)");

        String shareAddress = BZShareablePackage.WEB_ADDRESS;
        String publishedAddress = CountrySMSTunes.SHAREABLE_SHARE_ADDRESS;
        try (TestHttpServer server = new TestHttpServer()) {
            BZShareablePackage.WEB_ADDRESS = server.url() + "/incoming/smstunes";
            CountrySMSTunes.SHAREABLE_SHARE_ADDRESS = server.url() + "/share";
            // The published rules are fetched from smstunes.xml under the share address.
            server.files.put("/share/smstunes.xml", PUBLISHED.getBytes(StandardCharsets.UTF_8));

            new CheckTunesUpdatesAlarmReceiver().onReceive(mContext, new Intent());
            NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            long end = System.currentTimeMillis() + 20000;
            // The check runs in the background; this waits up to 20 seconds for the update
            // notification.
            while (shadowOf(notifications).getNotification(BZNotifications.NOTIFY_SMSTUNES_UPDATED) == null) {
                assertTrue("no notification", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            String localNode = query("SELECT Nodes_Code FROM Nodes WHERE Nodes_IsLocal = 1");
            // The upload is stored at a path built from the local node's code, which is read from
            // the Nodes table.
            assertTrue(server.files.keySet().toString(), server.files.containsKey("/incoming/smstunes/" + localNode + ".xml"));

            // a second check the same day neither shares nor looks again
            server.files.clear();
            new ShareableRunnable(mContext).run();
            assertEquals(0, server.files.size());
            // Exactly one not-allowed event, logged by this second run.
            assertEquals("1", query("SELECT COUNT(*) FROM Events WHERE Events_Name = ?", mContext.getString(R.string.events_service_not_allowed)));

            // Apply
            server.files.put("/share/smstunes.xml", PUBLISHED.getBytes(StandardCharsets.UTF_8));
            Notification notification = shadowOf(notifications).getNotification(BZNotifications.NOTIFY_SMSTUNES_UPDATED);
            // The first action is Apply, and its pending intent must target the updater service.
            Intent apply = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
            assertEquals(ShareableSMSTunesUpdater.class.getName(), apply.getComponent().getClassName());
            // startCommand hands the intent to the service; the loop below waits up to 20 seconds
            // for the row to reach version 3.
            Robolectric.buildIntentService(ShareableSMSTunesUpdater.class, apply).create().startCommand(0, 1);
            end = System.currentTimeMillis() + 20000;
            while (!"3".equals(query("SELECT SMSTunes_ExternVersion FROM SMSTunes WHERE SMSTunes_ExternID = 501"))) {
                assertTrue("not applied", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            // Still one row for id 501: the rule is updated in place, not added.
            assertEquals("1", query("SELECT COUNT(*) FROM SMSTunes WHERE SMSTunes_ExternID = 501"));
            // Income words are merged with the published word first, giving credited followed by
            // the local income.
            assertEquals("credited,income", query("SELECT SMSTunes_IncomeWords FROM SMSTunes WHERE SMSTunes_ExternID = 501"));
            // and kept in the local copy of the shared rules
            assertNotNull(CountrySMSTunes.loadSMSTunesFromFile(mContext.getFilesDir(), CountrySMSTunes.SHAREABLE_FILENAME));
        } finally {
            BZShareablePackage.WEB_ADDRESS = shareAddress;
            CountrySMSTunes.SHAREABLE_SHARE_ADDRESS = publishedAddress;
        }
    }

    private void sql(String sql) {
        DatabaseHelper helper = new DatabaseHelper(mContext);
        helper.getWritableDatabase().execSQL(sql);
        helper.close();
    }

    private String query(String sql, String... args) {
        DatabaseHelper helper = new DatabaseHelper(mContext);
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            helper.close();
        }
    }
}
