/*
 * Drives ImportSMSActivity with two message sources, the SMS inbox and text files, chosen by the
 * className extra. SmsProvider, registered under the "sms" authority, keeps an inbox table in an
 * in-memory database, and sms inserts into it through the content resolver. cardWithRule gives the
 * seeded Card account a number and a parsing rule, so the screen can tie messages to it and read
 * amounts. importFor opens the screen, picks Card in the account popup, moves to the preview and
 * imports. rows then reads back the account name, the signed value and the original message text.
 * find and click come from ImportFilesActivityTest.
 */
package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.ImportFilesActivityTest.click;
import static biz.velrilix.budgetlib.ImportFilesActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.PopupWindow;

import bme.database.adapters.DatabaseHelper;
import bme.database.contentobjects.ShortMessages;
import bme.database.virtualobjects.TextFiles;
import bme.utils.io.BZFiles;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Messages of an account are imported as a user does it: the screen opened as BudgetActivity opens
 * it, the account picked, Next, then Import on the checked messages; the account's rule reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportSMSActivityTest {
    /**
     * The provider, the content resolver and the program's database are all reached through this
     * context.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Stands in for the system SMS provider: the inbox columns the program reads. */
    public static class SmsProvider extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) makes an in-memory database that lives only as long as this
         * provider object; each registration instantiates a new provider with an empty inbox.
         */
        final SQLiteDatabase mDatabase = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Runs in onCreate, which Robolectric calls when the provider is registered, so the
            // table exists before the first insert.
            mDatabase.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return mDatabase.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(mDatabase.insert(uri.getLastPathSegment(), null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Update and delete change nothing and report zero affected rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Same pumping as ImportFilesActivityTest.idle: at least one pass, then repeated passes 20 ms
     * apart until millis have elapsed.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * address is the sender that is matched against the account number; date is in epoch
     * milliseconds.
     */
    private void sms(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        mContext.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    /**
     * One line per row with columns joined by "|"; a SQL NULL prints as "null".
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

    /** The Card account gets number 900 and a rule: "deposit" is income, "purchase" outcome, amount first. */
    private void cardWithRule() {
        // Writes straight to the program's tables, bypassing the editors, so the rule is in place
        // before the screen opens.
        SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();
        ContentValues tune = new ContentValues();
        tune.put("SMSTunes_Name", "Bank");
        tune.put("SMSTunes_IncomeWords", "deposit");
        tune.put("SMSTunes_OutcomeWords", "purchase");
        tune.put("SMSTunes_ValuePosition", 1);
        tune.put("SMSTunes_BalancePosition", 0);
        tune.put("SMSTunes_CurrencyMayBeOmitted", 1);
        ContentValues account = new ContentValues();
        account.put("Accounts_Number", "900");
        // insert returns the new rule's row id, which links the rule to the account. The update
        // needs the seeded account named Card; without it no row changes.
        account.put("SMSTunes_ID", db.insert("SMSTunes", null, tune));
        db.update("Accounts", account, "Accounts_Name = ?", new String[] {"Card"});
    }

    /** Opens the screen as BudgetActivity does, picks Card, goes on and imports the checked rows. */
    private void importFor(Class<?> source, int titleId) throws Exception {
        // className selects the message source class, and activityTitleId is the title resource
        // passed with it.
        Intent intent = new Intent(mContext, ImportSMSActivity.class)
                .putExtra("className", source.getName())
                .putExtra("activityTitleId", titleId);
        ImportSMSActivity activity = Robolectric.buildActivity(ImportSMSActivity.class, intent).setup().get();
        idle(200);
        activity.findViewById(R.id.spinnerAccount).performClick();
        idle(300);
        // The account spinner opens a PopupWindow rather than a dialog, so its rows are read from
        // the latest popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(find(popup.getContentView(), "Card"));
        idle(300);
        activity.findViewById(R.id.bn_next_step).performClick();
        idle(500);
        click(find(activity.getWindow().getDecorView(), activity.getString(R.string.menu_import)));
        idle(2000);
    }

    /**
     * Transactions_Value carries the sign: outcome rows are negative.
     */
    private static final String TRANSACTIONS = "SELECT A.Accounts_Name, T.Transactions_Value, T.Transactions_ShortMessage"
            + " FROM Transactions T JOIN Accounts A ON A.Accounts_ID = T.Accounts_ID ORDER BY T.Transactions_Time";

    @Test
    public void smsMessagesOfTheAccountAreImported() throws Exception {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        cardWithRule();
        long now = System.currentTimeMillis();
        // An hour, half an hour and ten minutes ago, so the time ordering in TRANSACTIONS returns
        // them in this order. "Purchase" matches the outcome word "purchase" and becomes -12.5;
        // "Deposit" matches the income word and becomes 100.
        sms("900", "Purchase 12.50 at Grocer", now - 3600000L);
        sms("900", "Deposit 100.00", now - 1800000L);
        // Sender 777 is not the account's number 900, so this message is left out.
        sms("777", "Purchase 5.00", now - 600000L);

        importFor(ShortMessages.class, R.string.menu_sms_import);

        // The message of another sender is not the account's.
        assertEquals("Card|-12.5|Purchase 12.50 at Grocer\nCard|100|Deposit 100.00\n", rows(TRANSACTIONS));
    }

    @Test
    public void textFilesOfTheAccountAreImported() throws Exception {
        // Only storage is needed here; the text-file source does not use the SMS provider.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cardWithRule();
        // Receipts of an account lie in a folder named by its number.
        File folder = new File(BZFiles.getExternalStorageDirectory(mContext), "BlitzBudget/Receipts/900");
        folder.mkdirs();
        Files.write(new File(folder, "receipt.txt").toPath(), "Purchase 7.30 at Bakery".getBytes(StandardCharsets.UTF_8));

        // The stored message keeps its trailing line break, so rows prints it and then its own row
        // break, giving the two breaks expected.
        importFor(TextFiles.class, R.string.menu_text_files_import);

        // The file is read line by line, each line ending in a line break.
        assertEquals("Card|-7.3|Purchase 7.30 at Bakery\n\n", rows(TRANSACTIONS));
    }

    @Test
    public void smsMessagesOfAnAccountWithSemicolonSeparatedNumbersAreImported() throws Exception {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        cardWithRule();
        SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();
        // Two numbers joined by ";" replace 900, and a message from the second number, 901, must
        // still be matched to Card.
        db.execSQL("UPDATE Accounts SET Accounts_Number = ? WHERE Accounts_Name = ?", new Object[] {"900;901", "Card"});
        long now = System.currentTimeMillis();
        sms("901", "Purchase 12.50 at Grocer", now - 3600000L);
        sms("777", "Purchase 5.00", now - 600000L);

        importFor(ShortMessages.class, R.string.menu_sms_import);

        // Only the 901 message is imported; the 777 message matches neither number.
        assertEquals("Card|-12.5|Purchase 12.50 at Grocer\n", rows(TRANSACTIONS));
    }
}
