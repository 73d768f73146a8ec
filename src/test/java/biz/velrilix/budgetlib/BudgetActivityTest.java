/*
 * Robolectric tests of the dashboard pager in BudgetActivity. It holds one summary page per budget
 * type that has an account, plus a transactions page. Transactions and accounts are saved straight
 * into the database, and the tests then poll the page adapters until the shown totals or pages
 * catch up, because reloading is asynchronous. One test stores a list view setting before the
 * launch to check that it reaches only the page it was keyed to. Another checks that connected
 * planned transactions stay out of the planned totals.
 */
package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.DashboardRobot.idle;
import static biz.velrilix.budgetlib.DashboardRobot.saveTransaction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewslist.ExpandablePagerView;
import bme.activity.viewsreportbase.TunableReportPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.reports.Summaries;
import bme.database.reports.Summary;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Budget;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.ConnectedTransaction;
import bme.database.sqlobjects.Contractor;
import bme.database.sqlobjects.Project;
import bme.database.sqlobjects.SMSTune;
import bme.database.sqlobjects.Unit;
import bme.database.virtualobjects.ListViews;
import bme.ui.calendar.DatesRangeViewPager;
import bme.utils.datetime.BZCalendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToDoubleFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BudgetActivityTest {
    /**
     * The id under which the pager adapter holds the transactions page, as the caption check in
     * the first test confirms.
     */
    private static final long TRANSACTIONS_PAGE = 2131755222L;

    /**
     * Returns, in ascending order, the ids of the budget types that have at least one account.
     * These are the types that get a summary page.
     */
    private static List<Long> budgetTypesWithAccounts(DatabaseHelper databaseHelper) {
        List<Long> result = new ArrayList<>();
        try (Cursor c = databaseHelper.getReadableDatabase().rawQuery("SELECT DISTINCT B.BudgetTypes_ID FROM Budgets B"
                + " JOIN Accounts A ON A.Budgets_ID = B.Budgets_ID ORDER BY 1", null)) {
            while (c.moveToNext()) {
                result.add(c.getLong(0));
            }
        }
        return result;
    }

    /** A value summed over the summary page's top rows, once it equals expected or after 10 s. */
    private static double total(TunableReportPagerView page, ToDoubleFunction<Summary> value, double expected)
            throws InterruptedException {
        // Starting at NaN makes the loop run at least once, since any comparison with NaN is
        // false. It then retries up to 100 times, 100 ms apart, until the sum is within 0.001 of
        // expected.
        double result = Double.NaN;
        for (int i = 0; i < 100 && !(Math.abs(result - expected) < 0.001); i++) {
            idle(100);
            // The sum restarts every round, so rows reloaded between rounds are not counted twice.
            result = 0;
            for (BZObject row : page.getIExpandableAdapter().getExpandableItems().getObjects()) {
                // Every top row of a summary page is a Summary; the function picks the field that
                // is added up.
                result += value.applyAsDouble((Summary) row);
            }
        }
        return result;
    }

    private static double outcome(TunableReportPagerView page, double expected) throws InterruptedException {
        return total(page, Summary::getOutcomeValue, expected);
    }

    /** Saves a budget "Shop" of the budget type typeId with an account "Till" in it. */
    private static BudgetType addAccountInBudgetType(DatabaseHelper db, long typeId) {
        // Loads the stored budget type typeId into the object that is returned, so callers can
        // read its name.
        BudgetType shop = new BudgetType();
        shop.selectID(db, typeId);
        Account card = new Account();
        // Account 1 only supplies the currency for the new budget and account.
        card.selectID(db, 1);
        Budget budget = new Budget("Shop", card.getCurrency(), shop);
        budget.save(db);
        SMSTune smsTune = new SMSTune();
        // The account's linked objects carry only ID 1, which is all that the account's save needs
        // from them here.
        smsTune.setID(1);
        Project project = new Project();
        project.setID(1);
        BudgetItem none = new BudgetItem();
        none.setID(1);
        Contractor contractor = new Contractor();
        contractor.setID(1);
        Unit unit = new Unit();
        unit.setID(1);
        new Account("Till", "", budget, card.getCurrency(), smsTune, project, none, contractor, unit).save(db);
        return shop;
    }

    /**
     * Follows the dashboard from launch through saved transactions, the planned filter, paging the
     * period, a new budget type's page and the toolbar menus.
     */
    @Test
    public void dashboardHasAPagePerBudgetTypeAndFollowsSavedData() throws Exception {
        BudgetActivity activity = (BudgetActivity) Launcher.start();
        DatabaseHelper db = new DatabaseHelper(activity);

        ViewsPageAdapter<ExportablePagerView> pages = activity.getPagerAdapter();
        List<Long> budgetTypes = budgetTypesWithAccounts(db);
        // One summary page per budget type with accounts, plus the transactions page.
        assertEquals(budgetTypes.size() + 1, pages.getCount());
        assertEquals(activity.getString(R.string.bz_transactions), pages.getViewById(TRANSACTIONS_PAGE).getCaption());
        // Summary pages are keyed by their budget type's id; this is the lowest id.
        TunableReportPagerView summary = (TunableReportPagerView) pages.getViewById(budgetTypes.get(0));
        assertNotNull(summary);
        assertEquals(0, outcome(summary, 0), 0.001);

        // the save broadcasts INTENT_REFRESH and the dashboard reloads its pages
        long food = DashboardRobot.budgetItems(db, "BudgetItems_IsOutcome")[0];
        // An actual expense of -123.45 today on account 1.
        long saved = saveTransaction(db, 1, food, -123.45, false, BZCalendar.getStartOfCurrentDay()).getID();
        assertEquals(-123.45, outcome(summary, -123.45), 0.001);
        ExpandablePagerView transactions = (ExpandablePagerView) pages.getViewById(TRANSACTIONS_PAGE);
        // Asks the page to build its content, which it must do before it can show transactions.
        transactions.getContentView();
        // Polls up to 10 s for the transactions list to fill.
        for (int i = 0; i < 100 && DashboardRobot.shownTransactions(transactions).isEmpty(); i++) {
            idle(100);
        }
        assertEquals(Collections.singleton(saved), DashboardRobot.shownTransactions(transactions));

        // the filter editor's "Planned" filter (planned = no) leaves the plan out
        saveTransaction(db, 1, food, -400, true, BZCalendar.getEndOfCurrentDay());
        assertEquals(-400, total(summary, Summary::getPlannedOutcomeValue, -400), 0.001);
        ((ViewGroup) summary.getFiltersSpinner()).getChildAt(0).performClick();
        idle(300);
        View filters = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Ticks the planned filter and then applies the editor.
        DashboardRobot.findText(filters, activity.getString(R.string.transaction_planned)).performClick();
        filters.findViewById(R.id.dialog_action).performClick();
        // With the filter applied, the planned total drops to 0 while the actual -123.45 is still
        // shown.
        assertEquals(0, total(summary, Summary::getPlannedOutcomeValue, 0), 0.001);
        assertEquals(-123.45, outcome(summary, -123.45), 0.001);

        // paging the period back shows last month, which has no expenses; the period is readable
        DatesRangeViewPager period = summary.getContentView().findViewById(R.id.datesRange);
        // An alpha of 0xFF means the period text is drawn fully opaque.
        assertEquals(0xFF, Color.alpha(((TextView) period.getCurrentSpinner()).getCurrentTextColor()));
        // Moves the pager one period back, where nothing was spent.
        period.setCurrentItem(period.getCurrentItem() - 1);
        assertEquals(0, outcome(summary, 0), 0.001);

        // a budget with an account in another budget type adds that type's page
        BudgetType shop = addAccountInBudgetType(db, 3);
        // Polls up to 10 s for the page keyed 3 to appear.
        for (int i = 0; i < 100 && pages.getViewById(3) == null; i++) {
            idle(100);
        }
        assertEquals(budgetTypes.size() + 2, pages.getCount());
        assertEquals(shop.getName(), pages.getViewById(3).getCaption());

        // the menus of the other jobs are reachable from here
        Toolbar toolbar = activity.findViewById(R.id.top_action_bar);
        for (int id : new int[] {R.string.menu_reports, R.string.menu_directories, R.string.menu_reports_server,
                R.string.menu_import_csv, R.string.menu_import_ofx, R.string.menu_sms_import,
                R.string.menu_text_files_import, R.string.menu_sms_tunes_import, R.string.menu_database_export,
                R.string.menu_database_import, R.string.menu_database_export_webdav,
                R.string.menu_database_import_webdav, R.string.menu_database_export_dropbox,
                R.string.menu_database_import_dropbox, R.string.menu_service_fix_transactions_errors,
                R.string.widget_settings}) {
            // The message names the missing menu entry when the assertion fails.
            assertTrue(activity.getString(id), toolbar.getMenu().findItem(id) != null);
        }
    }

    @Test
    public void aStoredListViewSettingFiltersOnlyThePageOfItsBudgetType() throws Exception {
        // Uses the application context because the setting must be stored before any activity is
        // launched.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        addAccountInBudgetType(db, 3);
        // the pages in the dashboard's order: budget types by name
        List<Long> types = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT BT.BudgetTypes_ID FROM BudgetTypes BT"
                + " JOIN Budgets B ON B.BudgetTypes_ID = BT.BudgetTypes_ID JOIN Accounts A ON A.Budgets_ID = B.Budgets_ID"
                + " GROUP BY BT.BudgetTypes_ID, BT.BudgetTypes_Name ORDER BY BT.BudgetTypes_Name", null)) {
            while (c.moveToNext()) {
                types.add(c.getLong(0));
            }
        }
        // The type that already had accounts and type 3, which gained one above.
        assertEquals(2, types.size());
        // a setting "planned only" kept for the first page, as a turn of the screen stores it
        BZFilters plannedOnly = new BZFilters();
        // A filter that keeps only transactions whose Transactions_Planned equals true, under the
        // key mPlanned.
        plannedOnly.addFilter("mPlanned", "", "Transactions_Planned", "T", true, BZConditions.EQUAL, true);
        ContentValues values = new ContentValues();
        values.put("ListViewSettings_Name", "Plans");
        // The list view id of Summaries with index 0, which identifies the summary pages.
        values.put("ListViews_ID", ListViews.getListViewId(Summaries.class, 0));
        values.put("Periods_ID", 3);
        values.put("ListViewSettings_Filters", plannedOnly.toString());
        values.put("ListViewSettings_Extras", "{}");
        values.put("ListViewSettings_Sortings", "[]");
        long setting = db.getWritableDatabase().insert("ListViewSettings", null, values);
        // The preference key is the Summaries class name, "_", and the budget type id, so the
        // stored setting belongs to the first page only. commit writes it synchronously before the
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences(BudgetActivity.class.getName(), Context.MODE_PRIVATE)
                .edit().putLong(Summaries.class.getName() + "_" + types.get(0), setting).commit();

        ViewsPageAdapter<ExportablePagerView> pages = ((BudgetActivity) Launcher.start()).getPagerAdapter();
        assertTrue(((TunableReportPagerView) pages.getViewById(types.get(0))).getFilters().isActive("mPlanned"));
        // the next page keeps the dashboard's own filters
        assertFalse(((TunableReportPagerView) pages.getViewById(types.get(1))).getFilters().isActive("mPlanned"));
    }

    @Test
    public void aConnectedPlannedPaymentIsLeftOutOfThePlanOnBothSides() throws Exception {
        BudgetActivity activity = (BudgetActivity) Launcher.start();
        DatabaseHelper db = new DatabaseHelper(activity);
        TunableReportPagerView summary = (TunableReportPagerView) activity.getPagerAdapter()
                .getViewById(budgetTypesWithAccounts(db).get(0));
        long food = DashboardRobot.budgetItems(db, "BudgetItems_IsOutcome")[0];
        long salary = DashboardRobot.budgetItems(db, "BudgetItems_IsIncome")[0];
        // a planned payment of 100 from account 1, connected to its counterpart in account 2
        long start = saveTransaction(db, 1, food, -100, true, BZCalendar.getEndOfCurrentDay()).getID();
        long end = saveTransaction(db, 2, salary, 100, true, BZCalendar.getEndOfCurrentDay()).getID();
        // Connects the two transactions as the start and end of one payment.
        new ConnectedTransaction(start, end).save(db);
        saveTransaction(db, 1, food, -400, true, BZCalendar.getEndOfCurrentDay());
        // The connected -100 is left out, so only the unconnected -400 remains. The connected +100
        // is left out of planned income too, which stays 0.
        assertEquals(-400, total(summary, Summary::getPlannedOutcomeValue, -400), 0.001);
        assertEquals(0, total(summary, Summary::getPlannedIncomeValue, 0), 0.001);
    }
}
