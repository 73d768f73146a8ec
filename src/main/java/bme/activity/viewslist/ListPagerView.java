/*
 * Builds a pager page around a flat list adapter, which is either built by instantiateAdapter or
 * passed in through setAdapter. setupContentView loads or rebinds data, binds the list with the
 * stored click and check listeners, always wires checked-object action mode, and enables
 * swipe-to-refresh only for refreshable adapters. The action mode starts when an object becomes
 * checked and finishes when the checked count reaches zero. This holds whether the change comes
 * from adapter callbacks, toggleObject or setObjectsChecked.
 */
package bme.activity.viewslist;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import biz.velrilix.budgetlib.R;

import bme.activity.actions.ListActionMode;
import bme.activity.activities.PermissionableActivity;
import bme.database.adapters.BZAdapterAfterSelect;
import bme.database.adapters.BZAdapterOnItemCheckChangedListener;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IListAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.davidea.fastscroller.FastScroller;

public class ListPagerView extends BaseListPagerView {
    private IListAdapter mAdapter;
    private ListActionMode mCheckedActionMode;

    /**
     * Both listeners are handed unchanged to the adapter's setupListView. This class never assigns
     * them.
     */
    private BZAdapterOnItemCheckChangedListener mOnListItemCheckListener;
    private BZFlexibleAdapter.BZFlexibleAdapterClickListener mOnListItemClickListener;
    /**
     * Read only by setupContentView. True loads asynchronously; false only calls updateDataSet.
     */
    private boolean mLoadDataOnStart = true;

    public ListPagerView(Context context) {
        super(context);
    }

    protected void setAdapter(IListAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Builds the adapter with the given filters and keeps it as this page's adapter. The caller
     * receives that same instance.
     */
    public IListAdapter instantiateAdapter(BZNamedObjects namedObjects, BZFilters filters, String databaseTableName, String databaseOrderColumn) {
        Context context = getContext();
        getContentResource(context);
        mAdapter = new BZFlexibleListAdapter(context, filters, namedObjects, databaseTableName, databaseOrderColumn);

        return mAdapter;
    }

    @Override
    public boolean isRunningActionMode() {
        if (mCheckedActionMode != null) {
            return mCheckedActionMode.isRunning();
        }
        return false;
    }

    /**
     * A true result from the adapter opens the mode if it is closed. A false result closes the
     * mode only when the checked count has dropped to zero.
     */
    private void toggleObject(int position) {
        if (mAdapter.toggleObject(position)) {
            if (!isRunningActionMode()) {
                ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
            }
        } else {
            if (isRunningActionMode()) {
                if (mAdapter.getCheckedObjectsCount() == 0) {
                    mCheckedActionMode.finish();
                }
            }
        }
    }

    protected void setupActionsMode(View view) {
        mAdapter.setupActionsMode (this, view);

        // The context must be a PermissionableActivity here and an AppCompatActivity wherever the
        // mode is started.
        mCheckedActionMode = new ListActionMode((PermissionableActivity)getContext());
        mCheckedActionMode.setAdapter(mAdapter);

        mAdapter.setOnItemCheckToggled(new BZAdapterOnItemCheckChangedListener() {
            @Override
            public void onItemCheckChanged (BZObject item, boolean isChecked) {

                if (isChecked) {
                    if (!isRunningActionMode()) {
                        ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
                    }
                } else {
                    // For example, with 2 objects checked, unchecking one keeps the mode open, and
                    // unchecking the second closes it.
                    if ((mAdapter.getCheckedObjectsCount() == 0) && isRunningActionMode()) {
                        mCheckedActionMode.finish();
                    }
                }
            }
        });

        mAdapter.setAfterSelectListener(new BZAdapterAfterSelect() {
            @Override
            public void afterSelect() {
                if ((mAdapter.getCheckedObjectsCount() == 0) && isRunningActionMode()) {
                    mCheckedActionMode.finish();
                }
            }
        });
    }

    @Override
    protected void setupContentView(View view) {
        final View listView = view.findViewById(android.R.id.list);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.bottom_sheet_progress_bar);

        if (mLoadDataOnStart) {
            // The first load uses refreshDataAsync with the progress bar. Swipe refresh and
            // refreshData use the adapter's refreshData instead.
            mAdapter.refreshDataAsync(progressBar);
        } else {
            mAdapter.updateDataSet ();
        }

        mAdapter.setupListView(view, listView, mOnListItemClickListener, mOnListItemCheckListener);
        // Called regardless of isSupportActionMode, so mCheckedActionMode is non-null after the
        // first setup.
        setupActionsMode (listView);

        final SwipeRefreshLayout swipeRefreshlayout = (SwipeRefreshLayout) view.findViewById(R.id.main_layout);
        // The refresh layout is optional. A non-refreshable adapter gets the gesture disabled
        // instead of a listener.
        if (swipeRefreshlayout != null) {
            if (mAdapter.isRefreshable()) {
                swipeRefreshlayout.setColorSchemeResources(
                        R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
                swipeRefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        swipeRefreshlayout.setRefreshing(true);

                        // The zero-delay post defers the reload to a later UI-queue pass. The
                        // indicator is cleared as soon as refreshData returns.
                        swipeRefreshlayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.refreshData();

                                swipeRefreshlayout.setRefreshing(false);

                            }
                        }, 0L);
                    }
                });
            } else {
                swipeRefreshlayout.setEnabled(false);
            }
        }

        FastScroller scroller = (FastScroller) view.findViewById(R.id.fast_scroller);
        // The scroller link is made only when both the scroller and the refresh layout exist.
        if (scroller != null && swipeRefreshlayout != null) {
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

    public IListAdapter getAdapter() {
        return mAdapter;
    }

    protected ListActionMode getCheckedActionMode () {
        return mCheckedActionMode;
    }

    @Override
    public void startActionMode () {
        if (mCheckedActionMode != null) {
            if (!mCheckedActionMode.isRunning() && mAdapter.getCheckedObjectsCount() > 0) {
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
        if (mCheckedActionMode != null) {
            if (mCheckedActionMode.isRunning()) {
                // Finishes the mode without unchecking objects, then restores uncheck-on-close for
                // later finishes.
                mCheckedActionMode.setUncheckOnClose(false);
                mCheckedActionMode.finish ();
                mCheckedActionMode.setUncheckOnClose(true);
            }
        }
    }

    @Override
    public void refreshData() {
        mAdapter.refreshData();
    }

    /**
     * Checks or unchecks every object through the adapter, then syncs the mode only when action
     * mode is supported. Checking opens the mode if it is closed; unchecking finishes it directly.
     */
    public void setObjectsChecked (boolean checked) {
        mAdapter.setObjectsChecked(checked);

        if (isSupportActionMode ()) {
            if (mCheckedActionMode != null) {
                if (checked) {
                    if (!isRunningActionMode()) {
                        ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
                    }
                } else {
                    mCheckedActionMode.finish();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to the checked-object mode only while it runs; otherwise they are ignored.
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

    public DatabaseHelper getDatabaseHelper () {
        return mAdapter.getDatabaseHelper();
    }

    @Override
    public BZFilters getFilters() {
        return mAdapter.getFilters();
    }

    @Override
    public void setFilters(BZFilters filters) {
        mAdapter.setFilters (filters);
    }

    @Override
    protected int getContentResource (Context context) {
        return R.layout.namedobjects_refresh_v2;
    }
}
