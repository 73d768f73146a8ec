/*
 * Opens each report that the dashboard's Reports popup offers and checks its rows against a small
 * data set computed by hand. Transactions are saved through DashboardRobot. The helper open waits
 * for a report's top rows to load, and totals sums the four columns of the totals rows. The second
 * test stores two list view settings straight in the database, then checks that the popup lists
 * them by name and that each opens its stored report or chart.
 */
package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.DashboardRobot.budgetItems;
import static biz.velrilix.budgetlib.DashboardRobot.openFromPopup;
import static biz.velrilix.budgetlib.DashboardRobot.saveTransaction;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import bme.activity.viewschart.PieChartView;
import bme.activity.viewsreportbase.TunableReportPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.basereports.TotalsReportItem;
import bme.database.reports.PlanFactTurnover;
import bme.database.reports.Turnover;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.BudgetItem;
import bme.database.sqlobjects.BudgetType;
import bme.ui.menu.MenuReports;
import bme.utils.datetime.BZCalendar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpandableReportActivityTest {

    /**
     * Creates a summary budget item in the family budget type (id 2), with its income and outcome
     * flags set as given, and returns its new id. The debts and plan implementation reports are
     * built from such items.
     */
    private static long summaryItem(DatabaseHelper databaseHelper, String name, boolean income, boolean outcome) {
        BudgetType family = new BudgetType();
        family.selectID(databaseHelper, 2);
        BudgetItem item = new BudgetItem(name, null, family, false, income, outcome);
        item.setIsSummary(true);
        item.save(databaseHelper);
        return item.getID();
    }

    /** The top rows of the report the dashboard's Reports popup opens for titleId, once loaded. */
    private static List<BZObject> open(BudgetActivity dashboard, int titleId) throws Exception {
        // The title check confirms that the popup entry started the intended report.
        ExpandableReportActivity report = (ExpandableReportActivity) openFromPopup(dashboard, R.string.menu_reports, titleId);
        assertEquals(dashboard.getString(titleId), report.getTitle().toString());
        BZExpandableItems items = ((TunableReportPagerView) report.getCurrentView()).getIExpandableAdapter()
                .getExpandableItems();
        // Report rows load asynchronously, so this polls up to 100 times, about ten seconds. It
        // returns an empty list if nothing arrives.
        for (int i = 0; i < 100 && items.getObjects().isEmpty(); i++) {
            DashboardRobot.idle(100);
        }
        return items.getObjects();
    }

    private static double[] totals(List<BZObject> rows) {
        double[] result = new double[4];
        for (BZObject row : rows) {
            // Every top row must be a TotalsReportItem. The sums are start, income, outcome and
            // final, in that order.
            TotalsReportItem<?> item = (TotalsReportItem<?>) row;
            result[0] += item.getStartValue();
            result[1] += item.getIncomeValue();
            result[2] += item.getOutcomeValue();
            result[3] += item.getFinalValue();
        }
        return result;
    }

    @Test
    public void everyReportOfTheMenuTotalsASmallDataSet() throws Exception {
        BudgetActivity dashboard = (BudgetActivity) Launcher.start();
        DatabaseHelper db = new DatabaseHelper(dashboard);
        long salary = budgetItems(db, "BudgetItems_IsIncome")[0];
        long food = budgetItems(db, "BudgetItems_IsOutcome")[0];
        long loan = summaryItem(db, "Loan", true, true);
        long savings = summaryItem(db, "Savings", false, true);

        // accounts 1 and 2 are the seeded ones of the family budget; all of this month is today
        saveTransaction(db, 1, food, -50, false, BZCalendar.getStartOfPreviousMonth());
        saveTransaction(db, 1, loan, 500, false, BZCalendar.getStartOfPreviousMonth());
        saveTransaction(db, 1, salary, 1000, false, BZCalendar.getStartOfCurrentDay());
        saveTransaction(db, 1, food, -300, false, BZCalendar.getStartOfCurrentDay());
        saveTransaction(db, 2, food, -200, false, BZCalendar.getStartOfCurrentDay());
        saveTransaction(db, 1, loan, -200, false, BZCalendar.getStartOfCurrentDay());
        saveTransaction(db, 1, savings, -100, false, BZCalendar.getStartOfCurrentDay());
        // Planned transactions, at the end of today: food -400, salary +700, savings -250.
        saveTransaction(db, 1, food, -400, true, BZCalendar.getEndOfCurrentDay());
        saveTransaction(db, 1, salary, 700, true, BZCalendar.getEndOfCurrentDay());
        saveTransaction(db, 1, savings, -250, true, BZCalendar.getEndOfCurrentDay());

        // this month's actual turnovers
        double income = 0, outcome = 0;
        // Each top row of the turnovers report is a Turnover, and only this month's actual
        // transactions count.
        for (BZObject row : open(dashboard, R.string.menu_charts_turnovers)) {
            income += ((Turnover) row).getIncomeValue();
            outcome += ((Turnover) row).getOutcomeValue();
        }
        // Income 1000; outcome -300 - 200 - 200 - 100 = -800, with the loan repayment and savings
        // counted as outcome. The totals that follow start from last month's +500 - 50 = 450 and
        // end at 450 + 1000 - 800 = 650.
        assertArrayEquals(new double[] {1000, -800}, new double[] {income, outcome}, 0.001);

        // start, income, outcome, final: actual only, then with the plan
        assertArrayEquals(new double[] {450, 1000, -800, 650},
                totals(open(dashboard, R.string.menu_charts_totals_and_turnovers)), 0.001);
        // With the plan, income is 1000 + 700 = 1700 and outcome is -800 - 400 - 250 = -1450, so
        // final is 450 + 1700 - 1450 = 700. Debts then see only Loan (start 500, outcome -200,
        // final 300). Plan implementation sees only Savings, with final -250 - (-100) = -150.
        assertArrayEquals(new double[] {450, 1700, -1450, 700},
                totals(open(dashboard, R.string.menu_charts_planned_totals_and_turnovers)), 0.001);
        // the schedule runs from today for two weeks, so it sees the same
        assertArrayEquals(new double[] {450, 1700, -1450, 700},
                totals(open(dashboard, R.string.menu_charts_payments_schedule)), 0.001);
        // debts: summary items that are both income and outcome
        assertArrayEquals(new double[] {500, 0, -200, 300},
                totals(open(dashboard, R.string.menu_charts_fact_totals)), 0.001);
        // plan implementation: summary items of one kind; income holds the plan, outcome the fact
        assertArrayEquals(new double[] {0, -250, -100, -150},
                totals(open(dashboard, R.string.menu_charts_plan_fact_totals)), 0.001);

        double[] planFact = new double[4];
        // Plan/fact rows keep plan and actual apart: planned income 700 and planned outcome -400 -
        // 250 = -650, against actual 1000 and -800.
        for (BZObject row : open(dashboard, R.string.menu_charts_plan_fact)) {
            PlanFactTurnover item = (PlanFactTurnover) row;
            planFact[0] += item.getIncomePlannedValue();
            planFact[1] += item.getIncomeActualValue();
            planFact[2] += item.getOutcomePlannedValue();
            planFact[3] += item.getOutcomeActualValue();
        }
        assertArrayEquals(new double[] {700, 1000, -650, -800}, planFact, 0.001);
    }

    @Test
    public void savedViewsOfTheReportsMenuOpenTheirReportAndChart() throws Exception {
        BudgetActivity dashboard = (BudgetActivity) Launcher.start();
        DatabaseHelper db = new DatabaseHelper(dashboard);
        // One actual -300 outcome today gives the stored turnovers report a row to check.
        saveTransaction(db, 1, budgetItems(db, "BudgetItems_IsOutcome")[0], -300, false, BZCalendar.getStartOfCurrentDay());
        // stored as the settings editor stores them: list view, period 3 (this month), filters
        String filters = MenuReports.createChartFilter(dashboard, -1, false, BZCalendar.getStartOfCurrentMonth(),
                BZCalendar.getEndOfCurrentMonth(), true, true).toString();
        // ListViews_ID picks what each saved view opens. The assertions below tie 7 to the
        // turnovers report and 1001 to the pie chart.
        for (Object[] setting : new Object[][] {{"My turnovers", 7}, {"My pie", 1001}}) {
            ContentValues values = new ContentValues();
            values.put("ListViewSettings_Name", (String) setting[0]);
            values.put("ListViews_ID", (Integer) setting[1]);
            values.put("Periods_ID", 3);
            values.put("ListViewSettings_Filters", filters);
            values.put("ListViewSettings_Extras", "{}");
            // The rows are inserted directly, so the popup must read its entries from
            // ListViewSettings when it opens.
            db.getWritableDatabase().insert("ListViewSettings", null, values);
        }

        // the popup lists them by name; each opens its own screen with the stored report
        ExpandableReportActivity report = (ExpandableReportActivity) openFromPopup(dashboard, R.string.menu_reports,
                "My turnovers");
        // The entry is found by its stored name, and the screen it opens shows the stored report's
        // own title.
        assertEquals(dashboard.getString(R.string.menu_charts_turnovers), report.getTitle().toString());
        BZExpandableItems items = ((TunableReportPagerView) report.getCurrentView()).getIExpandableAdapter()
                .getExpandableItems();
        for (int i = 0; i < 100 && items.getObjects().isEmpty(); i++) {
            DashboardRobot.idle(100);
        }
        // With the stored this-month period, the first row's outcome is the -300 saved above.
        assertEquals(-300, ((Turnover) items.getObjects().get(0)).getOutcomeValue(), 0.001);

        ChartActivity chart = (ChartActivity) openFromPopup(dashboard, R.string.menu_reports, "My pie");
        assertEquals(dashboard.getString(R.string.menu_charts_pie), chart.getTitle().toString());
        // The stored pie opens a ChartActivity whose current view is a PieChartView.
        assertTrue(chart.getCurrentView() instanceof PieChartView);
    }
}
