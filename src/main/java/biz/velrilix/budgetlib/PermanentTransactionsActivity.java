package biz.velrilix.budgetlib;

import android.content.Intent;

import bme.activity.activities.BaseReportActivity;
import bme.activity.activities.BaseViewsActivity;
import bme.activity.views.PermanentTransactionsView;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.transactionpermanentreports.PermanentTypes;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One page of recurring transactions grouped by their recurrence type, built either from the
 * launch intent ("parentFilters", "sqlCondition") or from a stored list view setting (list view
 * 10002).
 */
public class PermanentTransactionsActivity extends BaseViewsActivity {

    @Override
    protected String getBroadcastReceiverRefreshFilterName() {
        // Saving a recurring transaction sends the reports refresh, as transactions do.
        return BaseReportActivity.INTENT_REFRESH;
    }

    @Override
    protected void createViews(ArrayList<ExportablePagerView> views, Intent intent) {
        PermanentTransactionsView view = createView();
        IExpandableAdapter adapter = view.instantiateAdapter(new PermanentTypes(), "", intent.getStringExtra("sqlCondition"));
        BZFilters parentFilters = intent.getParcelableExtra("parentFilters");
        adapter.setParentFilters(parentFilters);
        view.setInitialFilters(adapter.getFilters());
        views.add(view);
    }

    @Override
    protected void createViews(ArrayList<ExportablePagerView> views, long settingId) {
        PermanentTransactionsView view = createView();
        IExpandableAdapter adapter = view.instantiateAdapter(new PermanentTypes(), "", "");

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        ListViewSetting setting = new ListViewSetting();
        setting.selectID(databaseHelper, settingId);
        // A missing setting leaves the page with its defaults.
        if (setting.getID() > 0) {
            BZFilters filters = setting.getFilters();
            JSONObject extras = setting.getExtras();
            try {
                view.loadSettings(databaseHelper, setting, filters, extras, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.setParentFilters(filters);
        }
        views.add(view);
    }

    private PermanentTransactionsView createView() {
        PermanentTransactionsView view = new PermanentTransactionsView(this);
        view.setId(R.string.bz_permanent_transactions);
        view.setCaption(getString(R.string.bz_permanent_transactions));
        view.setSupportActionMode(true);
        setTitle(R.string.bz_permanent_transactions);
        return view;
    }

    @Override
    protected void applyFilters(ExportablePagerView view, BZFilters filters) {
        FilterablePagerView filterableView = (FilterablePagerView) view;
        filterableView.setRange(filters);
        filterableView.setFilters(filters);
    }

    @Override
    protected boolean showPagerTabs() {
        return false;
    }
}
