/*
 * Serves fixed ECB XML and BitPay JSON from a local HttpServer and points the source rows at it.
 * It then checks the Currencies table after an update from the currencies screen's menu, and after
 * running RatesService directly. mRequests counts the requests the server answers, so the job test
 * can tell whether any source was read at all. setUp starts a new server on a free port before
 * each test, and tearDown stops it.
 */
package bme.service.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.RangedReferenceActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Currencies;
import bme.service.jobs.RatesService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExchangeRatesUpdaterTest {

    /**
     * Rates are quoted per 1 EUR: 1.25 USD and 0.8 GBP.
     */
    private static final String ECB = "<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\""
            + " xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\"><Cube><Cube time=\"2024-03-15\">"
            + "<Cube currency=\"USD\" rate=\"1.25\"/><Cube currency=\"GBP\" rate=\"0.8\"/></Cube></Cube></gesmes:Envelope>";
    /**
     * Rates are quoted per 1 BTC: 50000 USD and 25000 EUR, so 1 EUR here would be 2 USD.
     */
    private static final String BITPAY = "[{\"code\":\"BTC\",\"name\":\"Bitcoin\",\"rate\":1},"
            + "{\"code\":\"USD\",\"name\":\"US Dollar\",\"rate\":50000},{\"code\":\"EUR\",\"name\":\"Euro\",\"rate\":25000}]";

    private final Application mContext = RuntimeEnvironment.getApplication();
    private HttpServer mServer;
    /**
     * The server's handlers run on server threads while the test reads the count, hence the atomic
     * counter.
     */
    private final AtomicInteger mRequests = new AtomicInteger();
    private DatabaseHelper mDatabase;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by path prefix, and each source address below starts with its host name
        // as the first path segment, so every request gets its own body. "/poloniex/" has no
        // context, and the server answers it with 404.
        serve("/www.ecb.int/", ECB);
        serve("/bitpay.com/", BITPAY);
        mServer.start();
        mDatabase = new DatabaseHelper(mContext);
        // the sources are rows: the profile's source (ECB) and the secondary BitPay read this
        // server; Poloniex, also secondary, finds nothing there; the other secondary sources are off
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // Turns the secondary flag off on every source except BitPay and Poloniex, so only they
        // are read besides the profile's own source.
        db.execSQL("UPDATE ExchangeRatesSources SET ExchangeRatesSources_IsSecondary = 0 WHERE ExchangeRatesSources_Name NOT IN (?, ?)",
                new Object[] {"BitPay", "Poloniex"});
        setAddress(db, "www.ecb.int", base + "/www.ecb.int/stats/eurofxref/eurofxref-daily.xml");
        setAddress(db, "bitpay.com", base + "/bitpay.com/api/rates");
        setAddress(db, "poloniex", base + "/poloniex/public?command=returnTicker");
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void currenciesMenuReadsEverySourceAndTheProfilesSourceWins() throws Exception {
        // as MenuDirectories.openFlatDirectory opens the currencies list
        Intent intent = new Intent(mContext, RangedReferenceActivity.class);
        intent.putExtra("className", Currencies.class.getName());
        RangedReferenceActivity activity = Robolectric.buildActivity(RangedReferenceActivity.class, intent).setup().get();

        // Clicking the menu item starts the update, and the activity's progress handler shows
        // while it runs.
        shadowOf(activity).clickMenuItem(R.string.menu_currency_rates_update);
        // This waits while the progress handler reports a running task, for at most 200 × 50 ms =
        // 10 s.
        for (int i = 0; i < 200 && activity.getProgressDialogHandler().getProgressRunning(); i++) {
            idle();
        }

        // rates are kept in the profile's currency (USD): 1 EUR = 1.25 USD, 1 GBP = 1.25 / 0.8 USD
        assertEquals(1.25, rate("EUR"), 1e-6);
        assertEquals(1.5625, rate("GBP"), 1e-6);
        // BitPay's EUR (2 USD) is left out because the profile's source wrote EUR first
        assertEquals(50000, rate("BTC"), 1e-6);
        assertEquals(1, rate("USD"), 1e-9);
        // The Poloniex address gets no usable answer, so the last toast is the source-unavailable
        // message.
        assertEquals(mContext.getString(R.string.message_rates_source_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratesJobFollowsTheProfilesConnectionSettings() throws Exception {
        JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = null;
        // The job is found by its service class; if several pending jobs match, the last one wins.
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            if (pending.getService().getClassName().equals(RatesService.class.getName())) {
                job = pending;
            }
        }
        assertTrue("the rates job is not scheduled", job != null);

        // the new profile loads rates on Wi-Fi only, and the network here is mobile
        double oldRate = rate("EUR");
        runRatesJob();
        // No request reached the server, so no source was read and EUR is unchanged.
        assertEquals(0, mRequests.get());
        assertEquals(oldRate, rate("EUR"), 1e-9);

        // The column name is used as the schema spells it; setting it to 1 lets rates load on a
        // non-Wi-Fi connection.
        mDatabase.getWritableDatabase().execSQL("UPDATE Profiles SET Profiles_LoadExhangeRatesWhenOtherConnection = ?",
                new Object[] {1});
        runRatesJob();
        assertEquals(1.25, rate("EUR"), 1e-6);
    }

    /**
     * Starts the job with null parameters, and true from onStartJob means the work goes on
     * elsewhere. The first loop waits up to 40 × 50 ms = 2 s for a new request. The next 20
     * passes, about 1 s, give the rates time to be written.
     */
    private void runRatesJob() throws InterruptedException {
        RatesService service = Robolectric.setupService(RatesService.class);
        assertTrue(service.onStartJob(null));
        // the job reads on its own thread; with no request after a while it did nothing
        int requests = mRequests.get();
        for (int i = 0; i < 40 && mRequests.get() == requests; i++) {
            idle();
        }
        for (int i = 0; i < 20; i++) {
            idle();
        }
    }

    private void serve(String path, String body) {
        // Every request under path is counted and answered with status 200, the exact byte length
        // and body, and then the exchange is closed.
        mServer.createContext(path, exchange -> {
            mRequests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /**
     * The address is matched with LIKE '%part%', so every row whose address contains part anywhere
     * is rewritten.
     */
    private static void setAddress(SQLiteDatabase db, String part, String address) {
        db.execSQL("UPDATE ExchangeRatesSources SET ExchangeRatesSources_Address = ? WHERE ExchangeRatesSources_Address LIKE ?",
                new Object[] {address, "%" + part + "%"});
    }

    private double rate(String name) {
        try (Cursor cursor = mDatabase.getReadableDatabase().rawQuery(
                "SELECT Currencies_Rate FROM Currencies WHERE Currencies_Name = ?", new String[] {name})) {
            // A missing currency fails with its name as the message.
            assertTrue(name, cursor.moveToFirst());
            return cursor.getDouble(0);
        }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
