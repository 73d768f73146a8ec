/*
 * Base for report pages that show an expandable list through an IExpandableAdapter. Filters,
 * sortings, master id and database helper all live in the adapter, and most methods delegate to
 * it. instaniateAdapter must run before setupContentView and before any delegate that lacks a null
 * check. setupContentView registers a listener that restores the saved expansion state after each
 * load, then starts an async load, builds the list, the action mode for checked items, the empty
 * view and swipe-to-refresh. The action mode starts when an item becomes checked and finishes once
 * no checked children remain.
 */
package bme.activity.viewsreportbase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import biz.velrilix.budgetlib.R;

import bme.activity.actions.ReportActionMode;
import bme.activity.activities.PermissionableActivity;
import bme.activity.viewsbase.FilterablePagerView;
import bme.database.adapters.BZAdapterAfterSelect;
import bme.database.adapters.BZAdapterOnItemCheckChangedListener;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DataLoaderListener;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;
import bme.database.virtualobjects.Sortings;
import bme.service.settings.ExpandableListSettings;
import bme.ui.spinner.PopupWindowHelper;
import bme.ui.view.IconTextView;

import eu.davidea.fastscroller.FastScroller;

abstract public class ReportPagerView extends FilterablePagerView {
    private IExpandableAdapter mAdapter;
    private String mCustomCondition = "";
    private String mQueryID = "";
    private ReportActionMode mCheckedActionMode;
    /**
     * Built with no name; afterNewDataLoaded gives it a name before reading stored settings.
     */
    private ExpandableListSettings mlistViewSettings = new ExpandableListSettings(null);

    public ReportPagerView(Context context) {
        super(context);
    }

    @Override
    public boolean isRunningActionMode() {
        // Returns false until setupActionsMode has created the action mode.
        return mCheckedActionMode != null ? mCheckedActionMode.isRunning() : false;
    }

    /**
     * Needs mAdapter to be set. The context is cast to PermissionableActivity, so the view must be
     * hosted in one.
     */
    protected void setupActionsMode(View mainView) {
        mAdapter.setupActionsMode(this, mainView);

        mCheckedActionMode = new ReportActionMode((PermissionableActivity) getContext());
        mCheckedActionMode.setAdapter(mAdapter);

        mAdapter.setOnItemCheckToggled(new BZAdapterOnItemCheckChangedListener() {

            @Override
            public void onItemCheckChanged(BZObject object, boolean value) {
                // A check starts the mode only if it is not already running, so it is never
                // started twice. An uncheck finishes it only when the last checked child is
                // cleared.
                if (value) {
                    if (!isRunningActionMode()) {
                        ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
                    }
                } else if (mAdapter.getCheckedChildrenCount() == 0 && isRunningActionMode())
                    mCheckedActionMode.finish();

                // Redraws the list after a check change only when the adapter says its totals
                // depend on it.
                if (mAdapter.isNotifyDataSetRequiredForTotals())
                    mAdapter.notifyDataSetChanged();
            }
        });

        mAdapter.setAfterSelectListener(new BZAdapterAfterSelect() {
            @Override
            public void afterSelect() {
                // After a selection that leaves nothing checked, the open action mode is closed.
                if (mAdapter.getCheckedChildrenCount() == 0 && isRunningActionMode())
                    mCheckedActionMode.finish();
            }
        });
    }

    @Override
    public boolean isExportSupported() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results are passed on only while the action mode is running; otherwise they
        // are dropped.
        if (mCheckedActionMode.isRunning())
            mCheckedActionMode.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Each call replaces the adapter. The class named by strClassName must produce a
     * BZExpandableItems, or the cast fails with ClassCastException.
     */
    public void instaniateAdapter(String strClassName) {
        BZExpandableItems item = (BZExpandableItems) BZObjects.getInstance(strClassName);
        mAdapter = new BZFlexibleExpandableAdapter(getContext(), item, mQueryID, mCustomCondition);
    }

    public IExpandableAdapter getIExpandableAdapter() {
        return mAdapter;
    }

    @Override
    public BZFilters getFilters() {
        return mAdapter.getFilters();
    }

    @Override
    public Sortings getSortings() {
        return mAdapter.getSortings();
    }

    public DatabaseHelper getDatabaseHelper() {
        return mAdapter.getDatabaseHelper();
    }

    @Override
    public void setFilters(BZFilters filters) {
        // beforeSetFilters runs before setParentFilters so the adapter can prepare before the new
        // filters become its parent filters.
        mAdapter.beforeSetFilters(filters);
        mAdapter.setParentFilters(filters);
    }

    public void setMasterId(long id) {
        mAdapter.setMasterId(id);
    }

    public long getMasterId() {
        return mAdapter.getMasterId();
    }

    public String getExpandableItemsClassName() {
        return mAdapter.getExpandableItemsClassName();
    }

    @Override
    public void refreshData() {
        // Safe to call before the adapter exists. The bottom-sheet progress bar is shown during
        // the async load.
        if (mAdapter != null) {
            ProgressBar progressBar = getContentView().findViewById(R.id.bottom_sheet_progress_bar);
            mAdapter.refreshDataAsync(progressBar);
        }
    }

    @Override
    public void sortData(Sortings sortings) {
        mAdapter.sortData(sortings);
    }

    @Override
    public void setSortings(Sortings sortings) {
        if (mAdapter != null)
            mAdapter.setSortings(sortings);
    }

    @Override
    public void setDefaultSortings(Sortings sortings) {
        if (mAdapter != null)
            mAdapter.setDefaultSortings(sortings);
    }

    protected void actionButtonClick(Context context, DatabaseHelper databaseHelper, BZFilters filters) {
        if (mAdapter != null)
            mAdapter.actionButtonClick(context, databaseHelper, filters);
    }

    protected int getEmptyResource() {
        int nResource = mAdapter.getEmptyResourceId();
        // -1 means the adapter has no empty layout of its own, so the shared flex_empty_view is
        // used.
        if (nResource == -1)
            nResource = R.layout.flex_empty_view;
        return nResource;
    }

    protected void setupEmptyView(View emptyView) {
        // If the adapter sets up the empty view itself (returns true), nothing more is done here.
        if (!mAdapter.setupEmptyView(emptyView, null)) {
            int nResource = mAdapter.getEmptyDescriptionResourceId();
            // A positive description resource is shown with an icon. Otherwise the description and
            // both divider lines are hidden.
            if (nResource > 0)
                ((IconTextView) emptyView.findViewById(R.id.textEmptyDescription)).setIconText("\uf05a", 0, 0, nResource);
            else {
                View view = emptyView.findViewById(R.id.textEmptyDescriptionTopLine);
                if (view != null)
                    view.setVisibility(View.GONE);

                view = emptyView.findViewById(R.id.textEmptyDescriptionBottomLine);
                if (view != null)
                    view.setVisibility(View.GONE);

                ((IconTextView) emptyView.findViewById(R.id.textEmptyDescription)).setVisibility(View.GONE);
            }

            View view = emptyView.findViewById(R.id.emptyFullScreenHolder);
            if (view != null)
                view.setMinimumHeight(PopupWindowHelper.getScreenHeight(getContext()));
        }
    }

    private void setEmptyView(View mainView, View coordinatorLayout) {
        View emptyView = View.inflate(getContext(), getEmptyResource(), null);
        if (emptyView != null) {
            ViewGroup layoutEmpty = mainView.findViewById(R.id.layout_empty);
            // Falls back to adding the view to mainView itself, which must then be a ViewGroup.
            if (layoutEmpty != null)
                layoutEmpty.addView(emptyView);
            else {
                ((ViewGroup) mainView).addView(emptyView);
            }

            setupEmptyView(emptyView);
        }
    }

    @Override
    protected void setupContentView(View mainView) {
        super.setupContentView(mainView);

        View coordinatorLayout = mainView.findViewById(android.R.id.list);

        // Registered before the first refreshDataAsync so that the first load also restores the
        // expansion state. The settings name comes from the items class name and this view's id.
        mAdapter.setDataLoaderListener(new DataLoaderListener() {
            @Override
            public void afterNewDataLoaded() {
                if (mAdapter.isStoringSettingsInPreferenceSupported()) {
                    mlistViewSettings.setSettingsName(mAdapter.getExpandableItemsClassName(), getId());
                    mlistViewSettings.read(getContext());
                    mlistViewSettings.expand(mAdapter, mAdapter.getExpandableItems());
                }
            }
        });

        ProgressBar progressBar = getContentView().findViewById(R.id.bottom_sheet_progress_bar);
        // The async load starts before setupListView; the listener above runs when its data
        // arrives.
        mAdapter.refreshDataAsync(progressBar);
        mAdapter.setupListView(this, mainView, coordinatorLayout, mlistViewSettings);

        // Runs after setupListView and uses the android.R.id.list view as the action-mode host
        // view.
        setupActionsMode(coordinatorLayout);
        setEmptyView(mainView, coordinatorLayout);

        final SwipeRefreshLayout swipeRefreshlayout = mainView.findViewById(R.id.main_layout);

        swipeRefreshlayout.setColorSchemeResources(
                R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);

        swipeRefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshlayout.setRefreshing(true);
                refreshData();

                // A zero delay clears the indicator on the next pass of the message loop. The
                // spinner therefore disappears almost at once, even while the async load is still
                // running.
                swipeRefreshlayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshlayout.setRefreshing(false);
                    }
                }, 0);
            }
        });

        FastScroller fastScroller = mainView.findViewById(R.id.fast_scroller);
        if (fastScroller != null) {
            // Disable pull-to-refresh while the fast scroller is being dragged
            fastScroller.addOnScrollStateChangeListener(new FastScroller.OnScrollStateChangeListener() {
                @Override
                public void onFastScrollerStateChange(boolean scrolling) {
                    swipeRefreshlayout.setEnabled(!scrolling);
                }
            });
        }
    }

    private void toggleObject(int jid, int position) {
    }

    @Override
    protected void exportData(Context context) {
        mAdapter.getExpandableItems().saveToFileFromMenu(context, false);
    }

    @Override
    public void startActionMode() {
        // Reopens the mode only if it exists, is not running and at least one child is checked.
        // This lets a mode closed by hideActionMode come back with the same items.
        if (mCheckedActionMode != null && !mCheckedActionMode.isRunning() && mAdapter.getCheckedChildrenCount() > 0) {
            ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
        }
    }

    @Override
    public void finishActionMode() {
        if (mCheckedActionMode != null && mCheckedActionMode.isRunning())
            mCheckedActionMode.finish();
    }

    @Override
    public void hideActionMode() {
        if (mCheckedActionMode != null && mCheckedActionMode.isRunning()) {
            // Turns off uncheck-on-close only for this finish, so the checked items survive. The
            // flag is then set back to true, so later finishes uncheck as before.
            mCheckedActionMode.setUncheckOnClose(false);
            mCheckedActionMode.finish();
            mCheckedActionMode.setUncheckOnClose(true);
        }
    }
}
