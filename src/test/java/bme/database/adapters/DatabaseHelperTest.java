/*
 * Checks that opening a DatabaseHelper on an empty database runs the whole creation path. The
 * schema version must end at 286, each of the 22 listed tables must exist, and the seed rows must
 * be written. count reads a single number from a query. initialItems works out, from string-array
 * resources, how many initial budget items should be stored. The second test sets a saved
 * field-order preference before the first open and checks that opening rewrites it. Each test
 * opens its own writable database and closes it at the end.
 */
package bme.database.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biz.velrilix.budgetlib.R;

import bme.ui.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Returns the first column of the first row as a long, so the query must yield at least one
     * row, such as COUNT(*). Try-with-resources closes the cursor even when the read throws.
     */
    private static long count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** Entries of an initial_category array whose name resource exists, as saveInitialBudgetItems keeps them. */
    private int initialItems(int arrayId) {
        Resources resources = mContext.getResources();
        int result = 0;
        for (String item : resources.getStringArray(arrayId)) {
            // The third ';'-separated field of an entry is looked up as a string resource name.
            // getIdentifier returns 0 when no resource has that name, so only entries with a real
            // name resource are counted.
            if (resources.getIdentifier(item.split(";")[2], "string", mContext.getPackageName()) > 0) result++;
        }
        return result;
    }

    @Test
    public void freshDatabaseIsCreatedWholeWithItsSeedRows() {
        // On this first call the database is created, so every creation and seeding step has
        // already run when the assertions start.
        SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();

        assertEquals(286, db.getVersion());
        for (String table : new String[] {"Currencies", "Budgets", "BudgetItems", "Accounts", "Contractors",
                "Projects", "PermanentTypes", "PermanentTransactions", "Transactions", "SMSTunes", "Events",
                "BudgetTypes", "Profiles", "ExchangeRatesSources", "Units", "TransactionDetails", "Nodes",
                "Envelopes", "ListViewSettings", "ConnectedTransactions", "Reminders", "Locations"}) {
            // sqlite_master holds one row per schema object. A count of exactly 1 for a name of
            // type 'table' proves that table exists. The table name is passed as the failure
            // message.
            assertEquals(table, 1, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", table));
        }

        // Step 65 saves the three budget types in this order and gives each its initial items.
        String[] types = {mContext.getString(R.string.init_budget_type_universal),
                mContext.getString(R.string.init_budget_type_family),
                mContext.getString(R.string.init_budget_type_small_business)};
        // Pairs index for index with types. The type at index i is expected to have BudgetTypes_ID
        // i + 1, so universal is 1, family is 2 and small business is 3.
        int[] arrays = {R.array.initial_category_not_specified, R.array.initial_category_personal,
                R.array.initial_category_small_business};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], 1, count(db, "SELECT COUNT(*) FROM BudgetTypes WHERE BudgetTypes_ID = ? AND BudgetTypes_Name = ?",
                    String.valueOf(i + 1), types[i]));
            // The universal type also holds the "none" item that fillDatabase saved before step 65.
            assertEquals(types[i], initialItems(arrays[i]) + (i == 0 ? 1 : 0),
                    count(db, "SELECT COUNT(*) FROM BudgetItems WHERE BudgetTypes_ID = ?", String.valueOf(i + 1)));
        }

        assertTrue(count(db, "SELECT COUNT(*) FROM Currencies") > 0);
        // The join counts only budgets whose Currencies_ID matches a currency row. A result of 1
        // means one budget exists and its currency was seeded with it.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Budgets B JOIN Currencies C ON C.Currencies_ID = B.Currencies_ID"));
        assertEquals(2, count(db, "SELECT COUNT(*) FROM Accounts"));
        // Fixed seed counts: two accounts, seven permanent types and exactly one active profile.
        assertEquals(7, count(db, "SELECT COUNT(*) FROM PermanentTypes"));
        assertEquals(1, count(db, "SELECT COUNT(*) FROM Profiles WHERE Profiles_Active = 1"));
        assertTrue(count(db, "SELECT COUNT(*) FROM ExchangeRatesSources") > 0);
        assertTrue(count(db, "SELECT COUNT(*) FROM Units") > 0);
        db.close();
    }

    @Test
    public void savedTransactionFieldsWithoutUnitStillGetTheLocation() {
        // a field order the user saved before transactions had a unit
        AppPreferences.setStringValue(mContext, "settings_object_fields_Transaction",
                "[{\"mKey\":\"mAccount\",\"mVisible\":true},{\"mKey\":\"mNote\",\"mVisible\":false}]");
        // The preference is already set when the database is first opened, so the open step finds
        // the old two-field list and changes it.
        SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();

        assertEquals(286, db.getVersion());
        String saved = AppPreferences.getStringValue(mContext, "settings_object_fields_Transaction", "");
        // The location entry, visible, must come last, after the user's two saved entries. The
        // saved text is the failure message so a mismatch shows what was written.
        assertTrue(saved, saved.endsWith("{\"mKey\":\"mLocation\",\"mVisible\":true}]"));
        db.close();
    }
}
