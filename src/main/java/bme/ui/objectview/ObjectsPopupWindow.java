/*
 * Shows a full-screen popup that lists named objects from the database and lets the caller react
 * to taps and check changes on them. The layout is inflated by createPopupWindow and wired up in
 * setupContentView: caption, list adapter, swipe-to-refresh and fast scroller. Setters such as
 * setListClassName, setObjects, setCaption, setCustomCondition and the listener setters must be
 * called before showPopup, because setupContentView reads their fields once, while it builds the
 * view. A new adapter is created on each showPopup, so getAdapter and refreshData only work after
 * the popup has been shown.
 */
package bme.ui.objectview;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZAdapterOnItemCheckChangedListener;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObjects;
import bme.ui.spinner.PopupWindowHelper;
import bme.ui.view.IconTextView;

import eu.davidea.fastscroller.FastScroller;

public class ObjectsPopupWindow {

    /**
     * Stays null until setupContentView runs, so refreshData and setChecked in subclasses need
     * showPopup to have been called first.
     */
    private BZFlexibleListAdapter mAdapter;
    private String mListClassName;
    private PopupWindow mPopupWindow;
    private ObjectsPopupWindowListener mObjectsPopupWindowListener;
    private BZAdapterOnItemCheckChangedListener mOnListItemCheckListener;
    protected BZFlexibleAdapter.BZFlexibleAdapterClickListener mOnListItemClickListener;

    private BZFilters mParentFilters;

    private CharSequence mCaption;

    /**
     * Query name passed to BZFlexibleListAdapter when it loads data, unless a caller overrides it.
     */
    private String mQueryName = BZNamedObjects.QUERY_DROPDOWN;
    private String mCustomCondition = "";
    /**
     * When set, the list shows these objects directly and no query is run, and hasPersistedObjects
     * reports true.
     */
    private BZNamedObjects mObjects;
    private boolean mRefreshLayoutEnabled = true;

    /**
     * Builds a fresh popup on every call and centres it on aView's window. Making it focusable
     * lets the popup take key input such as the back key.
     */
    public void showPopup(Context context, View aView, int xOffset,  int yOffset) {
        mPopupWindow = createPopupWindow(context);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(aView, Gravity.CENTER, 0, 0);
    }

    /**
     * Order matters: listeners on ObjectsPopupWindowListener see the objects before the adapter
     * exists, and see the adapter only after its data has been loaded.
     */
    protected void setupContentView(final Context context, View popupView) {

        IconTextView text =  popupView.findViewById(R.id.spinner_caption);
        if (mCaption != null) {
            text.setText(mCaption);
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }
        View listView = popupView.findViewById(android.R.id.list);
        BZNamedObjects objects;
        // Without persisted objects, an instance is looked up by mListClassName and cast to
        // BZNamedObjects, so that class name must resolve to a named-objects type.
        if (mObjects == null) {
            objects = (BZNamedObjects)BZObjects.getInstance(mListClassName);
            objects.setTreeBuilder(BZObjects.TreeBuilder.AfterSelectCustom);
        } else {
            objects = mObjects;
        }
        objects.setInitialExpanded(true);
        if (mObjectsPopupWindowListener != null) {
            mObjectsPopupWindowListener.beforeAdapterInitialized(objects);
        }

        mAdapter = new BZFlexibleListAdapter(context, mParentFilters, objects, mQueryName, mCustomCondition);
        mAdapter.setFlipViewCheckable(false);
        mAdapter.setupListView(popupView, listView, mOnListItemClickListener, mOnListItemCheckListener);

        // Persisted objects are pushed straight into the adapter with updateDataSet, while
        // class-name lookups go through refreshData and its query.
        if (mObjects == null) {
            mAdapter.refreshData();
        } else {
            mAdapter.updateDataSet(mObjects.getObjects(), false);
        }

        if (mObjectsPopupWindowListener != null) {
            mObjectsPopupWindowListener.onAdapterInitialized(mAdapter, objects);
        }

        // Swipe refresh
        final SwipeRefreshLayout swipeRefreshlayout = popupView.findViewById(R.id.main_layout);
        swipeRefreshlayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh is posted to the layout's message queue rather than run inside this
                // callback, and the spinner is cleared only after refreshData returns.
                swipeRefreshlayout.setRefreshing(true);
                // Refresh items
                swipeRefreshlayout.postDelayed(new Runnable() {
                    public void run() {
                        if (mAdapter != null) {
                            mAdapter.refreshData();
                            swipeRefreshlayout.setRefreshing(false);
                        }
                    }
                }, 0);
            }
        });

        // Swipe is only ever switched off here. When the flag is false the fast-scroller hook
        // below is skipped, so scrolling can never turn swipe back on.
        if (!mRefreshLayoutEnabled) {
            swipeRefreshlayout.setEnabled(mRefreshLayoutEnabled);
        }

        if (mRefreshLayoutEnabled) {
            FastScroller fastScroller = popupView.findViewById(R.id.fast_scroller);
            if (fastScroller != null) {
                // While the fast scroller is dragged, swipe-to-refresh is disabled so the drag
                // does not start a refresh, and it is re-enabled when scrolling stops.
                fastScroller.addOnScrollStateChangeListener(new FastScroller.OnScrollStateChangeListener() {
                    @Override
                    public void onFastScrollerStateChange(boolean scrolling) {
                        // Ignore refreshLayout if scrolling is true
                        swipeRefreshlayout.setEnabled(!scrolling);
                    }
                });
            }
        }
    }

    /**
     * The view is inflated with no parent and fully set up before the full-screen PopupWindow
     * wraps it, so the content is ready when it is shown.
     */
    private PopupWindow createPopupWindow(Context context) {
        // Create popupWindow view
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(getContentResource(), null, false);
        setupContentView(context,  popupView);

        PopupWindow popupWindow = PopupWindowHelper.instaniateFullScreenPopupWindow(context, popupView);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

        return popupWindow;
    }

    /**
     * Subclasses override this, and the layout must provide spinner_caption, android.R.id.list and
     * a SwipeRefreshLayout as main_layout. fast_scroller is optional.
     */
    protected int getContentResource() {
        return R.layout.spinner_object_view;
    }

    public void setListClassName(String className) {
        mListClassName = className;
    }

    public void setParentFilters(BZFilters filters) {
        mParentFilters = filters;
    }

    public BZFlexibleListAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnListItemClickListener(BZFlexibleAdapter.BZFlexibleAdapterClickListener listener) {
        mOnListItemClickListener = listener;
    }

    public void setOnListItemCheckListener(BZAdapterOnItemCheckChangedListener listener) {
        mOnListItemCheckListener = listener;
    }

    public void dismiss() {
        if(mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    public void setObjectsPopupWindowListener(ObjectsPopupWindowListener listener) {
        mObjectsPopupWindowListener = listener;
    }

    public String getListClassName() {
        return mListClassName;
    }

    public void setCaption(CharSequence aValue) {
        mCaption = aValue;
    }

    /**
     * Defaults to true. Before any popup is shown it asks the class found by mListClassName, and
     * afterwards the adapter's objects. For example, with no adapter and no class name set, it
     * returns true.
     */
    public boolean isReadOnly() {
        boolean retVal = true;
        if (mAdapter == null) {
            if (getListClassName() != null) {
                 BZObjects objects = BZObjects.getInstance(getListClassName());
                 if (objects != null) {
                     retVal = objects.isReadOnly();
                 }
            }
        } else {
            if (mAdapter.getObjects() != null) {
                retVal = mAdapter.getObjects().isReadOnly();
            }
        }
        return retVal;
    }

    public void setObjects(BZNamedObjects objects) {
        mObjects = objects;
    }

    public boolean hasPersistedObjects() {
        return mObjects != null;
    }

    public void setRefreshLayoutEnabled(boolean aValue) {
        mRefreshLayoutEnabled = aValue;
    }

    /**
     * beforeAdapterInitialized runs before the adapter is built; onAdapterInitialized runs after
     * its data has been loaded or set.
     */
    public interface ObjectsPopupWindowListener {
        void onAdapterInitialized(BZFlexibleListAdapter adapter, BZNamedObjects objects);
        void beforeAdapterInitialized(BZNamedObjects objects);
    }

    public void setCustomCondition(String customCondition) {
        mCustomCondition = customCondition;
    }

    /**
     * Needs showPopup to have run first, since mAdapter is only created there.
     */
    public void refreshData() {
        mAdapter.refreshData();
    }

}
