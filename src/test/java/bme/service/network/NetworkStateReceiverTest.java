/*
 * Checks that losing connectivity shuts the HTTP server down. The test starts the server through
 * the application, waits for its notification and confirms that the root page answers 200. It then
 * reports no active network and broadcasts a connectivity change. Once the application reports
 * port 0, it expects the notification to be gone and the old port to refuse connections.
 */
package bme.service.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import biz.velrilix.budgetlib.BZApplication;

import bme.utils.android.BZNotifications;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    @Test
    @SuppressWarnings("deprecation")
    public void losingTheNetworkStopsTheHttpServer() throws Exception {
        BZApplication application = (BZApplication) RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
        application.startStopHTTPServer(application);
        // Up to 200 rounds of idling and 50 ms sleeps, about ten seconds, ending once the server
        // notification is posted.
        for (int i = 0; i < 200 && notifications.getNotification(BZNotifications.NOTIFY_HTTPSERVER) == null; i++) {
            idle();
        }
        int port = application.getHTTPServerPort();
        assertEquals(200, status(port));

        // Setting no active network and sending the connectivity broadcast simulates losing the
        // network; the broadcast action is deprecated, hence the suppressed warning.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Port 0 means stopped; the loop ends as soon as the application reports it.
        for (int i = 0; i < 200 && application.getHTTPServerPort() != 0; i++) {
            idle();
        }

        assertEquals(0, application.getHTTPServerPort());
        assertNull(notifications.getNotification(BZNotifications.NOTIFY_HTTPSERVER));
        try {
            // Any response means the server still listens; only a ConnectException lets the test
            // pass.
            status(port);
            throw new AssertionError("the server still answers");
        } catch (ConnectException expected) {
        }
    }

    private static int status(int port) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
