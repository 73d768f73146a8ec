/*
 * Runs the data exchange against a local TestHttpServer, pointing the static DataExchange
 * addresses at it and restoring them in finally. The first test plays two devices on one database
 * file. As A it writes a package, then the database is removed and reset so that the same file
 * plays B, which receives the package through the menu. The second test checks which envelope
 * number a new package to a known node gets. The helpers sql and query open and close a
 * DatabaseHelper on each call, and exchange waits for one more "exchange finished" event.
 */
package bme.service.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Transaction;
import bme.database.sqlobjects.Unit;
import bme.ui.menu.MenuExchange;
import bme.utils.io.TestHttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.security.Security;
import java.util.Calendar;
import java.util.UUID;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Job 21: a package written by one database through the exchange server is read and applied by
 * another, as two devices running the scheduled exchange (DataExchangeRunnable) do.
 */
@RunWith(RobolectricTestRunner.class)
public class DataExchangeTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // setUp runs before each test, so the provider is added only when it is not registered
        // yet.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // The active network is reported as Wi-Fi, the connection type that nodes made by addNode
        // are set to use.
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
    }

    @Test
    public void packageWrittenByOneDatabaseIsAppliedByTheOther() throws Exception {
        // The static addresses are shared across the JVM, so they are saved here and restored in
        // finally even when an assertion fails.
        String address = DataExchange.WEB_ADDRESS;
        String infoAddress = DataExchange.WEB_ADDRESS_INFO;
        try (TestHttpServer server = new TestHttpServer()) {
            DataExchange.WEB_ADDRESS = server.url() + "/exchange";
            DataExchange.WEB_ADDRESS_INFO = server.url() + "/exchange-info";

            // device A knows device B since 2020 and sends it its changes
            String codeA = query("SELECT Nodes_Code FROM Nodes WHERE Nodes_IsLocal = 1");
            sql("UPDATE Profiles SET Profiles_UseDataExchange = 1 WHERE Profiles_Active = 1");
            // A random code keeps node B apart from any node already in the database.
            String codeB = UUID.randomUUID().toString();
            addNode("B", codeB);
            DatabaseHelper db = new DatabaseHelper(mContext);
            Contractor contractor = new Contractor();
            contractor.setName("hE exchanged");
            contractor.save(db);
            String uuid = query("SELECT Contractors_UUID FROM Contractors WHERE Contractors_Name = ?", "hE exchanged");
            Account account = new Account();
            // The transaction goes on account ID 1, and B must later map it to its own account of
            // the same name.
            account.selectID(db, 1);
            new Transaction(Calendar.getInstance(), account, new BudgetItem(), new Project(), contractor, new Unit(), new Location(),
                    -12.5, false, "hE exchanged").save(db);
            String transaction = query("SELECT Transactions_UUID FROM Transactions WHERE Transactions_Note = ?", "hE exchanged");
            // The scheduled runnable is run directly, and exchange waits for its finished event.
            exchange(() -> new DataExchangeRunnable(mContext).run());
            // The package is stored under "/exchange/" plus the sender's code, "_", and the
            // receiver's code.
            assertTrue(server.files.keySet().toString(), server.files.containsKey("/exchange/" + codeA + "_" + codeB));

            // device B: a database of its own, knowing device A
            DatabaseHelper.removeDatabase(mContext);
            ContentProviderClient client = mContext.getContentResolver().acquireContentProviderClient("biz.velrilix.providers.database.pro");
            ((DatabaseProvider) client.getLocalContentProvider()).resetDatabase();
            client.release();
            assertEquals("0", query("SELECT COUNT(*) FROM Contractors WHERE Contractors_UUID = ?", uuid));
            // Giving the local node B's code makes the package addressed to codeB this database's
            // own, and A is added as its sender.
            sql("UPDATE Nodes SET Nodes_Code = ? WHERE Nodes_IsLocal = 1", codeB);
            addNode("A", codeA);
            // "exchange now" from the menu
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The handler returns true when it has handled the menu item.
            exchange(() -> assertTrue(MenuExchange.onOptionsItemSelected(activity, new RoboMenuItem(R.string.menu_exchange_now))));
            // the transaction refers to the received contractor and to B's own account of the same name
            assertEquals("-12.5 " + account.getName() + " hE exchanged 1", query("SELECT T.Transactions_Value || ' ' || A.Accounts_Name"
                    + " || ' ' || C.Contractors_Name || ' ' || (SELECT COUNT(*) FROM TransactionDetails D WHERE D.Transactions_ID = T.Transactions_ID)"
                    + " FROM Transactions T JOIN Accounts A ON A.Accounts_ID = T.Accounts_ID JOIN Contractors C ON C.Contractors_ID = T.Contractors_ID"
                    + " WHERE T.Transactions_UUID = ?", transaction));
            // Exactly one envelope, numbered 1, is recorded as coming from A.
            assertEquals("1", query("SELECT COUNT(*) FROM Envelopes E JOIN Nodes S ON S.Nodes_ID = E.SourceNodes_ID"
                    + " WHERE S.Nodes_Code = ? AND E.Envelopes_Number = 1", codeA));
        } finally {
            DataExchange.WEB_ADDRESS = address;
            DataExchange.WEB_ADDRESS_INFO = infoAddress;
        }
    }

    @Test
    public void packagesToANodeAreNumberedOneAfterTheOther() throws Exception {
        String address = DataExchange.WEB_ADDRESS;
        String infoAddress = DataExchange.WEB_ADDRESS_INFO;
        try (TestHttpServer server = new TestHttpServer()) {
            DataExchange.WEB_ADDRESS = server.url() + "/exchange";
            DataExchange.WEB_ADDRESS_INFO = server.url() + "/exchange-info";
            String codeA = query("SELECT Nodes_Code FROM Nodes WHERE Nodes_IsLocal = 1");
            sql("UPDATE Profiles SET Profiles_UseDataExchange = 1 WHERE Profiles_Active = 1");
            String codeB = UUID.randomUUID().toString();
            addNode("B", codeB);
            // an earlier round: B's envelope 1 was applied here, then the echo of A's envelope 1
            String a = query("SELECT Nodes_ID FROM Nodes WHERE Nodes_IsLocal = 1");
            String b = query("SELECT Nodes_ID FROM Nodes WHERE Nodes_Code = ?", codeB);
            // Two rows with number 1: B to A, then A to B.
            String envelope = "INSERT INTO Envelopes (Envelopes_Time, Envelopes_Number, SourceNodes_ID, TargetNodes_ID)"
                    + " VALUES (20200102000000, 1, ?, ?)";
            sql(envelope, b, a);
            sql(envelope, a, b);

            exchange(() -> new DataExchangeRunnable(mContext).run());
            // The ".b2b" file starts with an int; 2 is the number after the existing envelope 1
            // from A to B.
            byte[] info = server.files.get("/exchange/" + codeA + "_" + codeB + ".b2b");
            assertEquals(2, new DataInputStream(new ByteArrayInputStream(info)).readInt());
        } finally {
            DataExchange.WEB_ADDRESS = address;
            DataExchange.WEB_ADDRESS_INFO = infoAddress;
        }
    }

    /** A node known since 2020 that sends and receives everything over Wi-Fi. */
    private void addNode(String name, String code) {
        // The node is stored with a fixed yyyyMMddHHmmss time, a password and Wi-Fi use turned on.
        sql("INSERT INTO Nodes (Nodes_Name, Nodes_Code, Nodes_Time, Nodes_Password, Nodes_UseWiFiConnection)"
                + " VALUES (?, ?, 20200101000000, 'secret', 1)", name, code);
    }

    /** Starts an exchange, which reads and writes on a thread of its own, and waits for its end. */
    private void exchange(Runnable start) throws InterruptedException {
        // The event is matched by its localized name, which is read from the app's resources.
        String finished = mContext.getString(R.string.events_exchange_finished);
        String before = query("SELECT COUNT(*) FROM Events WHERE Events_Name = ?", finished);
        start.run();
        // This polls every 100 ms for up to 30 s and fails on timeout. The counts are compared as
        // strings, so any change ends the wait.
        long end = System.currentTimeMillis() + 30000;
        while (query("SELECT COUNT(*) FROM Events WHERE Events_Name = ?", finished).equals(before)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * Runs one statement with bound args on a fresh helper, then closes the helper.
     */
    private void sql(String sql, Object... args) {
        DatabaseHelper helper = new DatabaseHelper(mContext);
        helper.getWritableDatabase().execSQL(sql, args);
        helper.close();
    }

    /**
     * Returns the first column of the first row as a string, or null when there is no row. The
     * args are bound as strings.
     */
    private String query(String sql, String... args) {
        DatabaseHelper helper = new DatabaseHelper(mContext);
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            helper.close();
        }
    }
}
