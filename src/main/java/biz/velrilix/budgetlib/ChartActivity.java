package biz.velrilix.budgetlib;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import bme.activity.activities.BaseReportActivity;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewschart.CombinedChartView;
import bme.activity.viewschart.LineChartView;
import bme.activity.viewschart.PieChartView;
import bme.database.adapters.DatabaseHelper;
import bme.database.chartsreports.BarChartTurnovers;
import bme.database.chartsreports.LineChartTotalTurnovers;
import bme.database.chartsreports.PieChartTurnovers;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.ListViews;
import bme.database.virtualobjects.Sortings;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuHome;
import bme.ui.menu.MenuReports;
import bme.utils.datetime.BZCalendar;

import org.json.JSONObject;

/**
 * One chart page per budget type. The chart comes from the "titleId" extra (pie, bar or line
 * plan/fact) or from a stored list view setting (list views 1000 to 9999). "Filters" narrows
 * every page; "viewId" opens the page of that budget type.
 */
public class ChartActivity extends BaseReportActivity {

    /**
     * The report class behind each chart title of the reports menu.
     */
    private static Class<?> getChartClass(int titleId) {
        if (titleId == R.string.menu_charts_pie) {
            return PieChartTurnovers.class;
        } else if (titleId == R.string.menu_charts_bar) {
            return BarChartTurnovers.class;
        } else if (titleId == R.string.menu_charts_line_plan_fact) {
            return LineChartTotalTurnovers.class;
        }
        return null;
    }

    /**
     * Chart pages are no report pages, so the class is never read from the current page: it comes
     * from the title or the stored setting. Null lets the user pick a stored chart setting.
     */
    @Override
    protected String getListViewClassName() {
        Intent intent = getIntent();
        Class<?> chartClass = getChartClass(intent.getIntExtra("titleId", 0));
        if (chartClass == null) {
            long listViewSettingsID = intent.getLongExtra("listViewSettingsID", -1);
            if (listViewSettingsID > 0) {
                ListViewSetting listViewSetting = new ListViewSetting();
                listViewSetting.selectID(new DatabaseHelper(this), listViewSettingsID);
                chartClass = ListViews.getListViewClass(listViewSetting.getListView().getID());
            }
        }
        return chartClass != null ? chartClass.getName() : null;
    }

    @Override
    protected ExportablePagerView createView(int titleId, String className, BudgetType budgetType, BZFilters filters) {
        Class<?> chartClass = null;
        try {
            chartClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return createView(chartClass, budgetType, filters);
    }

    /**
     * The page id is the budget type's id; the chart reads it as the master id of its report.
     * Unknown classes give no page.
     */
    @Override
    protected ExportablePagerView createView(Class<?> chartClass, BudgetType budgetType, BZFilters filters) {
        FilterablePagerView view;
        BZFilters pageFilters;
        if (chartClass == PieChartTurnovers.class) {
            view = new PieChartView(this);
            pageFilters = createDefaultFilters(-1, false, true);
        } else if (chartClass == BarChartTurnovers.class) {
            view = new CombinedChartView(this);
            pageFilters = createDefaultFilters(-1, false, true);
        } else if (chartClass == LineChartTotalTurnovers.class) {
            view = new LineChartView(this);
            pageFilters = createDefaultFilters(0, null, false);
        } else {
            return null;
        }
        // Each page gets its own copy; without filters (a budget type added later) the chart
        // shows the current month, as the reports menu does.
        pageFilters.copyFrom(filters);

        view.setId(budgetType.getID());
        view.setCaption(budgetType.getName());
        view.setFilters(pageFilters);
        return view;
    }

    private BZFilters createDefaultFilters(int currencyValue, Boolean planned, boolean transactionFlag) {
        return MenuReports.createChartFilter(this, currencyValue, planned,
                BZCalendar.getStartOfCurrentMonth(), BZCalendar.getEndOfCurrentMonth(), true, transactionFlag);
    }

    @Override
    protected boolean isStoringSettingsInPreferenceSupported() {
        return false;
    }

    @Override
    protected void applyFilters(ExportablePagerView view, BZFilters filters) {
        FilterablePagerView filterableView = (FilterablePagerView) view;
        filterableView.setRange(filters);
        filterableView.setFilters(filters);
    }

    @Override
    protected void loadSettings(ExportablePagerView view, DatabaseHelper db, ListViewSetting listViewSetting,
                                BZFilters filters, JSONObject extras, Sortings sortings) {
        view.loadSettings(db, listViewSetting, filters, extras, sortings);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuHome.onCreateOptionsMenu(this, menu, 10, false);
        MenuReports.onCreateOptionsMenu(this, menu, 20, false);
        MenuDirectories.onCreateOptionsMenu(this, menu, 25);
        MenuHelp.onCreateOptionsMenu(this, menu, 80, false);
        // The current chart's export (the pie chart writes an HTML report; other charts say they
        // cannot be exported).
        menu.add(0, R.string.menu_objects_export_to_html, 30, R.string.menu_objects_export_to_html)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Another report or chart opens on the current chart's filters, e.g. its date range.
        ExportablePagerView view = getCurrentView();
        BZFilters filters = view instanceof FilterablePagerView ? ((FilterablePagerView) view).getFilters() : null;
        if (filters == null) {
            filters = new BZFilters();
        }

        if (item.getItemId() == R.string.menu_objects_export_to_html) {
            export();
            return true;
        }
        if (MenuHome.onOptionsItemSelected(this, item)
                || MenuReports.onOptionsItemSelected(this, item, filters)
                || MenuDirectories.onOptionsItemSelected(this, item)
                || MenuHelp.onOptionsItemSelected(this, 0, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
