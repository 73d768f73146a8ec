/*
 * Runs Transaction logic against a database created by DatabaseHelper and relies on its seeded
 * accounts. One test checks that getNearestTransaction picks the newer of two matching rows inside
 * a time window. Another checks that setDependendDefaultValues gives an income the account's
 * default income contractor. A third checks that AnalyticsParser.putNewContractorValues records a
 * BZSection for the connected account. insert writes transaction rows directly.
 */
package bme.database.sqlobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlflexible.BZSection;
import bme.database.virtualnewvalues.NewValues;
import bme.service.sms.AnalyticsParser;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The date is the first eight characters of the yyyyMMddHHmmss time, so "20240310113000" gives
     * "20240310". The value goes into both value columns. The address "BANK" is what the search
     * condition later matches.
     */
    private long insert(SQLiteDatabase db, long accountId, String time, double value) {
        ContentValues values = new ContentValues();
        values.put("Transactions_Date", time.substring(0, 8));
        values.put("Transactions_Time", time);
        values.put("Transactions_Value", value);
        values.put("Transactions_CurrencyValue", value);
        values.put("Transactions_Planned", 0);
        values.put("Accounts_ID", accountId);
        values.put("Transactions_ShortMessage", "");
        values.put("Transactions_ShortMessageAddress", "BANK");
        return db.insert("Transactions", null, values);
    }

    @Test
    public void nearestTransactionIsTheNewestMatchInTheWindow() throws Exception {
        DatabaseHelper helper = new DatabaseHelper(mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The seeded database already holds accounts, and the first one is used.
        Cursor cursor = db.rawQuery("SELECT Accounts_ID FROM Accounts LIMIT 1", null);
        cursor.moveToFirst();
        long accountId = cursor.getLong(0);
        cursor.close();

        // Two rows on the same day, at 10:00 and 11:30, with equal values. Only their times tell
        // them apart.
        insert(db, accountId, "20240310100000", -100);
        long newer = insert(db, accountId, "20240310113000", -100);

        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // Both times are parsed in the same default time zone, so the 09:00 to 15:00 window
        // contains both rows.
        long from = f.parse("20240310090000").getTime();
        long to = f.parse("20240310150000").getTime();
        long found = new Transaction(false).getNearestTransaction(helper, from, to,
                "T.Transactions_ShortMessageAddress = 'BANK'", 100);
        // The newer row, at 11:30, must win over the 10:00 one.
        assertEquals(newer, found);
    }

    @Test
    public void chosenAccountGivesAnIncomeItsIncomeContractor() {
        DatabaseHelper helper = new DatabaseHelper(mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT Accounts_ID FROM Accounts LIMIT 1", null);
        cursor.moveToFirst();
        long accountId = cursor.getLong(0);
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("Contractors_Name", "Employer");
        values.put("Contractors_Code", "");
        long employer = db.insert("Contractors", null, values);
        values.put("Contractors_Name", "Shop");
        // Reuses values, so the code stays "" and only the name changes.
        long shop = db.insert("Contractors", null, values);
        // The account now has two different defaults, so the result shows which one was applied.
        db.execSQL("UPDATE Accounts SET DefaultIncomeContractors_ID = ?, DefaultContractors_ID = ? WHERE Accounts_ID = ?",
                new Object[] {employer, shop, accountId});

        Transaction transaction = new Transaction();
        // A positive value, 250, makes this an income, so the employer is expected rather than the
        // shop.
        transaction.setValue(250);
        transaction.getAccount().setID(accountId);
        // "mAccount" names the field that changed, which triggers filling its dependent defaults.
        transaction.setDependendDefaultValues(helper, "mAccount");
        assertEquals(employer, transaction.getContractor().getID());
    }

    @Test
    public void transferContractorValuesShowTheConnectedAccountSection() {
        DatabaseHelper helper = new DatabaseHelper(mContext);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Contractors_Name", "Bank");
        values.put("Contractors_Code", "");
        Contractor bank = new Contractor();
        bank.setID(db.insert("Contractors", null, values));

        Transaction transaction = new Transaction();
        transaction.getAccount().setID(1);
        Transaction connected = new Transaction();
        // The connected account's ID equals the ID of the row added for the first account.
        connected.getAccount().setID(2);
        AnalyticsParser parser = new AnalyticsParser(helper);
        NewValues newValues = new NewValues();
        // Both calls write into the same NewValues, first for account 1 and then for account 2.
        parser.putNewContractorValues(newValues, helper, transaction, bank);
        parser.putNewContractorValues(newValues, helper, connected, bank);
        // A section with ID 2 must be present, the one for the connected transaction's account.
        assertNotNull(newValues.getObjectByID(2, BZSection.class));
    }
}
