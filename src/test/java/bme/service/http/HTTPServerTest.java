/*
 * Drives the app's built-in HTTP server end to end under Robolectric. A test seeds a transaction,
 * starts the server from the main screen's menu, waits for its notification and reads the port
 * from the application. It then fetches the index page, JSON models and raw files over real
 * loopback connections. The first test also opens the screen the notification points to and stops
 * the server from there, expecting port 0 and a refused connection. The other two tests switch the
 * server off in a finally block, so a failed assertion does not leave it listening.
 */
package bme.service.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import biz.velrilix.budgetlib.BZApplication;
import biz.velrilix.budgetlib.BudgetActivity;
import biz.velrilix.budgetlib.HTTPServerActivity;
import biz.velrilix.budgetlib.Launcher;
import biz.velrilix.budgetlib.R;

import bme.service.ServiceTestData;
import bme.utils.android.BZNotifications;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPServerTest {

    @Test
    public void menuStartsServerThatServesPageModelsAndRawFilesAndItsScreenStopsIt() throws Exception {
        BudgetActivity activity = (BudgetActivity) Launcher.start();
        BZApplication application = (BZApplication) activity.getApplication();
        // The amount is negative and the planned flag is false, so this is an actual outcome; the
        // PlanFact and chart models below report it.
        ServiceTestData.addTransaction(activity, Calendar.getInstance(), -12.5, false, "lunch at noon");

        shadowOf(activity).clickMenuItem(R.string.menu_reports_server);
        // Starting is asynchronous; the port is read only after the notification is posted.
        Notification notification = waitForServerNotification(activity);
        int port = application.getHTTPServerPort();

        String page = get(port, "/");
        // The index page builds the model URLs in script, so the test looks for that script text
        // rather than a finished address.
        assertTrue(page.contains("\"/\" + model + \"/fieldsmap.json\""));
        assertTrue(page.contains("\"/\" + model + \"/dataset.json\""));
        assertTrue(get(port, "/codebase/webix.min.js").length() > 1000);
        assertServes(port, "/Transactions/dataset.json", "\"Transactions_Note\": \"lunch at noon\"");
        // The fields map is a script literal rather than strict JSON: its keys are unquoted.
        assertServes(port, "/Transactions/fieldsmap.json", "[ { id: \"Transactions_ID\"");
        assertServes(port, "/PlanFact/dataset.json", "lunch at noon");
        // query parameters set the model's filters: planned flag + 1, so 1 asks for facts, 2 for plans
        assertServes(port, "/PlanFact/dataset.json?mPlanned=1", "lunch at noon");
        assertServes(port, "/PlanFact/dataset.json?mPlanned=2", "[]");
        assertServes(port, "/PlanFactChart/fieldsmap.json", "\"Transactions_OutcomeDeviation\" : ");
        // The -12.5 outcome appears in the chart model as a positive actual value of 12.5.
        assertServes(port, "/PlanFactChart/dataset.json", "\"Transactions_OutcomeActualValue\": 12.5");
        assertServes(port, "/initial_currency_rates_cbr.raw", "<CharCode>USD</CharCode>");
        // status is used here because get asserts 200 and reads the body, which fails on a 404.
        assertEquals(404, status(port, "/missing.html"));

        // the notification opens the screen that lists the addresses and stops the server
        Intent screenIntent = shadowOf(notification.contentIntent).getSavedIntent();
        // Building the activity from the saved intent reproduces what tapping the notification
        // would launch.
        HTTPServerActivity screen = Robolectric.buildActivity(HTTPServerActivity.class, screenIntent).setup().get();
        String about = ((TextView) screen.findViewById(R.id.textViewHttpserverAbout)).getText().toString();
        assertTrue(about, about.contains(":" + port));

        shadowOf(screen).clickMenuItem(R.string.menu_http_server_off);
        assertTrue(screen.isFinishing());
        // The application reports port 0 once the server is stopped.
        assertEquals(0, application.getHTTPServerPort());
        try {
            // Only a refused connection throws ConnectException; any response, even an error code,
            // falls through to the AssertionError.
            status(port, "/");
            throw new AssertionError("the server still answers");
        } catch (ConnectException expected) {
        }
    }

    /**
     * Polls up to 200 times, about ten seconds with the 50 ms sleeps, and idles the main looper
     * each round so posted work can run. Returns the first notification found under the server's
     * id.
     */
    private static Notification waitForServerNotification(Context context) throws InterruptedException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notification = shadowOf(manager).getNotification(BZNotifications.NOTIFY_HTTPSERVER);
            if (notification != null) {
                return notification;
            }
            Thread.sleep(50);
        }
        // Reached only after every round has passed without a notification; it fails the test with
        // this message, so the return after it is never used.
        assertNotNull("no server notification", null);
        return null;
    }

    private static void assertServes(int port, String path, String part) throws Exception {
        String body = get(port, path);
        assertTrue(path + " gave " + body, body.contains(part));
    }

    /**
     * Returns the status code without reading the body, so an error response such as 404 comes
     * back as a number instead of an exception.
     */
    private static int status(int port, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static String get(int port, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try (InputStream stream = connection.getInputStream()) {
            // getInputStream has already thrown for error codes; this still pins the code to 200
            // and requires a content type on every resource.
            assertEquals(200, connection.getResponseCode());
            assertFalse(connection.getContentType().isEmpty());
            // Every body is decoded as UTF-8 before the substring checks.
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** A transaction without a note is still served, the note as null and the row complete. */
    @Test
    public void transactionWithoutANoteIsServed() throws Exception {
        BudgetActivity activity = (BudgetActivity) Launcher.start();
        BZApplication application = (BZApplication) activity.getApplication();
        ServiceTestData.addTransaction(activity, Calendar.getInstance(), -12.5, false, null);

        shadowOf(activity).clickMenuItem(R.string.menu_reports_server);
        waitForServerNotification(activity);
        try {
            // The expected text fixes both the null note and the field that follows it, so a row
            // that stops after the note fails.
            assertServes(application.getHTTPServerPort(), "/Transactions/dataset.json", "\"Transactions_Note\": null, \"Transactions_Planned\"");
        } finally {
            application.startStopHTTPServer(activity);
        }
    }

    /** A date filter typed as day.month.year breaks the query, so the dataset is not served as an empty array. */
    @Test
    public void datasetWhoseQueryFailsIsNotServed() throws Exception {
        BudgetActivity activity = (BudgetActivity) Launcher.start();
        BZApplication application = (BZApplication) activity.getApplication();

        shadowOf(activity).clickMenuItem(R.string.menu_reports_server);
        waitForServerNotification(activity);
        try {
            assertEquals(404, status(application.getHTTPServerPort(), "/PlanFact/dataset.json?mDateTime=01.05.2024"));
        } finally {
            application.startStopHTTPServer(activity);
        }
    }
}
