/*
 * Checks the chart screens end to end: it seeds a few transactions through DashboardRobot, opens
 * each chart from the dashboard's Reports popup and reads the chart library's data sets back. The
 * pie part also exports HTML, checks the order of the sections in that file and flips the income
 * switch. A second test reads a private period field by reflection from a line chart view that has
 * no report items.
 */
package biz.velrilix.budgetlib;

import static biz.velrilix.budgetlib.DashboardRobot.budgetItems;
import static biz.velrilix.budgetlib.DashboardRobot.idle;
import static biz.velrilix.budgetlib.DashboardRobot.openFromPopup;
import static biz.velrilix.budgetlib.DashboardRobot.saveTransaction;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import androidx.appcompat.widget.Toolbar;

import bme.activity.viewschart.LineChartView;
import bme.activity.viewschartbase.PeriodicalChartPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.basereports.ExpandableReportItems;
import bme.utils.datetime.BZCalendar;
import bme.utils.io.BZFiles;
import bme.utils.io.BZRoutes;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

    /**
     * Looks the item's name up in BudgetItems, so the expected labels follow whatever the seeded
     * data calls it.
     */
    private static String name(DatabaseHelper databaseHelper, long itemId) {
        try (Cursor c = databaseHelper.getReadableDatabase().rawQuery(
                "SELECT BudgetItems_Name FROM BudgetItems WHERE BudgetItems_ID = ?", new String[] {String.valueOf(itemId)})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Chart data arrives asynchronously, so this polls up to 100 rounds of idle(100), about ten
     * seconds. If no data arrives it returns null.
     */
    private static ChartData<?> chartData(ChartActivity activity) throws InterruptedException {
        Chart<?> chart = activity.getCurrentView().getContentView().findViewById(R.id.chart);
        for (int i = 0; i < 100 && chart.getData() == null; i++) {
            idle(100);
        }
        return chart.getData();
    }

    /** Slice label to value. */
    private static Map<String, Float> slices(ChartData<?> data) {
        Map<String, Float> result = new TreeMap<>();
        // Only the first data set is read, and each of its entries must be a PieEntry. A repeated
        // label keeps only the last value.
        IDataSet<?> set = data.getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = (PieEntry) set.getEntryForIndex(i);
            result.put(entry.getLabel(), entry.getValue());
        }
        return result;
    }

    @Test
    public void chartsOfTheMenuShowTheDataAndThePieExportsItsHtmlReport() throws Exception {
        // The export writes under external storage, so storage is marked mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BudgetActivity dashboard = (BudgetActivity) Launcher.start();
        DatabaseHelper db = new DatabaseHelper(dashboard);
        long salary = budgetItems(db, "BudgetItems_IsIncome")[0];
        long[] outcome = budgetItems(db, "BudgetItems_IsOutcome");
        // Seed: actual +1000 income, plus -300 and -200 outcomes today on accounts 1 and 2, and a
        // planned -400 at the end of today. The id of the -200 transaction is used to find its row
        // in the exported table.
        saveTransaction(db, 1, salary, 1000, false, BZCalendar.getStartOfCurrentDay());
        saveTransaction(db, 1, outcome[0], -300, false, BZCalendar.getStartOfCurrentDay());
        long cash = saveTransaction(db, 2, outcome[1], -200, false, BZCalendar.getStartOfCurrentDay()).getID();
        saveTransaction(db, 1, outcome[0], -400, true, BZCalendar.getEndOfCurrentDay());

        // the pie shows this month's actual expenses by budget item
        ChartActivity pie = (ChartActivity) openFromPopup(dashboard, R.string.menu_reports, R.string.menu_charts_pie);
        // Only actual outcomes count, shown as positive values 300 and 200; the planned -400 is
        // left out.
        Map<String, Float> expected = new TreeMap<>();
        expected.put(name(db, outcome[0]), 300f);
        expected.put(name(db, outcome[1]), 200f);
        assertEquals(expected, slices(chartData(pie)));

        // its export writes the shared webix parts, then the data, then the pie template
        Toolbar toolbar = pie.findViewById(R.id.top_action_bar);
        // Export goes through the menu item a tap would select, and it must leave exactly one
        // file.
        pie.onOptionsItemSelected(toolbar.getMenu().findItem(R.string.menu_objects_export_to_html));
        File[] files = new File(BZFiles.getExternalStorageDirectory(pie), BZRoutes.getExportDirectoryFullPath()).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("revenue_expense_pie_"));
        String html = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // indexOf gives -1 for missing text, so the chained comparison below fails on any absent
        // part as well as on wrong order.
        int webix = html.indexOf("webix UI v.");
        int data = html.indexOf("var chart_dataset = [{ value: 300.0, item: \"" + name(db, outcome[0]) + "\"");
        int table = html.indexOf("\"Transactions_ID\": " + cash + ",");
        int template = html.indexOf("webix.ready(");
        assertTrue(html, 0 < webix && webix < data && data < table && table < template);
        // Searching from the template's position limits these matches to the template.
        assertTrue(html.indexOf("view: \"chart\", type: \"pie\"", template) > 0);
        assertTrue(html.indexOf("data: table_dataset", template) > 0);
        assertTrue(html.trim().endsWith("</html>"));

        // the income switch turns the pie to income
        pie.getCurrentView().getContentView().findViewById(R.id.radio_set_income_filter).performClick();
        idle(1500);
        assertEquals(Collections.singletonMap(name(db, salary), 1000f), slices(chartData(pie)));

        // bars: this month's income and outcome stacked per budget
        ChartActivity bar = (ChartActivity) openFromPopup(dashboard, R.string.menu_reports, R.string.menu_charts_bar);
        // Called only to wait for data; the bars are then read from the combined chart's bar data.
        chartData(bar);
        IDataSet<?> budget = ((CombinedChart) bar.getCurrentView().getContentView().findViewById(R.id.chart))
                .getBarData().getDataSetByIndex(0);
        double[] stacked = new double[2];
        // Each entry stacks income at index 0 and outcome at index 1. Summed, they give 1000 and
        // -300 - 200 = -500.
        for (int e = 0; e < budget.getEntryCount(); e++) {
            float[] values = ((BarEntry) budget.getEntryForIndex(e)).getYVals();
            stacked[0] += values[0];
            stacked[1] += values[1];
        }
        assertArrayEquals(new double[] {1000, -500}, stacked, 0.001);

        // plan/fact lines: the actual closing balance and the planned one
        ChartActivity line = (ChartActivity) openFromPopup(dashboard, R.string.menu_reports, R.string.menu_charts_line_plan_fact);
        ChartData<?> lines = chartData(line);
        double[] closing = new double[2];
        // A line's last point is its closing value, and a label ending in -Plan marks the planned
        // line; if several labels do, the last one wins. Actual: 1000 - 300 - 200 = 500. Planned:
        // -400.
        for (int i = 0; i < lines.getDataSetCount(); i++) {
            IDataSet<?> set = lines.getDataSetByIndex(i);
            Entry last = set.getEntryForIndex(set.getEntryCount() - 1);
            closing[set.getLabel().endsWith("-Plan") ? 1 : 0] = last.getY();
        }
        assertArrayEquals(new double[] {500, -400}, closing, 0.001);
    }

    /** A period chart without report items (so without saved settings) starts at months, the id its code holds. */
    @Test
    public void periodChartWithoutReportItemsStartsAtMonths() throws Exception {
        // The anonymous subclass supplies null report items, so no saved settings can set the
        // period.
        LineChartView view = new LineChartView(RuntimeEnvironment.getApplication()) {
            @Override
            protected ExpandableReportItems createReportItems() {
                return null;
            }
        };
        // getDeclaredField sees only fields that the named class itself declares, hence
        // PeriodicalChartPagerView. setAccessible opens the private field for reading.
        Field period = PeriodicalChartPagerView.class.getDeclaredField("mReportPeriod");
        period.setAccessible(true);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tab_planfact_months), period.get(view).toString());
    }
}
