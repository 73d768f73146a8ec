/*
 * Checks that saving a recurring transaction writes one planned transaction per month into the
 * database, and that an edit re-plans those rows with the new amount. It then opens the
 * recurring-transactions list from the directories popup and checks which recurring transactions
 * it shows under each filter. planned() reads the generated rows back with SQL as "date value
 * detailsSum" strings. The two shown() overloads work as a pair: one walks the adapter's
 * expandable tree collecting header ids, and the other polls that walk until the list has loaded
 * the expected count.
 */
package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.DashboardRobot.idle;
import static biz.velrilix.budgetlib.DashboardRobot.openFromPopup;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import bme.activity.viewslist.ExpandablePagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Location;
import bme.database.sqlobjects.PermanentTransaction;
import bme.database.sqlobjects.PermanentType;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.Unit;
import bme.database.transactionpermanentreports.PermanentTransactionHeader;
import bme.utils.datetime.BZCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermanentTransactionsActivityTest {
    /**
     * Row id passed to PermanentType.selectID. The expected rows below assume it plans one date a
     * month.
     */
    private static final long MONTHLY = 4;

    /** "date value details" of each planned transaction made from the recurring one. */
    private static List<String> planned(DatabaseHelper databaseHelper, long permanentId) {
        List<String> result = new ArrayList<>();
        // Joining details and grouping by transaction makes the SUM the total of one transaction's
        // details. ORDER BY 1 sorts by the date column, so the list lines up with the
        // chronologically built expectation. try-with-resources closes the cursor.
        try (Cursor c = databaseHelper.getReadableDatabase().rawQuery("SELECT T.Transactions_Date, T.Transactions_Value,"
                + " SUM(TD.TransactionDetails_CurrencyValue) FROM Transactions T"
                + " JOIN TransactionDetails TD ON TD.Transactions_ID = T.Transactions_ID"
                + " WHERE T.PermanentTransactions_ID = ? AND T.Transactions_Planned = 1"
                + " GROUP BY T.Transactions_ID ORDER BY 1", new String[] {String.valueOf(permanentId)})) {
            while (c.moveToNext()) {
                // Doubles print with a decimal point, so an amount of -75 reads "-75.0" on both
                // sides of the comparison.
                result.add(c.getString(0) + " " + c.getDouble(1) + " " + c.getDouble(2));
            }
        }
        return result;
    }

    /**
     * Pre-order walk. Header ids are appended to result, expandable items with non-null children
     * are descended into, and anything else is skipped. Returns the same list it was given, so a
     * caller can pass a fresh list inline.
     */
    private static List<Long> shown(List<BZObject> objects, List<Long> result) {
        for (BZObject object : objects) {
            if (object instanceof PermanentTransactionHeader) {
                result.add(object.getID());
            } else if (object instanceof BZExpandableItem && ((BZExpandableItem) object).getChildren() != null) {
                shown(((BZObjects) ((BZExpandableItem) object).getChildren()).getObjects(), result);
            }
        }
        return result;
    }

    @Test
    public void recurringTransactionPlansEachMonthAndIsListed() throws Exception {
        BudgetActivity dashboard = (BudgetActivity) Launcher.start();
        DatabaseHelper db = new DatabaseHelper(dashboard);
        Account account = new Account();
        account.selectID(db, 1);
        BudgetItem food = new BudgetItem();
        food.selectID(db, DashboardRobot.budgetItems(db, "BudgetItems_IsOutcome")[0]);
        PermanentType monthly = new PermanentType();
        monthly.selectID(db, MONTHLY);
        // The start is the beginning of tomorrow and the end is two months later. Months M, M+1
        // and M+2 therefore give three planned dates on the start's day of month.
        Calendar start = BZCalendar.getStartOfCurrentDay();
        start.add(Calendar.DATE, 1);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 2);

        PermanentTransaction rent = new PermanentTransaction(start, end, account, food, new Project(), new Contractor(),
                new Unit(), new Location(), -75, true, "rent", monthly);
        rent.save(db);

        List<String> expected = new ArrayList<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar date = (Calendar) start.clone();
        // The month is added after each row is formatted, so i = 0, 1, 2 yields the start date,
        // then +1 month, then +2 months.
        for (int i = 0; i < 3; i++, date.add(Calendar.MONTH, 1)) {
            expected.add(day.format(date.getTime()) + " -75.0 -75.0");
        }
        assertEquals(expected, planned(db, rent.getID()));

        // an edit, saved as the editor saves, plans the coming months again with the new amount
        PermanentTransaction edited = new PermanentTransaction();
        edited.selectID(db, rent.getID());
        edited.setCurrencyValue(-90);
        // Both the currency amount and the plain value are marked as changed. The expectation
        // below then rewrites both figures of each row to -90.0.
        edited.addModifiedField("mCurrencyValue");
        edited.addModifiedField("mValue");
        edited.save(db, true);
        expected.replaceAll(row -> row.replace("-75.0", "-90.0"));
        assertEquals(expected, planned(db, rent.getID()));

        PermanentTransactionsActivity list = (PermanentTransactionsActivity) openFromPopup(dashboard,
                R.string.menu_directories, R.string.bz_permanent_transactions);
        ExpandablePagerView page = (ExpandablePagerView) list.getCurrentView();
        // Under the default planned filter, exactly the one saved recurring transaction must
        // appear.
        assertEquals(Collections.singletonList(rent.getID()), shown(page, 1));
        // the list opens on planned ones; the "actual" switch shows the other kind
        page.getContentView().findViewById(R.id.radio_set_actual_filter).performClick();
        assertEquals(Collections.emptyList(), shown(page, 0));
    }

    /** Recurring transactions the page lists, once there are expectedCount of them or after 10 s. */
    private static List<Long> shown(ExpandablePagerView page, int expectedCount) throws InterruptedException {
        List<Long> ids = null;
        // Waits up to 100 rounds of 100 ms, about 10 s, idling before each read so the first look
        // already gives the list a chance to load. If the count never matches, the last list is
        // returned, so the assertion shows what was actually listed.
        for (int i = 0; i < 100 && (ids == null || ids.size() != expectedCount); i++) {
            idle(100);
            ids = shown(page.getAdapter().getExpandableItems().getObjects(), new ArrayList<>());
        }
        return ids;
    }
}
