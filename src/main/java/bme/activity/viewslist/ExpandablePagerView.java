/*
 * Builds a pager page around an expandable adapter. instantiateAdapter creates and stores the
 * adapter. setupContentView then attaches an empty-state view, loads or rebinds data, binds the
 * list, wires checked-item action mode when supported, and connects swipe-to-refresh and the fast
 * scroller. Most methods dereference the shared adapter field without a null check, so
 * instantiateAdapter must run before setupContentView and before any filter, refresh or database
 * call. Adapter callbacks start the checked-item action mode when an item becomes checked, and
 * finish it once no children remain checked.
 */
package bme.activity.viewslist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import biz.velrilix.budgetlib.R;

import bme.activity.actions.ExpandedListActionMode;
import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.BZAdapterAfterSelect;
import bme.database.adapters.BZAdapterOnItemCheckChangedListener;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.ui.spinner.PopupWindowHelper;
import bme.ui.view.IconTextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.davidea.fastscroller.FastScroller;

public abstract class ExpandablePagerView extends BaseListPagerView {
    /**
     * Set only by instantiateAdapter. Until then it is null, and only setupActionButton and
     * actionButtonClick guard against that.
     */
    private IExpandableAdapter mAdapter;
    /**
     * Created in setupActionsMode only when action mode is supported. Every action-mode method
     * null-checks it, so each is a no-op when the mode was never wired.
     */
    private ExpandedListActionMode mCheckedActionMode;
    /**
     * Read only by setupContentView, so it must be set before that call. True fetches data
     * asynchronously with the progress bar; false only calls updateDataSet on the adapter's
     * current items.
     */
    private boolean mLoadDataOnStart = true;

    public ExpandablePagerView(Context context) {
        super(context);
    }

    /**
     * Replaces any earlier adapter. The returned instance is the same one this view keeps and
     * later binds in setupContentView.
     */
    public IExpandableAdapter instantiateAdapter(BZExpandableItems items, String databaseTableName, String databaseOrderColumn) {
        mAdapter = new BZFlexibleExpandableAdapter(getContext(), items, databaseTableName, databaseOrderColumn);
        return mAdapter;
    }

    /**
     * The default layout is applied only when the adapter's own setupEmptyView returns false. A
     * positive description resource is shown with an icon. An id of 0 or less hides the
     * description and both divider lines. The full-screen holder then gets the screen height as
     * its minimum, so the empty state fills the page.
     */
    protected void setupEmptyView (View view, View emptyFilterView) {
        if (!mAdapter.setupEmptyView (view, emptyFilterView)) {
            int emptyDescriptionResourceId = mAdapter.getEmptyDescriptionResourceId ();
            if (emptyDescriptionResourceId > 0) {
                IconTextView textEmptyDescription = (IconTextView) view.findViewById(R.id.textEmptyDescription);
                textEmptyDescription.setIconText("\uf05a", 0, 0, emptyDescriptionResourceId);
            } else {
                View textEmptyDescriptionTopLine = view.findViewById(R.id.textEmptyDescriptionTopLine);
                if (textEmptyDescriptionTopLine != null) textEmptyDescriptionTopLine.setVisibility(View.GONE);
                View textEmptyDescriptionBottomLine = view.findViewById(R.id.textEmptyDescriptionBottomLine);
                if (textEmptyDescriptionBottomLine != null)
                    textEmptyDescriptionBottomLine.setVisibility(View.GONE);
                IconTextView textEmptyDescription = (IconTextView) view.findViewById(R.id.textEmptyDescription);
                textEmptyDescription.setVisibility(View.GONE);
            }

            View layout = view.findViewById(R.id.emptyFullScreenHolder);
            if (layout != null) {
                layout.setMinimumHeight(PopupWindowHelper.getScreenHeight(getContext()));
            }
        }
    }

    protected int getEmptyResource () {
        int resourceId = mAdapter.getEmptyResourceId();
        // -1 means the adapter has no own empty layout
        if (resourceId == -1) {
            return R.layout.flex_empty_view;
        }
        return resourceId;
    }

    /**
     * Inflates the layout without a parent and appends it to the container found by groupId. When
     * no such container exists, it appends to view itself, which must then be a ViewGroup. Returns
     * null for a resource id of 0 or less, leaving the page untouched.
     */
    private View inflateEmptyView (View view, int resourceId, int groupId) {
        View views = null;
        if (resourceId > 0) {
            views = View.inflate(getContext(), resourceId, null);
            if (views != null) {
                View layoutEmpty = view.findViewById(groupId);
                if (layoutEmpty != null) {
                    ((ViewGroup) layoutEmpty).addView(views);
                } else {
                    ((ViewGroup) view).addView(views);
                }
            }
        }
        return views;
    }
    
    private void setEmptyView (View view, View listView) {
        // A layout that already has an android empty view uses it as is. Only otherwise is the
        // adapter's layout, or the default one, inflated into layout_empty.
        View emptyView = view.findViewById(android.R.id.empty);

        if (emptyView == null) {
            emptyView =  inflateEmptyView (view, getEmptyResource(), R.id.layout_empty);
        }

        if (emptyView != null) {
            // The filter-empty view is inflated only once a main empty view exists. It stays null
            // when the adapter's filter resource id is 0 or less, and setupEmptyView receives that
            // null.
            int resourceId = mAdapter.getEmptyFilterResourceId();
            View emptyFilterView = inflateEmptyView (view, resourceId, R.id.layout_empty_filter);

            setupEmptyView(emptyView, emptyFilterView);
        }
    }

    @Override
    public boolean isRunningActionMode () {
        if (mCheckedActionMode != null) {
            return mCheckedActionMode.isRunning();
        }
        return false;
    }


    /**
     * The context must be a PermissionableActivity for this constructor call, and an
     * AppCompatActivity for the listeners that start the mode.
     */
    protected void setupActionsMode(final View view) {
        mAdapter.setupActionsMode (this, view);

        mCheckedActionMode = new ExpandedListActionMode((PermissionableActivity)getContext());
        mCheckedActionMode.setAdapter(mAdapter);

        mAdapter.setOnItemCheckToggled(new BZAdapterOnItemCheckChangedListener() {
            @Override
            public void onItemCheckChanged (BZObject item, boolean isChecked) {

                if (isChecked) {
                    if (!isRunningActionMode()) {
                        ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
                    }
                } else {
                    // Unchecking ends the mode only when the last checked child is gone. For
                    // example, with 3 checked, unchecking one leaves 2 and the mode stays open.
                    if ((mAdapter.getCheckedChildrenCount() == 0) && isRunningActionMode()) {
                        mCheckedActionMode.finish();
                    }
                }

                // When the adapter totals checked items and asks for a redraw, the whole data set
                // is redrawn after each check change so the shown totals follow the selection.
                if (mAdapter.isCheckedTotallingSupported ()) {
                    if (mAdapter.isNotifyDataSetRequiredForTotals ()) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        mAdapter.setAfterSelectListener(new BZAdapterAfterSelect() {
            @Override
            public void afterSelect() {
                // Runs after a select action and closes the mode if that action left no checked
                // children.
                if ((mAdapter.getCheckedChildrenCount() == 0) && isRunningActionMode()) {
                    mCheckedActionMode.finish();
                }
            }
        });
    }

    @Override
    protected void setupContentView(View view) {
        View listView = view.findViewById(android.R.id.list);

        setEmptyView(view, listView);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.bottom_sheet_progress_bar);

        if (mLoadDataOnStart) {
            mAdapter.refreshDataAsync(progressBar);
        } else {
            mAdapter.updateDataSet ();
        }

        mAdapter.setupListView(this, view, listView, null);
        // Without support, setupActionsMode is skipped and mCheckedActionMode stays null.
        if (isSupportActionMode ()) {
            setupActionsMode(listView);
        }

        // The content layout must contain main_layout, since it is used here without a null check.
        final SwipeRefreshLayout swipeRefreshlayout = (SwipeRefreshLayout) view.findViewById(R.id.main_layout);
        swipeRefreshlayout.setColorSchemeResources(
                R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshlayout.setRefreshing(true);

                // The zero-delay post runs the reload on a later pass of the UI queue, after the
                // indicator is shown. The indicator is cleared as soon as the async load starts;
                // the bottom-sheet progress bar then tracks the load.
                swipeRefreshlayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.refreshDataAsync(progressBar);
                        swipeRefreshlayout.setRefreshing(false);
                    }
                }, 0L);
            }
        });


        FastScroller scroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        if (scroller != null) {
            final SwipeRefreshLayout finalSwipeRefreshlayout = swipeRefreshlayout;
            scroller.addOnScrollStateChangeListener(new FastScroller.OnScrollStateChangeListener() {
                @Override
                public void onFastScrollerStateChange(boolean scrolling) {
                    //Disable swipe refresh if scrolling
                    finalSwipeRefreshlayout.setEnabled(!scrolling);
                }
            });

        }

    }

    public IExpandableAdapter getAdapter() {
        return mAdapter;
    }


    @Override
    public void startActionMode () {
        if (mCheckedActionMode != null) {
            // Reopens the mode only when at least one child is still checked, for example after
            // hideActionMode closed it but kept the checks.
            if (!mCheckedActionMode.isRunning() && mAdapter.getCheckedChildrenCount() > 0) {
                ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
            }
        }
    }

    @Override
    public void finishActionMode () {
        if (mCheckedActionMode != null) {
            if (mCheckedActionMode.isRunning()) {
                mCheckedActionMode.finish ();
            }
        }
    }

    @Override
    public void hideActionMode () {
        // Turns off uncheck-on-close for this one finish and then restores it. The current checks
        // therefore survive, and startActionMode can later reopen the mode with the same
        // selection.
        if (mCheckedActionMode != null) {
            if (mCheckedActionMode.isRunning()) {
                mCheckedActionMode.setUncheckOnClose(false);
                mCheckedActionMode.finish ();
                mCheckedActionMode.setUncheckOnClose(true);
            }
        }
    }

    @Override
    public void refreshData() {
        final ProgressBar progressBar = (ProgressBar) getContentView().findViewById(R.id.bottom_sheet_progress_bar);
        mAdapter.refreshDataAsync(progressBar);
    }

    @Override
    public void setFilters(BZFilters filters) {
        mAdapter.setFilters (filters);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are passed to the checked-item mode only while it runs; otherwise they are
        // dropped.
        if (isRunningActionMode()) {
            mCheckedActionMode.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    protected void setupActionButton (Context context, FloatingActionButton actionButton) {
        if (mAdapter != null) {
            mAdapter.setupActionButton (context, actionButton);
        }
    }

    protected void actionButtonClick (Context context, DatabaseHelper databaseHelper, BZFilters filters) {
        if (mAdapter != null) {
            mAdapter.actionButtonClick (context, databaseHelper, filters);
        }
    }

    @Override
    public BZFilters getFilters() {
        return mAdapter.getFilters();
    }


    public DatabaseHelper getDatabaseHelper () {
        return mAdapter.getDatabaseHelper();
    }

    public ExpandedListActionMode getCheckedActionMode () {
        return mCheckedActionMode;
    }

    public boolean getLoadDataOnStart() {
        return mLoadDataOnStart;
    }

    /**
     * Takes effect only on the next setupContentView.
     */
    public void setLoadDataOnStart(boolean mLoadDataOnStart) {
        this.mLoadDataOnStart = mLoadDataOnStart;
    }

    /**
     * Returns the same adapter as getAdapter.
     */
    public IExpandableAdapter getIExpandableAdapter() {
        return mAdapter;
    }


}
