/*
 * Feeds bank messages to the SMS transaction parser along each route the app receives them, then
 * checks the transactions written. The broadcast, notification-listener and accessibility routes
 * only queue work for a JobIntentService. The scheduler shadow records each queued pair of service
 * and intent, so runQueuedWork can pass the intent to that service's onHandleWork on the test
 * thread. Other tests call the parser directly through parse, some using one parser for two
 * messages so that state left by the first would show in the second. setUp gives the Card account
 * the number 1234 and links it to a rule whose sources include sender 900 and the bank's package,
 * and the active profile listens for notifications from that package.
 */
package bme.service.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.app.NotificationCompat;

import biz.velrilix.budgetlib.R;
import biz.velrilix.service.TextMessageReceiver;

import bme.database.adapters.DatabaseHelper;
import bme.service.ServiceTestData;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

/**
 * Messages reach the parser as the system hands them over: an SMS broadcast with its PDUs, a text
 * message intent from another app, a posted notification, an accessibility notification event.
 * The work each queues for its job service is then run as the job scheduler would run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsTransactionParserTest.WorkQueueJobScheduler.class)
public class SmsTransactionParserTest {

    /** Keeps the work that JobIntentService queues, which Robolectric's scheduler drops. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkQueueJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it outlives a single test; setUp clears it so work queued in one test is
         * never run by the next. Each entry holds the job's ComponentName and the work's Intent.
         */
        static final BlockingQueue<Object[]> WORK = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Recorded before delegating, so the base shadow still handles the job as usual.
            WORK.add(new Object[] {job.getService(), work.getIntent()});
            return super.enqueue(job, work);
        }
    }

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The Card account (number 1234) gets a rule for the bank's SMS sender and app. */
    @Before
    public void setUp() {
        WorkQueueJobScheduler.WORK.clear();
        SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();
        ContentValues tune = new ContentValues();
        tune.put("SMSTunes_Name", "Bank");
        tune.put("SMSTunes_IncomeWords", "deposit");
        tune.put("SMSTunes_OutcomeWords", "purchase");
        // The fee test overwrites these two positions on this same row.
        tune.put("SMSTunes_ValuePosition", 1);
        tune.put("SMSTunes_BalancePosition", 0);
        // The sources list the SMS sender used by every test and the package whose notifications
        // are read.
        tune.put("SMSTunes_Sources", "900, com.example.bank");
        ContentValues account = new ContentValues();
        account.put("Accounts_Number", "1234");
        account.put("SMSTunes_ID", db.insert("SMSTunes", null, tune));
        // Card is an existing account; only its number and its rule are set here.
        db.update("Accounts", account, "Accounts_Name = ?", new String[] {"Card"});
        ContentValues profile = new ContentValues();
        profile.put("Profiles_PackagesForNotificationsReceiver", "com.example.bank");
        // The notification route in appNotificationsBecomeTransactions depends on this package
        // being listed for the active profile.
        db.update("Profiles", profile, "Profiles_Active = 1", null);
    }

    /** Runs the next queued job work in its service, as the scheduler does. */
    private void runQueuedWork(Class<?> service) throws Exception {
        Object[] work = null;
        // Up to 100 rounds: idles the main looper so receivers and services can enqueue their
        // work, then waits up to 50 ms for it.
        for (int i = 0; i < 100 && work == null; i++) {
            ShadowLooper.idleMainLooper();
            work = WorkQueueJobScheduler.WORK.poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no work was queued", work);
        // Checks that the work went to the expected service, so a message routed elsewhere fails
        // here.
        assertEquals(service.getName(), ((ComponentName) work[0]).getClassName());
        Object instance = Robolectric.buildService(service.asSubclass(android.app.Service.class)).create().get();
        // onHandleWork is protected in JobIntentService, so it is called by reflection on a
        // created service instance rather than through the scheduler.
        Method onHandleWork = service.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // Runs synchronously; an exception thrown by the service arrives wrapped in
        // InvocationTargetException.
        onHandleWork.invoke(instance, work[1]);
    }

    /** Parses one message as the job service does with its work. */
    private void parse(SmsTransactionParser parser, String body, long time) throws Exception {
        parser.setTimestampMillis(time);
        // Sender 900 is in the rule's sources, so the message is read with the Bank rule.
        parser.setFrom("900");
        parser.setBody(body);
        parser.saveTransactions();
    }

    /**
     * Joins each row's columns with "|" and ends the row with a newline; a null column is appended
     * as the text null.
     */
    private String rows(String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor cursor = new DatabaseHelper(mContext).getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    sb.append(i > 0 ? "|" : "").append(cursor.getString(i));
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * One line per transaction with account name and value, oldest first, compared as the cursor
     * returns them as text, for example Card|40 or Card|-12.5.
     */
    private String transactions() {
        StringBuilder sb = new StringBuilder();
        try (Cursor cursor = new DatabaseHelper(mContext).getReadableDatabase().rawQuery(
                "SELECT A.Accounts_Name, T.Transactions_Value FROM Transactions T"
                        + " JOIN Accounts A ON A.Accounts_ID = T.Accounts_ID ORDER BY T.Transactions_Time", null)) {
            while (cursor.moveToNext()) {
                sb.append(cursor.getString(0)).append('|').append(cursor.getString(1)).append('\n');
            }
        }
        return sb.toString();
    }

    /** An SMS-DELIVER PDU (3GPP 23.040) with a UCS-2 body, as the radio delivers it. */
    private static byte[] pdu(String from, String body, long time) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no service centre
        out.write(0x04); // SMS-DELIVER
        // The length counts address digits, not bytes.
        out.write(from.length());
        out.write(0x81);
        // Digits go two to a byte with the second digit in the high half; an odd count is padded
        // with F, so 900 becomes 900F and writes 0x09 then 0xF0.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        out.write(0x00); // protocol
        out.write(0x08); // UCS-2
        // The timestamp is written in UTC with a zero final field, each of the seven values as two
        // decimal digits swapped within the byte, so 24 becomes 0x42.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(time);
        int[] stamp = {utc.get(Calendar.YEAR) % 100, utc.get(Calendar.MONTH) + 1, utc.get(Calendar.DAY_OF_MONTH),
                utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND), 0};
        for (int value : stamp) {
            out.write((value % 10) << 4 | value / 10);
        }
        // UCS-2 uses two bytes per character, big-endian; the byte count is written as a single
        // byte, so a body must stay within 127 characters.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    @Test
    public void smsBroadcastBecomesATransaction() throws Exception {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu("900", "Card *1234: purchase 12.50 USD at Grocer", System.currentTimeMillis() - 60000L)})
                .putExtra("format", "3gpp");
        // The broadcast carries its PDUs and format as the radio would deliver them; the receiver
        // queues work rather than parsing at once.
        mContext.sendBroadcast(sms);
        runQueuedWork(SmsMessageReceiverJobIntentService.class);
        // The same message delivered again is known by its text and makes no second transaction.
        mContext.sendBroadcast(sms);
        // The duplicate still queues work, and running it must add nothing.
        runQueuedWork(SmsMessageReceiverJobIntentService.class);

        // One transaction only; purchase is an outcome word, so the value is negative.
        assertEquals("Card|-12.5\n", transactions());
    }

    @Test
    public void textMessageIntentBecomesATransaction() throws Exception {
        // The explicit component delivers the broadcast to this receiver without any action being
        // set.
        Intent message = new Intent().setComponent(new ComponentName(mContext, TextMessageReceiver.class))
                .putExtra("address", "900")
                .putExtra("message", "Card *1234: deposit 40.00 USD");
        mContext.sendBroadcast(message);

        runQueuedWork(SmsMessageReceiverJobIntentService.class);

        // Deposit is the rule's income word, so the value is positive.
        assertEquals("Card|40\n", transactions());
    }

    @Test
    public void appNotificationsBecomeTransactions() throws Exception {
        long now = System.currentTimeMillis();
        Notification posted = new NotificationCompat.Builder(mContext, "bank")
                .setContentTitle("Card *1234").setContentText("Purchase 7.30 USD at Bakery").setWhen(now - 120000L).build();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        // The package matches the one listed in the profile; posted two minutes ago, it sorts
        // before the accessibility message.
        listener.onNotificationPosted(new StatusBarNotification("com.example.bank", "com.example.bank", 1, null,
                Process.myUid(), 0, posted, Process.myUserHandle(), null, now - 120000L));
        runQueuedWork(NotificationReceiverJobIntentService.class);

        // The same text seen by the accessibility service instead.
        Notification seen = new NotificationCompat.Builder(mContext, "bank")
                .setContentTitle("Card *1234").setContentText("Deposit 15.00 USD").setWhen(now - 60000L).build();
        // The accessibility route carries the notification as the event's parcelable data, with
        // the package set on the event.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.example.bank");
        event.setParcelableData(seen);
        Robolectric.buildService(AccessibilityListener.class).create().get().onAccessibilityEvent(event);
        runQueuedWork(NotificationReceiverJobIntentService.class);

        // Purchase first, then deposit, ordered by message time.
        assertEquals("Card|-7.3\nCard|15\n", transactions());
    }

    /**
     * With the amount second and the balance expected, a fee beside it is booked as a commission:
     * one standing first in the message, and one in another currency at the rate the balance shows.
     */
    @Test
    public void feesBesideThePurchaseAreBookedAsCommissions() throws Exception {
        ContentValues tune = new ContentValues();
        tune.put("SMSTunes_ValuePosition", 2);
        tune.put("SMSTunes_BalancePosition", 3);
        // Messages with "balance" carry one.
        tune.put("SMSTunes_OnlyBalanceWords", "balance");
        new DatabaseHelper(mContext).getWritableDatabase().update("SMSTunes", tune, "SMSTunes_Name = ?", new String[] {"Bank"});
        long now = System.currentTimeMillis();
        Calendar opening = Calendar.getInstance();
        opening.setTimeInMillis(now - 3600000L);
        // An opening income of 1000 an hour earlier is the balance the two fee messages are
        // measured against.
        ServiceTestData.addTransaction(mContext, opening, 1000, false, "");

        // 1000 - 100 = 900, but the balance shows 899, so the fee of 1.00 USD is booked as a
        // separate -1 commission.
        parse(new SmsTransactionParser(mContext, true, true, true), "Card *1234: fee 1.00 USD, purchase 100.00 USD, balance 899.00 USD", now - 120000L);
        // 1 EUR took 1.09 USD off the balance.
        parse(new SmsTransactionParser(mContext, true, true, true), "Card *1234: balance 797.91 USD after purchase 100.00 USD, fee 1.00 EUR", now - 60000L);

        String fee = mContext.getString(R.string.sms_note_autocommission);
        // Columns are value, currency value and note; the opening's empty note leaves nothing
        // after the last bar, and only the fee rows carry the commission note.
        assertEquals("1000|1000|\n-100|-100|\n-1|-1|" + fee + "\n-100|-100|\n-1.09|-1|" + fee + "\n",
                rows("SELECT Transactions_Value, Transactions_CurrencyValue, Transactions_Note FROM Transactions"
                        + " ORDER BY Transactions_Time, Transactions_ID"));
    }

    /** One parser reads a list of messages: a place named in one message is not carried to the next. */
    @Test
    public void placeOfOneMessageIsNotCarriedToTheNext() throws Exception {
        ContentValues location = new ContentValues();
        location.put("Locations_Name", "Bakery");
        location.put("Locations_Code", "bakery");
        new DatabaseHelper(mContext).getWritableDatabase().insert("Locations", null, location);
        // Switched off so the second message cannot take its place from the previous transaction.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("settings_data_input_fill_location_from_previous_transaction", false).commit();
        long now = System.currentTimeMillis();

        SmsTransactionParser parser = new SmsTransactionParser(mContext, true, true, true);
        parse(parser, "Card *1234: purchase 7.30 USD at Bakery", now - 120000L);
        parse(parser, "Card *1234: purchase 5.00 USD at Grocer", now - 60000L);

        // Grocer is not a known location, so the second row joins to the location named None.
        assertEquals("-7.3|Bakery\n-5|None\n", rows("SELECT T.Transactions_Value, L.Locations_Name FROM Transactions T"
                + " JOIN Locations L ON L.Locations_ID = T.Locations_ID ORDER BY T.Transactions_Time"));
    }

    /**
     * With the currency omitted every number may be the amount, so the card number is taken out of
     * the text first; an entry of the account's numbers that reads as an amount is not.
     */
    @Test
    public void cardNumberIsNotReadAsTheAmount() throws Exception {
        SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();
        db.execSQL("UPDATE SMSTunes SET SMSTunes_CurrencyMayBeOmitted = 1");
        // The account's numbers include 8.25, which is also the amount in both messages.
        db.execSQL("UPDATE Accounts SET Accounts_Number = ? WHERE Accounts_Name = ?", new Object[] {"5678, 8.25", "Card"});
        long now = System.currentTimeMillis();

        // The card number comes before the amount in this message and after it in the next.
        parse(new SmsTransactionParser(mContext, true, true, true), "Card *5678: purchase 8.25 at Kiosk", now - 120000L);
        parse(new SmsTransactionParser(mContext, true, true, true), "Purchase 8.25 at Grocer, card *5678", now - 60000L);

        // Both messages give -8.25, so listing 8.25 among the account's numbers does not stop it
        // being read as the amount.
        assertEquals("Card|-8.25\nCard|-8.25\n", transactions());
    }

    /** One parser reads a transfer and then a purchase: the card is still found for the purchase. */
    @Test
    public void accountIsStillFoundAfterATransfer() throws Exception {
        // With transfer words set, the first message below is also read as a transfer.
        new DatabaseHelper(mContext).getWritableDatabase().execSQL("UPDATE SMSTunes SET SMSTunes_TransferWords = 'transfer'");
        long now = System.currentTimeMillis();

        SmsTransactionParser parser = new SmsTransactionParser(mContext, true, true, true);
        parse(parser, "Card *1234: purchase 20.00 USD, transfer to savings", now - 120000L);
        parse(parser, "Card *1234: purchase 5.00 USD at Grocer", now - 60000L);

        // Both transactions land on Card: the account is still matched for the purchase after the
        // transfer.
        assertEquals("Card|-20\nCard|-5\n", transactions());
    }
}
