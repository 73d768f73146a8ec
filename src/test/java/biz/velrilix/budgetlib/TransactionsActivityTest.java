/*
 * Opens the transactions list in three ways: from the dashboard summary's Transactions button,
 * from a row of the turnovers report, and from the fix-errors service menu. Each test saves
 * transactions straight into the database and checks which ones the list shows. waitFor() polls
 * the page until the shown transaction ids equal the expected set. detailsSum() totals a
 * transaction's details with SQL, so the repair can be checked in the database itself.
 */
package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.DashboardRobot.budgetItems;
import static biz.velrilix.budgetlib.DashboardRobot.idle;
import static biz.velrilix.budgetlib.DashboardRobot.openFromPopup;
import static biz.velrilix.budgetlib.DashboardRobot.saveTransaction;
import static biz.velrilix.budgetlib.DashboardRobot.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import bme.activity.viewslist.ExpandablePagerView;
import bme.activity.viewsreportbase.ReportPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.utils.datetime.BZCalendar;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TransactionsActivityTest {
    private static Set<Long> waitFor(ExpandablePagerView page, Set<Long> expected) throws InterruptedException {
        // Polls up to 100 rounds of 100 ms. The final set is returned whether or not it matched,
        // so a failing assertEquals reports the ids actually shown.
        for (int i = 0; i < 100 && !DashboardRobot.shownTransactions(page).equals(expected); i++) {
            idle(100);
        }
        return DashboardRobot.shownTransactions(page);
    }

    private static double detailsSum(DatabaseHelper databaseHelper, long transactionId) {
        try (Cursor c = databaseHelper.getReadableDatabase().rawQuery("SELECT SUM(TransactionDetails_CurrencyValue)"
                + " FROM TransactionDetails WHERE Transactions_ID = ?", new String[] {String.valueOf(transactionId)})) {
            // An aggregate without GROUP BY yields exactly one row, so moveToFirst always has a
            // row to land on.
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    @Test
    public void listOpenedFromTheEmptyDashboardShowsThisMonthsSavedTransactions() throws Exception {
        BudgetActivity dashboard = (BudgetActivity) Launcher.start();
        long food = budgetItems(new DatabaseHelper(dashboard), "BudgetItems_IsOutcome")[0];
        // The pager view with id 2 is the report view holding the Transactions button.
        ReportPagerView summary = (ReportPagerView) dashboard.getPagerAdapter().getViewById(2);
        summary.getContentView().findViewById(R.id.buttonTransactions).performClick();
        TransactionsActivity list = startNext(dashboard);
        ExpandablePagerView page = (ExpandablePagerView) list.getCurrentView();
        assertEquals(dashboard.getString(R.string.bz_transactions), page.getCaption());

        DatabaseHelper db = new DatabaseHelper(dashboard);
        // Both transactions are saved after the list is already open. The one dated the start of
        // the previous month falls outside this month, so only the -42 one is expected.
        long thisMonth = saveTransaction(db, 1, food, -42, false, BZCalendar.getStartOfCurrentDay()).getID();
        saveTransaction(db, 1, food, -7, false, BZCalendar.getStartOfPreviousMonth());

        // each save broadcasts the refresh the list listens to
        assertEquals(new TreeSet<>(Arrays.asList(thisMonth)), waitFor(page, new TreeSet<>(Arrays.asList(thisMonth))));
        // the transaction row under its currency shows the amount bound from the row's query
        Launcher.screenshot(list, "transactions");
        // The row starts collapsed. Expanding it reveals the item value checked below. The
        // screenshots are taken before and after expanding.
        list.getWindow().getDecorView().findViewById(R.id.item_button_expand_collapse).performClick();
        idle(300);
        Launcher.screenshot(list, "transactions");
        TextView value = list.getWindow().getDecorView().findViewById(R.id.item_value);
        assertTrue(value.getText().toString(), value.getText().toString().contains("42"));
    }

    @Test
    public void listOpenedFromAReportRowShowsThatRowsTransactions() throws Exception {
        BudgetActivity dashboard = (BudgetActivity) Launcher.start();
        DatabaseHelper db = new DatabaseHelper(dashboard);
        long foodItem = budgetItems(db, "BudgetItems_IsOutcome")[0];
        // Only the first is expected in the list. The -50 one is in the previous month, the -400
        // one is the only call passing true, and the 1000 one is on an income item.
        long food = saveTransaction(db, 1, foodItem, -300, false, BZCalendar.getStartOfCurrentDay()).getID();
        saveTransaction(db, 1, foodItem, -50, false, BZCalendar.getStartOfPreviousMonth());
        saveTransaction(db, 1, foodItem, -400, true, BZCalendar.getEndOfCurrentDay());
        saveTransaction(db, 1, budgetItems(db, "BudgetItems_IsIncome")[0], 1000, false, BZCalendar.getStartOfCurrentDay());

        // Turnovers: the budget row opens, its Food row lists this month's actual Food transactions
        Activity report = openFromPopup(dashboard, R.string.menu_reports, R.string.menu_charts_turnovers);
        View content = ((ReportPagerView) ((ExpandableReportActivity) report).getCurrentView()).getContentView();
        Budget budget = new Budget();
        budget.selectID(db, 1);
        clickRow(content, budget.getName());
        idle(300);
        View list = content.findViewById(android.R.id.list);
        // Measuring and laying out the list at 1080x1800 makes the rows that appear after
        // expanding the budget exist as views, so the Food row can be found by its name.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        BudgetItem item = new BudgetItem();
        item.selectID(db, foodItem);
        clickRow(content, item.getName());
        TransactionsActivity transactions = startNext(report);
        Set<Long> onlyFood = new TreeSet<>(Arrays.asList(food));
        assertEquals(onlyFood, waitFor((ExpandablePagerView) transactions.getCurrentView(), onlyFood));
    }

    private static void clickRow(View content, String text) {
        View row = DashboardRobot.findText(content, text);
        // The matched text view may not itself take clicks. Climbing the parents reaches the
        // enclosing row that does.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    @Test
    public void fixTransactionErrorsListsOnlyMismatchedDetailsAndRepairsThem() throws Exception {
        BudgetActivity dashboard = (BudgetActivity) Launcher.start();
        DatabaseHelper db = new DatabaseHelper(dashboard);
        long food = budgetItems(db, "BudgetItems_IsOutcome")[0];
        saveTransaction(db, 1, food, -300, false, BZCalendar.getStartOfCurrentDay());
        long broken = saveTransaction(db, 2, food, -200, false, BZCalendar.getStartOfCurrentDay()).getID();
        // Setting the details to -150 while the transaction keeps its -200 amount creates the one
        // mismatch the fix list must find. The -300 transaction on account 1 stays consistent and
        // must not be listed.
        db.getWritableDatabase().execSQL("UPDATE TransactionDetails SET TransactionDetails_CurrencyValue = -150"
                + " WHERE Transactions_ID = ?", new Object[] {broken});

        Toolbar toolbar = dashboard.findViewById(R.id.top_action_bar);
        // The menu item is looked up with the string resource used as its item id.
        MenuItem fix = toolbar.getMenu().findItem(R.string.menu_service_fix_transactions_errors);
        dashboard.onOptionsItemSelected(fix);
        TransactionsActivity list = startNext(dashboard);
        ExpandablePagerView page = (ExpandablePagerView) list.getCurrentView();
        Set<Long> onlyBroken = new TreeSet<>(Arrays.asList(broken));
        assertEquals(onlyBroken, waitFor(page, onlyBroken));

        // the repair button asks first, then sets the details to the transaction's amount
        page.getContentView().findViewById(R.id.floating_action_button).performClick();
        idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        // After confirming, the details total equals the transaction's -200. The list then
        // empties, because no mismatched transaction remains.
        assertEquals(-200, detailsSum(db, broken), 0.001);
        assertEquals(new TreeSet<Long>(), waitFor(page, new TreeSet<Long>()));
    }
}
