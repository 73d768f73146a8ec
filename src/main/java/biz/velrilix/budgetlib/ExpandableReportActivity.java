package biz.velrilix.budgetlib;

import android.view.Menu;
import android.view.MenuItem;

import bme.activity.activities.BaseReportActivity;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewsreportbase.TunableReportPagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.BudgetType;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.Sortings;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.ui.menu.MenuHome;
import bme.ui.menu.MenuReports;

import org.json.JSONObject;

/**
 * One report page per budget type for the report class named by the "className" extra, or by a
 * stored list view setting (list views below 1000). "Filters" and "sqlCondition" narrow every
 * page; "viewId" opens the page of that budget type.
 */
public class ExpandableReportActivity extends BaseReportActivity {

    @Override
    protected ExportablePagerView createView(int titleId, String className, BudgetType budgetType, BZFilters filters) {
        return createReportView(className, budgetType, filters);
    }

    @Override
    protected ExportablePagerView createView(Class<?> classListView, BudgetType budgetType, BZFilters filters) {
        return createReportView(classListView.getName(), budgetType, filters);
    }

    /**
     * The page id and master id are the budget type's id, as on the dashboard. Each page gets
     * its own copy of the filters, so changing one page's range leaves the others alone.
     */
    private ExportablePagerView createReportView(String className, BudgetType budgetType, BZFilters filters) {
        TunableReportPagerView view = new TunableReportPagerView(this);
        view.setId(budgetType.getID());
        view.setCaption(budgetType.getName());
        view.instaniateAdapter(className);

        String sqlCondition = getIntent().getStringExtra("sqlCondition");
        if (sqlCondition != null) {
            view.getIExpandableAdapter().setCustomCondition(sqlCondition);
        }
        if (filters != null) {
            BZFilters pageFilters = new BZFilters();
            pageFilters.copyFrom(filters);
            view.setFilters(pageFilters);
        }

        view.setMasterId(budgetType.getID());
        view.setSupportActionMode(true);
        return view;
    }

    @Override
    protected boolean isStoringSettingsInPreferenceSupported() {
        return true;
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
        MenuHelp.onCreateOptionsMenu(this, menu, 80, true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Another report opens on the current page's filters, e.g. its date range.
        ExportablePagerView view = getCurrentView();
        BZFilters filters = view instanceof FilterablePagerView ? ((FilterablePagerView) view).getFilters() : null;
        if (filters == null) {
            filters = new BZFilters();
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
