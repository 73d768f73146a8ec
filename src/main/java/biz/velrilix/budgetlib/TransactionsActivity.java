/*
 * Shows a single expandable list of currency transactions. It is built either from intent extras
 * (mode, "sqlCondition", "queryID", "parentFilters") or from a saved ListViewSetting found by its
 * id. The mode decides whether the fixable or the plain transaction set is used, and the refresh
 * broadcast name is borrowed from BaseReportActivity. Back presses pass through the view before
 * the activity is allowed to close.
 */
package biz.velrilix.budgetlib;

import android.content.Intent;

import bme.activity.activities.BaseReportActivity;
import bme.activity.activities.BaseViewsActivity;
import bme.activity.viewsbase.ExportablePagerView;
import bme.activity.viewsbase.FilterablePagerView;
import bme.activity.viewslist.RangedExpandablePagerView;
import bme.activity.viewslist.SettingsExpandablePagerView;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.transactionreports.CurrencyTransactions;
import bme.database.transactionreports.FixableCurrencyTransactions;

import java.util.ArrayList;

import org.json.JSONObject;

public class TransactionsActivity extends BaseViewsActivity {
    /**
     * Sent as the serializable extra "transactionsActivityMode"; only Fixing changes which
     * transaction set is created.
     */
    public enum TransactionsActivityMode {
        Default,
        Fixing
    }

    @Override
    protected String getBroadcastReceiverRefreshFilterName () {
        return BaseReportActivity.INTENT_REFRESH;
    }

    @Override
    protected void createViews(ArrayList<ExportablePagerView> views, Intent intent) {
        views.add(createTransactionsView(intent));
    }

    @Override
    protected void createViews(ArrayList<ExportablePagerView> views, long settingId) {
        views.add(createTransactionsView(settingId));
    }

    @Override
    protected void applyFilters(ExportablePagerView pagerView, BZFilters filters) {
        // The cast assumes the view is a FilterablePagerView; the range is applied before the
        // general filters.
        FilterablePagerView listPagerView = (FilterablePagerView)pagerView;

        listPagerView.setRange(filters);
        listPagerView.setFilters(filters);
    }

    @Override
    protected boolean showPagerTabs() {
        return false;
    }

    /**
     * A null intent gives Default. A missing extra gives null, which is not Fixing, so plain
     * CurrencyTransactions are used in that case as well.
     */
    private BZExpandableItems instaniateTransactionObjects(Intent intent) {
        TransactionsActivityMode mode = intent != null ? (TransactionsActivityMode)intent.getSerializableExtra("transactionsActivityMode") :
                TransactionsActivityMode.Default;
        return mode == TransactionsActivityMode.Fixing ?
                new FixableCurrencyTransactions() :
                new CurrencyTransactions();
    }

    private RangedExpandablePagerView createTransactionsView() {
        RangedExpandablePagerView pagerView = new SettingsExpandablePagerView(this);
        pagerView.setId(2131755222L);
        pagerView.setCaption(getString(R.string.bz_transactions));
        pagerView.setSupportActionMode(true);

        return pagerView;
    }

    private RangedExpandablePagerView createTransactionsView(Intent intent) {
        BZExpandableItems expandableItems = instaniateTransactionObjects(intent);
        RangedExpandablePagerView pagerView = createTransactionsView();

        String filterCondition = intent.getStringExtra("sqlCondition");
        String queryId = intent.getStringExtra("queryID");
        BZFilters parentFilters = intent.getParcelableExtra("parentFilters");

        // Parent filters are attached after the adapter exists, and only then are its filters
        // captured as the view's initial filters.
        IExpandableAdapter adapter = pagerView.instantiateAdapter(expandableItems, queryId, filterCondition);
        adapter.setParentFilters(parentFilters);
        pagerView.setInitialFilters(adapter.getFilters());

        return pagerView;
    }

    /**
     * Uses the default mode and no query id or SQL condition. If no row matches settingId, the ID
     * stays at 0 or below and the view keeps its unfiltered defaults. An exception from
     * loadSettings is printed and then ignored, and the setting's filters are still applied as
     * parent filters. Unlike the intent path, no initial filters are recorded here.
     */
    private RangedExpandablePagerView createTransactionsView(long settingId) {
        BZExpandableItems expandableItems = instaniateTransactionObjects(null);
        RangedExpandablePagerView pagerView = createTransactionsView();
        IExpandableAdapter adapter = pagerView.instantiateAdapter(expandableItems, null, null);

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        ListViewSetting setting = new ListViewSetting();
        setting.selectID(dbHelper, settingId);
        if (setting.getID() > 0) {
            BZFilters filters = setting.getFilters();
            JSONObject extras = setting.getExtras();

            try {
                pagerView.loadSettings(dbHelper, setting, filters, extras, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            adapter.setParentFilters(filters);
        }

        return pagerView;
    }

    /**
     * Each step can stop the close: the view may refuse to finish, an open bottom sheet is hidden
     * instead, or the view may consume the press itself. For example, if a sheet is open,
     * hideBottomSheet returns true, finish becomes false, and only the sheet closes.
     */
    @Override
    public void onBackPressed() {
        ExportablePagerView exportablePagerView = getCurrentView();

        boolean finish = true;
        if (exportablePagerView != null) {
            finish = exportablePagerView.canFinish();
            if (finish) {
                finish = !hideBottomSheet(exportablePagerView.getContentView());
            }
            if (finish) {
                finish = exportablePagerView.onBackPressed();
            }
        }

        if (finish)
            super.onBackPressed();
    }
}
