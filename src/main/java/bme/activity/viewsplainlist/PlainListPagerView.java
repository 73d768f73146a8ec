/*
 * Pager page that shows a PlainListAdapter in a plain list with an empty-state view; tapping a row
 * or its checkbox checks items and drives a contextual action mode. An adapter must be created
 * with instantiateAdapter before setupContentView runs, since the list, the action mode and the
 * check listener all use it. The mode starts when an item becomes checked and finishes when the
 * last checked item is unchecked. The other action-mode methods start, finish or hide it when the
 * host asks.
 */
package bme.activity.viewsplainlist;

import android.content.Context;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import biz.velrilix.budgetlib.R;

import bme.activity.actions.PlainListActionMode;
import bme.activity.activities.PermissionableActivity;
import bme.activity.viewslist.BaseListPagerView;

import java.util.List;

public abstract class PlainListPagerView extends BaseListPagerView {
    private PlainListAdapter mAdapter;
    private PlainListActionMode mCheckedActionMode;

    public PlainListPagerView(Context aContext) {
        super(aContext);
    }

    /**
     * Creates an adapter with no items; they are supplied later through getAdapter().setItems.
     */
    public void instantiateAdapter() {
        mAdapter = new PlainListAdapter(getContext());
    }

    public void instantiateAdapter(List<PlainListItem> objects) {
        mAdapter = new PlainListAdapter(getContext(), objects);
    }

    /**
     * The list shows the view with the id android.R.id.empty whenever the adapter has no items,
     * and subclasses may fill that view in setupEmptyView.
     */
    private void setEmptyView(View aContentView, ListView listView) {
        View emptyView = aContentView.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
        setupEmptyView(emptyView);
    }

    protected void setupEmptyView(View aEmptyView) {
    }


    @Override
    public boolean isRunningActionMode() {
        if (mCheckedActionMode != null) {
            return mCheckedActionMode.isRunning();
        }
        return false;
    }

    private void toggleObject(int aPosition) {
        // toggleItem returns the new state. True means an item was just checked, so the mode is
        // started unless already running. False means one was unchecked, and the mode ends only
        // when no checked item remains; for example, unticking one of two checked items leaves one
        // checked and the mode running.
        if (mAdapter.toggleItem(aPosition)) {
            if (!isRunningActionMode()) {
                ((AppCompatActivity) getContext()).startSupportActionMode(mCheckedActionMode);
            }
        } else {
            if (isRunningActionMode()) {
                if (mAdapter.getCheckedItemsCount() == 0) {
                    mCheckedActionMode.finish();
                }
            }
        }
    }

    protected void setupActionsMode(ListView list) {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                toggleObject(i);
            }
        });
        // The context must be a PermissionableActivity here, and an AppCompatActivity wherever the
        // mode is started.
        mCheckedActionMode = new PlainListActionMode((PermissionableActivity) getContext());
        mCheckedActionMode.setAdapter(mAdapter);
        // Mirrors toggleObject for taps on the checkbox itself, which change the item directly
        // rather than through toggleItem.
        mAdapter.setOnItemCheckToggled(new PlainListAdapter.PlainListAdapterOnItemCheckChangedListener() {
            @Override
            public void onItemCheckChanged(PlainListItem aItem, boolean aValue) {
                if (aValue) {
                    if (!isRunningActionMode()) {
                        ((AppCompatActivity) getContext())
                                .startSupportActionMode(mCheckedActionMode);
                    }
                } else {
                    if (mAdapter.getCheckedItemsCount() == 0 && isRunningActionMode()) {
                        mCheckedActionMode.finish();
                    }
                }
            }
        });
    }

    @Override
    protected void setupContentView(final View aContentView) {
        ListView listView = (ListView) aContentView.findViewById(android.R.id.list);
        setEmptyView(aContentView, listView);
        listView.setAdapter(mAdapter);
        // Runs after the adapter is attached, so the action mode gets the same adapter the list
        // shows.
        setupActionsMode(listView);
    }

    @Override
    protected int getContentResource(Context aContext) {
        return R.layout.contentview_plainlistview;
    }

    public PlainListAdapter getAdapter() {
        return mAdapter;
    }

    protected PlainListActionMode getCheckedActionMode() {
        return mCheckedActionMode;
    }


    @Override
    public void startActionMode() {
        if (mCheckedActionMode != null) {
            if (!mCheckedActionMode.isRunning()) {
                // The mode is started only if some items are still checked.
                if (mAdapter.getCheckedItemsCount() > 0) {
                    ((AppCompatActivity) getContext())
                            .startSupportActionMode(mCheckedActionMode);
                }
            }
        }
    }

    @Override
    public void finishActionMode() {
        if (mCheckedActionMode != null) {
            if (mCheckedActionMode.isRunning()) {
                mCheckedActionMode.finish();
            }
        }
    }

    @Override
    public void hideActionMode() {
        if (mCheckedActionMode != null) {
            if (mCheckedActionMode.isRunning()) {
                // The uncheck-on-close flag is switched off only around this finish and set back
                // to true right after, so only this close differs from a normal finish.
                mCheckedActionMode.setUncheckOnClose(false);
                mCheckedActionMode.finish();
                mCheckedActionMode.setUncheckOnClose(true);
            }
        }
    }

    public void setObjectsChecked(boolean aValue) {
        mAdapter.setObjectsChecked(aValue);
        // Action-mode handling applies only when isSupportActionMode is true: checking all items
        // starts the mode, and unchecking all finishes it.
        if (isSupportActionMode()) {
            if (mCheckedActionMode != null) {
                if (aValue) {
                    if (!mCheckedActionMode.isRunning()) {
                        ((AppCompatActivity) getContext()).
                                startSupportActionMode(mCheckedActionMode);
                    }
                } else if (mCheckedActionMode != null) {
                    mCheckedActionMode.finish();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
        // Permission results are passed on only while the mode is running.
        if (isRunningActionMode()) {
            mCheckedActionMode.onRequestPermissionsResult(aRequestCode, aPermissions, aGrantResults);
        }
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

}
