/*
 * Adapts a BZExpandableItems collection of groups and children, loaded from the database through
 * DatabaseHelper, to a RecyclerView driven by the FlexibleAdapter base. Rows are selected with a
 * SQL condition built from a custom condition, the quick-search text and the BZFilters, either
 * synchronously through loadData or on a background DataLoader whose result is published in
 * onPostExecute. Most capability, menu, click and mode calls go straight to the items collection.
 * setupListView and setupActionsMode must run after construction to wire the view, the
 * decorations, the persisted expansion settings and the click handling. onDestroy closes the
 * database helper.
 */
package bme.database.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.PagerView;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZTreeObject;
import bme.database.sqlbase.BZTreeObjects;
import bme.database.sqlflexible.BZSection;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.ListViews;
import bme.database.virtualobjects.RateCalculation;
import bme.database.virtualobjects.Sortings;
import bme.service.settings.ExpandableListSettings;
import bme.ui.flexibleadapter.BZSmoothScrollLinearLayoutManager;
import bme.ui.flexibleadapter.ExpandableItemDecoration;
import bme.ui.preferences.AppPreferences;
import bme.ui.preferences.BZAppPreferences;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.utils.FlexibleUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BZFlexibleExpandableAdapter extends BZFlexibleAdapter implements IExpandableAdapter {
    public static double ZERO = 0.00001;
    private ExpandableListSettings mListViewAddtionalSettings;
    private IItemStateListener mItemStateListener;
    private DecimalFormat mCurrencyFormat;
    private ListViewSetting mListViewSetting;
    private BZAdapterAfterSelect mAfterSelect;
    private DatabaseHelper mDatabaseHelper;
    private BZExpandableItems mExpandableItems;
    private DataLoaderListener mDataLoaderListener;
    private DataLoader mDataLoader;
    private Context mContext;
    private BZFilters mParentFilters;
    private BZFilters mFilters;
    private String mQueryID;
    private String mCustomCondition;
    private Sortings mSortings;
    private BZExpandableItems mOriginalItems;
    private BZPeriodFormatter mPeriodFormatter;
    private Calendar mCurrentDate;

    /**
     * Builds an adapter around an items collection the caller already has. Query ID and custom
     * condition are kept for every later load, and filters start empty. Sections are switched on
     * only when the collection supports them for this query. mListViewSetting stays null, so
     * getListViewSetting returns null for adapters made this way.
     */
    public BZFlexibleExpandableAdapter(Context context, BZExpandableItems items, String queryID, String customCondition) {
        super(null, null, false);

        mContext = context;
        mDatabaseHelper = new DatabaseHelper(mContext);

        mExpandableItems = items;
        mQueryID = queryID;
        mCustomCondition = customCondition;
        mFilters = new BZFilters();

        if (mExpandableItems != null && mExpandableItems.isSectionsSupportedForFlexAdapter(queryID))
            mExpandableItems.setAddSections(true);

        items.setDefaultModes();
        mListViewSetting = null;
    }

    /**
     * Builds an adapter from a stored ListViewSetting. It reads the row by ID, takes its filters,
     * and resolves the items class from the setting's list view ID through ListViews and the
     * BZObjects factory. It then restores the group mode from the "activeGroup" extra and the
     * children mode from the "activePage" extra, each mapped through BZStableIds. A JSONException
     * resets both to the defaults. mQueryID and mCustomCondition stay null on this path.
     */
    public BZFlexibleExpandableAdapter(Context context, long listViewSettingID) {
        super(null, true);

        mContext = context;
        mDatabaseHelper = new DatabaseHelper(mContext);

        mListViewSetting = new ListViewSetting();
        mListViewSetting.selectID(mDatabaseHelper, listViewSettingID);

        mFilters = mListViewSetting.getFilters();
        Class<?> listViewClass = ListViews.getListViewClass(mListViewSetting.getListView().getID());
        mExpandableItems = (BZExpandableItems) BZObjects.getInstance(listViewClass.getName());

        try {
            JSONObject tempExtras = mListViewSetting.getExtras();
            if (tempExtras.has("activeGroup")) {
                int mode = tempExtras.getInt("activeGroup");
                mExpandableItems.setMode(BZStableIds.getResourceId(mode));
            }

            if (tempExtras.has("activePage")) {
                int mode = tempExtras.getInt("activePage");
                mExpandableItems.setChildrensMode(BZStableIds.getResourceId(mode));
            }
        } catch (JSONException e) {
            mExpandableItems.setDefaultModes();
            e.printStackTrace();
        }
    }

    /**
     * Closes the helper shared by every load, count and lookup here, so the adapter must not query
     * after this call.
     */
    public void onDestroy() {
        mDatabaseHelper.close();
    }

    public ListViewSetting getListViewSetting() {
        return mListViewSetting;
    }


    /**
     * Joins up to three parts with " AND ": the custom condition, the quick-search condition
     * wrapped in parentheses, and the filter conditions added unwrapped. For example "a=1", "name
     * LIKE 'x%'" and "b=2" give "a=1 AND (name LIKE 'x%') AND b=2". A part is added only when it
     * is non-null and non-empty. The items get hooks before and after the filters render, and a
     * final chance to edit the whole builder.
     */
    protected String getCondition() {
        StringBuilder condition = new StringBuilder();

        // CustomCondition
        if (mCustomCondition != null && !mCustomCondition.isEmpty()) {
            condition.append(mCustomCondition);
        }
        // Add filter by search
        if (mExpandableItems.isQuickSearchFilterOnDataSelectingSupported()) {
            if (mExpandableItems.getQuickSearchFilter() != null) {
                String filterCondition = mExpandableItems.getQuickSearchCondition();
                if (filterCondition != null && !filterCondition.isEmpty()) {
                    if (condition.length() > 0)
                        condition.append(" AND ");
                    condition.append("(").append(filterCondition).append(")");
                }
            }
        }
        // Add filter by settings
        if (mFilters != null) {
            // This hook runs before getConditions so the items can adjust the filters that are
            // about to be rendered; afterGetCondition is the matching hook once rendering is done.
            mExpandableItems.beforeGetCondition(mFilters);
            String filterCondition = mFilters.getConditions(mContext, true);
            if (!filterCondition.isEmpty()) {
                if (condition.length() > 0)
                    condition.append(" AND ");
                condition.append(filterCondition);
            }
            mExpandableItems.afterGetCondition(mFilters);
        }
        mExpandableItems.onReadyGetCondition(condition,mFilters);
        return condition.toString();
    }

    /**
     * Synchronous load on the calling thread. The after-select callback runs before sorting here,
     * while the DataLoader path sorts first and then calls it.
     */
    private void loadData() {
        mExpandableItems.getSimpleObjects(mDatabaseHelper, mFilters, mQueryID, getCondition());

        if (mAfterSelect != null) {
            mAfterSelect.afterSelect();
        }
        if (mSortings != null) {
            mExpandableItems.sortByFields(mSortings);
        }
    }

    public void updateDataSet() {
        // Republishes the objects already in memory without querying, passing true to the base
        // updateDataSet where refreshData and the loader pass false.
        updateDataSet(mExpandableItems.getObjects(), true);
    }

    public void beforeSetFilters(BZFilters filters) {
        if (mExpandableItems != null && filters != null) {
            mExpandableItems.beforeSetFilters(filters);
        }
    }

    public long getCurrencyId() {
        return mExpandableItems != null ? mExpandableItems.getCurrencyId():-1;
    }
    public boolean getCurrencyActive() {
        return mExpandableItems != null ? mExpandableItems.getCurrencyActive():false;
    }
    public boolean getChildrensModeActive() {
        return mExpandableItems != null ? mExpandableItems.getChildrensModeActive():false;
    }

    public long getCurrencyRateCalculationId() {
        return mExpandableItems != null ? mExpandableItems.getCurrencyRateCalculationId():-1;
    }

    public void setCurrency(Currency currency) {
        if (mExpandableItems != null) {
            mExpandableItems.setCurrency(currency);
        }
    }

    public void setCurrencyActive(boolean currencyActive) {
        if (mExpandableItems != null) {
            mExpandableItems.setCurrencyActive(currencyActive);
        }
    }

    public void setCurrencyRateCalculation(RateCalculation rateCalculation) {
        if (mExpandableItems != null) {
            mExpandableItems.setCurrencyRateCalculation(rateCalculation);
        }
    }

    public void setChildrensModeActive(boolean active) {
        if (mExpandableItems != null) {
            mExpandableItems.setChildrensModeActive(active);
        }
    }

    public boolean hasGlobalPreference() {
        return mExpandableItems != null ? mExpandableItems.hasGlobalPreference():false;
    }

    public int getGlobalPreferenceId() {
        return mExpandableItems != null ? mExpandableItems.getGlobalPreferenceId():-1;
    }

    /**
     * Re-queries synchronously, then republishes with the flag false.
     */
    public void refreshData() {
        loadData();
        updateDataSet(mExpandableItems.getObjects(), false);
    }

    /**
     * While a loader exists and has not reached onPostExecute, the adapter reports non-empty so
     * the empty view is not shown during a load.
     */
    public boolean isEmpty() {
        if (mDataLoader == null || mDataLoader.getIsPostExecute()) {
            return super.isEmpty();
        }
        return false;
    }

    /**
     * Starts a background load, or marks the running one for restart. A loader that is pending or
     * running is not stopped; its onPostExecute throws away its own result and starts a fresh
     * loader instead, so rapid refreshes collapse into one final query.
     */
    public void refreshDataAsync(ProgressBar progressBar) {
        if (mDataLoader != null) {
            if (mDataLoader.getStatus() != AsyncTask.Status.FINISHED) {
                mDataLoader.setRestartRestartRequired(true);
            } else {
                mDataLoader = new DataLoader();
                mDataLoader.setProgressBar(progressBar);
                mDataLoader.executeInParalel();
            }
        } else {
            mDataLoader = new DataLoader();
            mDataLoader.setProgressBar(progressBar);
            mDataLoader.executeInParalel();
        }
    }

    /**
     * Loads lazily: with no groups and no loader in flight it queries synchronously before
     * counting. While a loader is running it returns the current count, possibly 0, without
     * blocking.
     */
    public int getGroupCount() {
        if (mExpandableItems.getCount() == 0 &&
                (mDataLoader == null || mDataLoader.getStatus() == AsyncTask.Status.FINISHED)) {
            loadData();
        }
        return mExpandableItems.getCount();
    }

    /**
     * Computes the count through the group using the same filters, query ID and full condition as
     * the group query, so children match the active filters. The condition is rebuilt on every
     * call.
     */
    public int getChildrenCount(int groupPosition) {
        BZExpandableItem object = (BZExpandableItem) mExpandableItems.getObject(groupPosition);
        return object.getChildrenCount(mDatabaseHelper, mExpandableItems, mFilters, mQueryID, getCondition());
    }

    public Object getChild(int groupPosition, int childPosition) {
        BZExpandableItem object = (BZExpandableItem) mExpandableItems.getObject(groupPosition);

        return object.getChildren().getObject(childPosition);
    }

    // Performs the called button in the toolbar
    public void actionButtonClick(Context context, DatabaseHelper databaseHelper, BZFilters parentFilters) {
        if (mExpandableItems != null)
            mExpandableItems.actionButtonClick(context, databaseHelper, parentFilters);
    }

    // Initializes the action button if the items support it
    public void setupActionButton(Context context, FloatingActionButton actionButton) {
        if (mExpandableItems != null)
            mExpandableItems.setupActionButton(context, actionButton);
    }

    public void setDataLoaderListener(DataLoaderListener dataLoaderListener) {
        mDataLoaderListener = dataLoaderListener;
    }

    /**
     * Stores a new BZFilters filled through copyFrom rather than the caller's instance. The items
     * then initialize mFilters from these parent filters.
     */
    public void setParentFilters(BZFilters parentFilters) {
        mParentFilters = new BZFilters();
        mParentFilters.copyFrom(parentFilters);
        mExpandableItems.initializeFilter(mContext, mFilters, mParentFilters, true);
    }

    public void setFilters(BZFilters filters) {
        mFilters = filters;
    }

    public BZFilters getFilters() {
        return mFilters;
    }

    // Combines the current filters with the selected child object of the given group
    public BZFilters getCombinedFilters(long groupId, long id) {
        if (mFilters == null) {
            return null;
        }

        BZExpandableItem group = (BZExpandableItem) mExpandableItems.getObjectByID(groupId);
        BZObject selectedObject = group.getChildren().getObjectByID(id);

        BZObject combinedFilter = BZObject.getInstance(getObjectClassName());
        combinedFilter.setObjectMappingListener(new BZObjectMappingListener() {
            @Override
            public void onMapNested(BZObject object, DatabaseHelper databaseHelper, String field, BZObject nestedObject, long id, boolean fromResultSet) {
                nestedObject.setID(id);
            }

            @Override
            public void onMap(BZObject object, Cursor cursor, DatabaseHelper databaseHelper, boolean fromResultSet) {
                object.setAsObjectFromResultSet(cursor, databaseHelper, fromResultSet);
            }
        });

        combinedFilter.selectID(mDatabaseHelper, selectedObject.getID(), true);

        return mFilters.combineWith(combinedFilter);
    }

    /**
     * ids is placed verbatim into an SQL IN list. If the ID field were "_id" with alias "t", the
     * value "3,7" would produce "t._id IN (3,7)". Returns null when there are no filters or the
     * items provide no dummy child collection. The collection is filled with the mapping listener
     * below and merged into the filters.
     */
    public BZFilters getCombinedFilters(String ids) {
        if (mFilters == null) {
            return null;
        }

        BZObjects dummyChilds =  mExpandableItems.getDummyChildsObject();
        if(dummyChilds == null) {
            return null;
        }

        dummyChilds.setObjectMappingListener(new BZObjectMappingListener() {
            @Override
            public void onMapNested(BZObject object, DatabaseHelper databaseHelper, String field, BZObject nestedObject, long id, boolean fromResultSet) {
                nestedObject.setID(id);
            }

            @Override
            public void onMap(BZObject object, Cursor cursor, DatabaseHelper databaseHelper, boolean fromResultSet) {
                object.setAsObjectFromResultSet(cursor, databaseHelper, fromResultSet);
            }
        });
        String idFieldName =  dummyChilds.getIdFieldName();
        dummyChilds.getObjects(mDatabaseHelper, dummyChilds.getAlias(idFieldName) + "." + idFieldName + " IN (" + ids + ")");

        return mFilters.combineWith(dummyChilds);
    }

    // pick up group items from the select after the initializing list view
    public BZExpandableItems getExpandableItems() {
        return mExpandableItems;
    }

    public boolean deleteCheckedObjects() {
        return mExpandableItems.deleteCheckedChildren(mDatabaseHelper);

    }

    public ArrayList<BZObject> getCheckedObjects() {
        return mExpandableItems.getCheckedObjects();
    }

    /**
     * Builds an instance of the child class carrying only the checked IDs, so it can serve as a
     * single multi-ID value, for example in a filter.
     */
    public BZNamedObject getCheckedIdsAsObject() {
        BZNamedObject result = (BZNamedObject) BZObject.getInstance(mExpandableItems.getChildsClassName());

        result.setIDs(mExpandableItems.getCheckedIDs());
        return result;
    }

    public String getCheckedChildrenIDs() { return mExpandableItems.getCheckedIDs(); }

    public int getCheckedChildrenCount() {
        return mExpandableItems.getCheckedCount();
    }

    /**
     * Does nothing on an empty list, which also skips the full notifyDataSetChanged.
     */
    public void setChildrenChecked(boolean checked) {
        if (mExpandableItems.getObjects().size() > 0) {
            mExpandableItems.setChidrenChecked(this, checked);
            notifyDataSetChanged();
        }
    }

    /**
     * Flips only the object's checked flag; redrawing and parent totals are left to the caller.
     */
    public void toggleObject(BZObject object) {
        object.setChecked(!object.getChecked());
    }

    public boolean toggleObject(int groupPosition, int childPosition) {
        return mExpandableItems.toggleObject(groupPosition, childPosition);
    }

    public BZObjects instaniateChildren() {
        return mExpandableItems == null ? null : mExpandableItems.instaniateChildren();
    }

    // pick up the full class name (path) of the group items after initializing the list view
    public String getExpandableItemsClassName() {
        return mExpandableItems != null ? mExpandableItems.getClass().getName() : null;
    }

    // pick up the full name of the item collection in the group items class after initializing the list view
    public String getObjectClassName() {
        return mExpandableItems != null ? mExpandableItems.getChildsClassName() : null;
    }

    public String getCustomCondition() {
        return mCustomCondition;
    }

    public void setCustomCondition(String customCondition) {
        mCustomCondition = customCondition;
    }

    public void onCreateOptionsMenu(Context context, Menu menu, int resId) {
        if (mExpandableItems != null)
            mExpandableItems.onCreateOptionsMenu(context, menu, resId);
    }

    public boolean onOptionsItemSelected(Context context,MenuItem item) {
        return mExpandableItems != null ?
                mExpandableItems.onOptionsItemSelected(context,item) : false;
    }

    /**
     * Created on first use. "0.0000" always prints four decimals, so 1.5 becomes "1.5000".
     */
    public DecimalFormat getCurrencyFormat() {
        if (mCurrencyFormat == null)
            mCurrencyFormat = new DecimalFormat("0.0000");
        return mCurrencyFormat;
    }

    public void setAfterSelectListener(BZAdapterAfterSelect afterSelect) {
        mAfterSelect = afterSelect;
    }

    public Context getContext() { return mContext; }
    public DatabaseHelper getDatabaseHelper() { return mDatabaseHelper; }

    public boolean isChildrenExchangeable() {
        return mExpandableItems.isChildrenExchangeable();
    }

    @Override
    public boolean isChildrenReplaceable() {
        return mExpandableItems.isChildrenReplaceable();
    }

    @Override
    public boolean isChildrenReadOnly() {
        return mExpandableItems.isChildrenReadOnly();
    }

    @Override
    public boolean isChildrenMassEditable() {
        return mExpandableItems.isChildrenMassEditable();
    }

    /**
     * Marks the children expanded in the items model before the base adapter expands the rows, so
     * both agree on what is open.
     */
    @Override
    public int expandAll(){
        mExpandableItems.expandChildren();
       return super.expandAll();
    }

    @Override
    public void expandGroup(int groupPosition){
        expand(groupPosition);
    }

    /**
     * Collapses by the object's current global position, so the object must be in the adapter's
     * list.
     */
    @Override
    public void collapseGroup(BZObject object){
        collapse(getGlobalPositionOf(object));
    }

    public boolean isListViewSettingsSupported() {
        return mExpandableItems.isListViewSettingsSupported();
    }

    @Override
    public boolean isRangeSelectionSupported() {
        return mExpandableItems.isRangeSelectionSupported();
    }

    @Override
    public void setModeNoRefresh(int newMode, boolean showFolders) {
        mExpandableItems.setMode(newMode);
        mExpandableItems.setShowFolders(showFolders);
    }

    @Override
    public int getMode() {
        return mExpandableItems.getMode();
    }

    @Override
    public boolean getShowFolders() {
        return mExpandableItems.getShowFolders();
    }

    @Override
    public void setChildrensMode(int newMode,boolean showChildrenFolders) {
        mExpandableItems.setChildrensMode(newMode);
        mExpandableItems.setChildrenShowFolders(showChildrenFolders);
    }

    @Override
    public int getChildrensMode() {
        return mExpandableItems.getChildrensMode();
    }

    @Override
    public boolean getChildrenShowFolders() {
        return mExpandableItems.getChildrenShowFolders();
    }

    @Override
    public int getEmptyResourceId() {
        return mExpandableItems != null ? mExpandableItems.getEmptyResourceId() : -1;
    }

    @Override
    public int getEmptyFilterResourceId() {
        return mExpandableItems != null ? mExpandableItems.getEmptyFilterResourceId() : -1;
    }

    @Override
    public boolean setupEmptyView(View emptyView, View emptyFilterView) {
        boolean result = mExpandableItems != null ? mExpandableItems.setupEmptyView(getContext(), emptyView) : false;
        emptyView.setAlpha(0f);
        if (emptyFilterView != null) {
            emptyFilterView.setAlpha(0f);
            // Here mExpandableItems is dereferenced without the null check used for the empty view
            // above, so a filter view requires items to be present.
            mExpandableItems.setupEmptyFilterView(getContext(), emptyFilterView);
        }

        EmptyViewHelper.create(this, emptyView, null, new EmptyViewHelper.OnEmptyViewListener() {
            @Override
            public void onUpdateEmptyDataView(int size) {
                if (size > 0) {
                    emptyView.setVisibility(View.GONE);
                } else if (mDataLoader == null) {
                    emptyView.setVisibility(View.VISIBLE);
                } else if (mDataLoader.getIsPostExecute()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                // Hides the fast scroller on each update when auto-hide is on and it is showing,
                // so it does not stay visible over changed data.
                FastScroller fastScroller = getFastScroller();
                if (fastScroller != null) {
                    if(fastScroller.isAutoHideEnabled() && !fastScroller.isHidden()) {
                        fastScroller.hideScrollbar();
                    }
                }
        }

            @Override
            public void onUpdateEmptyFilterView(int size) {
                if (null != emptyFilterView) {
                    if (size > 0) {
                        emptyFilterView.setAlpha(0f);
                        emptyFilterView.setVisibility(View.GONE);
                    } else {
                        emptyFilterView.setAlpha(1f);
                        emptyFilterView.setVisibility(View.VISIBLE);
                    }
                }
            }

        });
        return result;
    }

    public int getEmptyDescriptionResourceId() {
        return mExpandableItems != null ? mExpandableItems.getEmptyDescriptionResourceId() : -1;
    }

    public long getListViewId(int listViewIndex) {
        return ListViews.getListViewId(mExpandableItems.getClass(), listViewIndex);
    }

    @Override
    public void setMasterId(long masterId) {
        if (mExpandableItems != null)
            mExpandableItems.setMasterId(masterId);
    }

    @Override
    public long getMasterId() {
        return mExpandableItems != null ? mExpandableItems.getMasterId() : -1;
    }

    // Some first group in the selection, used to define abilities
    private BZExpandableItem getFirstExpandableItem() {
        BZExpandableItem expandableItem = null;
        for (BZObject object: mExpandableItems.getObjects()) {
            if (BZExpandableItem.class.isAssignableFrom(object.getClass())) {
                expandableItem = (BZExpandableItem) object;
                break;
            }
        }
        return expandableItem;
    }

    // Check if this adapter supports accounting for selected items
    public boolean isCheckedTotallingSupported() {
        if (mExpandableItems != null) {
            BZExpandableItem expandableItem = getFirstExpandableItem();
            return expandableItem != null && expandableItem.getCheckedTotals() != null;
        }
        return false;
    }

    @Override
    public boolean isStoringSettingsInPreferenceSupported() {
        return mExpandableItems != null ? mExpandableItems.isStoringSettingsInPreferenceSupported() : false;
    }

    @Override
    public void onCreateActionMode(Context context, ActionMode actionMode, Menu menu) {
        if (mExpandableItems != null) {
            mExpandableItems.onCreateActionMode(context, actionMode, menu);
        }
    }

    @Override
    public void onActionItemClicked(ActionMode actionMode, MenuItem menuItem, int groupAction) {
        if (mExpandableItems != null) {
            mExpandableItems.onActionItemClicked(getContext(), actionMode, menuItem, groupAction);
        }
    }

    public BZPeriodFormatter getPeriodFormatter() {
        if (mPeriodFormatter == null) {
            mPeriodFormatter = new BZPeriodFormatter();
        }
        return mPeriodFormatter;
    }


    /**
     * Expects the object to have an expandable parent and walks up until a parent has none. That
     * topmost group is returned; the object itself never is.
     */
    public BZExpandableItem getRootParent(BZObject object) {
        BZExpandableItem result = object.getExpandableParent();
        while (null != result.getExpandableParent()) {
            result = result.getExpandableParent();
        }

        return result;
    }

    public BZExpandableItem getExpandableParent(BZObject object) {
        return object.getExpandableParent();
    }

    /**
     * Walks every ancestor from the nearest one upward and redraws only those that report a change
     * after a child's checked state changed, such as groups with check totals.
     */
    public void updateParents(BZObject object) {
        BZExpandableItem parent = object.getExpandableParent();

        while (null != parent) {
            if (null != parent && parent.updateRequiredAfterChildCheckChanged()) {
                super.updateItem(parent);
            }
            parent = parent.getExpandableParent();
        }
    }

    /**
     * Opens ObjectEditorActivity in edit mode. The editor receives the concrete class name and the
     * ID to reload the object, and the filters as parent filters.
     */
    public void editObject(Activity parentActivity, BZFilters filter, BZObject object) {
        Intent objectEditor = new Intent(parentActivity, ObjectEditorActivity.class);

        objectEditor.putExtra("className", object.getClass().getName());
        objectEditor.putExtra("objectID", object.getID());
        objectEditor.putExtra("parentFilters", filter);
        objectEditor.putExtra("activityID", "edit");
        parentActivity.startActivity(objectEditor);
    }

    /**
     * Tree objects always open the editor. Any other object gets the first chance through its own
     * onClick; only when that returns false is the click handed to the collection that holds it at
     * this level. That collection is the top-level items when there is no parent, otherwise the
     * parent's children. An expandable collection handles the click itself; a plain collection
     * opens its editor.
     */
    public void onChildClick(Activity activity, View view, BZNamedObject object) {
        if (BZTreeObject.class.isAssignableFrom(object.getClass())) {
            editObject(activity, getFilters(), object);

        } else if (!object.onClick(activity, view, mDatabaseHelper, getFilters())) {
            BZExpandableItem parent = object.getExpandableParentOfLevel();
            BZNamedObjects children;
            if (null == parent) {
                children = getExpandableItems();
            } else {
                children = parent.getChildren();
            }

            // This branch casts the clicked object to BZExpandableItem, so children of an
            // expandable collection are expected to be expandable items.
            if (BZExpandableItems.class.isAssignableFrom(children.getClass())) {
                ((BZExpandableItems) children).onChildClick(activity, view, getFilters(), mCustomCondition,
                        mExpandableItems, parent, (BZExpandableItem) object);
            } else {
                children.editObject(activity, getFilters(), mCustomCondition, object);
            }
        }
    }

    /**
     * Same routing as onChildClick without the tree-object and plain-collection cases. A long
     * click the object does not handle is dropped unless its collection is expandable.
     */
    public void onChildLongClick(Activity activity, View view, BZNamedObject object) {
        if (!object.onLongClick(activity, view, mDatabaseHelper, getFilters())) {
            BZExpandableItem parent = object.getExpandableParentOfLevel();
            BZNamedObjects children;
            if (null == parent) {
                children = getExpandableItems();
            } else {
                children = parent.getChildren();
            }

            if (BZExpandableItems.class.isAssignableFrom(children.getClass())) {
                ((BZExpandableItems) children).onChildLongClick(activity, view, getFilters(), mCustomCondition,
                        mExpandableItems, parent, (BZExpandableItem) object);

            }
        }
    }

    /**
     * Handled only when the group's children form an expandable collection; otherwise nothing
     * happens.
     */
    public void onGroupLongClick(Activity activity, View listView, BZExpandableItem group) {
        BZNamedObjects children = group.getChildren();

        if (BZExpandableItems.class.isAssignableFrom(children.getClass())) {
            ((BZExpandableItems) children).onGroupLongClick(activity, listView, getFilters(), mCustomCondition,
                    mExpandableItems, group);
        }
    }

    /**
     * When settings persist to preferences, the stored set is read before adding and saved after,
     * so it stays current if other code wrote it. Otherwise the ID is kept only in memory.
     * Settings are null until setupListView, so expansions before then are not recorded. The
     * listener is notified in both cases.
     */
    public void onExpand(BZExpandableItem item) {
        if (isStoringSettingsInPreferenceSupported()) {
            if (mListViewAddtionalSettings != null) {
                mListViewAddtionalSettings.read(getContext());
                mListViewAddtionalSettings.addExpandedId(item.getID());
                mListViewAddtionalSettings.save(getContext());
            }
        } else {
            if (mListViewAddtionalSettings != null) {
                mListViewAddtionalSettings.addExpandedId(item.getID());
            }
        }
        if (mItemStateListener != null) {
            mItemStateListener.onExpand(item);
        }
    }

    /**
     * Mirrors onExpand: removes the ID, either with read and save in preferences or in memory
     * only, then notifies the listener.
     */
    public void onCollapse(BZExpandableItem item) {
        if (isStoringSettingsInPreferenceSupported()) {
            if (mListViewAddtionalSettings != null) {
                mListViewAddtionalSettings.read(getContext());
                mListViewAddtionalSettings.removeExpandedId(item.getID());
                mListViewAddtionalSettings.save(getContext());
            }
        } else {
            if (mListViewAddtionalSettings != null) {
                mListViewAddtionalSettings.removeExpandedId(item.getID());
            }
        }
        if (mItemStateListener != null) {
            mItemStateListener.onCollapse(item);
        }

    }


    /**
     * Wires the RecyclerView. Decorations give a 4 dp gap between sections, 1 dp between items and
     * an 8 dp custom left step. The 8 dp left step for nested groups is added only when the
     * preference and the items both allow it. Expansion settings are created before setAdapter and
     * the start-up expansion, so expansions that happen at start-up can be recorded.
     */
    public void setupListView(PagerView pager, View rootView, final View listView, ExpandableListSettings listViewSettings) {
        RecyclerView recyclerView = ((RecyclerView) listView);
        recyclerView.setLayoutManager(new BZSmoothScrollLinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        ExpandableItemDecoration sectionDecoration = new ExpandableItemDecoration(getContext());
        sectionDecoration.setSectionGapWidth(FlexibleUtils.dpToPx(getContext(), 4));
        sectionDecoration.setItemsGapWidth(FlexibleUtils.dpToPx(getContext(), 1));
        sectionDecoration.setCustomLeftGapStep(FlexibleUtils.dpToPx(getContext(), 8));
        if (BZAppPreferences.getGroupsItemsIsOffsetApplied(getContext()) && this.mExpandableItems.applyOffsetForGroups()) {
            sectionDecoration.setLeftGapStep(FlexibleUtils.dpToPx(getContext(), 8));
        }

        recyclerView.addItemDecoration(sectionDecoration);

        mListViewAddtionalSettings = new ExpandableListSettings(null);
        if (isStoringSettingsInPreferenceSupported()) {
            // Keying the settings by items class and pager ID keeps expansion state apart for each
            // list and each page.
            mListViewAddtionalSettings.setSettingsName(getExpandableItemsClassName(), pager.getId());
        }

        recyclerView.setAdapter(this);

        // Tree collections expand at opening only when the preference says so; every other
        // collection always expands its start-up items.
        if (BZTreeObjects.class.isAssignableFrom(this.getExpandableItems().getClass())) {
            if (BZAppPreferences.getGroupsExpandedAtOpening(getContext())) {
                this.expandItemsAtStartUp();
            }

        } else {
            this.expandItemsAtStartUp();
        }

        // The fast scroller is optional in the layout. When present it hides after 1000 ms if
        // auto-hide is on, reacts only to touches on its handle, and uses a minimum scroll
        // threshold of 70.
        FastScroller fastScroller = rootView.findViewById(R.id.fast_scroller);
        if(fastScroller!= null) {
            fastScroller.setAutoHideEnabled(AppPreferences.getReportFastScrollerAutohideScrollbars(mContext));
            fastScroller.setHandleAlwaysVisible(AppPreferences.getReportFastScrollerHandleAlwaysVisible(mContext));
            fastScroller.setAutoHideDelayInMillis(1000);
            fastScroller.setIgnoreTouchesOutsideHandle(true);
            fastScroller.setMinimumScrollThreshold(70);
            setFastScroller(fastScroller);
        }

        setDisplayHeadersAtStartUp(true);
        setStickyHeaders(true);
        setStickyHeaderElevation(8);
        // setMode is overridden below with an empty body, so this call leaves the adapter's mode
        // unchanged.
        setMode(2);

    }



    /**
     * Installs click handling that depends on whether the pager is in action mode. The returned
     * boolean tells the base adapter whether this listener consumed the event.
     */
    public void setupActionsMode(PagerView reportView, View listView) {

        BZFlexibleAdapter.BZFlexibleAdapterClickListener clickListener = new BZFlexibleAdapter.BZFlexibleAdapterClickListener() {
            @Override
            public boolean onClick(View view, BZNamedObject object) {
                // In action mode, a checkable item toggles and the click is consumed. A
                // non-checkable item falls through and returns false.
                if (reportView.isRunningActionMode()) {
                    if (object.isCheckable()) {
                        toggleObject(object);
                        return true;
                    }
                } else {
                    // Read-only lists use a plain tap to select, because there is nothing to open.
                    if (isChildrenReadOnly()) {
                        toggleObject(object);
                        return true;
                    } else {
                        onChildClick((Activity) getContext(), view, object);
                    }
                }

                return false;
            }

            @Override
            public boolean onLongClick(View view, BZNamedObject object) {
                boolean result = false;
                // A group with at least one child gets the group long-click action and returns
                // false. An empty group is treated like a child.
                if (BZExpandableItem.class.isAssignableFrom(object.getClass())
                        && (((BZExpandableItem) object).getChildren().getCount() != 0)) {
                    onGroupLongClick((Activity) getContext(), listView, (BZExpandableItem) object);

                } else {
                    if (reportView.isRunningActionMode()) {
                        if (object.isCheckable()) {
                            toggleObject(object);
                            result = true;
                        }

                    } else {
                        // Compares the checked state before and after the item's long-click
                        // handling. For example, an item that goes from unchecked to checked
                        // because the handling started a selection makes this return true.
                        boolean longClickProcessed = object.getChecked();
                        onChildLongClick((Activity) getContext(), view, object);
                        if (longClickProcessed != object.getChecked()) {
                            result = true;
                        }
                    }
                }

                return result;
            }
        };
        setOnClickListener(clickListener);
    }

    /**
     * Created on first use and not refreshed afterwards, so it stays the moment of the first call
     * for the adapter's lifetime.
     */
    public Calendar getCurrentDate() {
        if (mCurrentDate == null) {
            mCurrentDate = Calendar.getInstance();
        }
        return mCurrentDate;
    }

    // Configuring and filling the header panel
    public void setupBottomSheetHeaderLayout(Context context, ViewGroup layout) {
        if (null != mExpandableItems) {
            mExpandableItems.setupBottomSheetHeaderLayout(context, this, layout, mFilters);
        }
    }

    // check whether this list view supports fast search
    public boolean isQuickSearchSupported() {
        if (mExpandableItems != null) {
            return mExpandableItems.isQuickSearchSupported();
        }
        return false;
    }

    /**
     * Sets the search text and filters with a 400 ms delay, so fast typing triggers one filter
     * pass.
     */
    @Override
    public void filter(String newText) {
        setFilter(newText);
        filterItems(400L);
    }

    /**
     * Clears the text and filters at once, without the delay used while typing.
     */
    public void unfilter() {
        setFilter(null);
        super.filterItems();
    }

    // apply the given sortings and refresh the list
    public void sortData(Sortings sortings) {
        mSortings = sortings;

        // custom sorting
        mExpandableItems.sortByFields(mSortings);
        updateDataSet(mExpandableItems.getObjects(), false);
    }

    /**
     * Fills the given sortings with the fields of the dummy group object; null is ignored and
     * nothing is stored on the adapter.
     */
    public void setDefaultSortings(Sortings sortings) {
        if (sortings != null) {
            sortings.setObject(mExpandableItems.getDummyGroupObject());
            sortings.getSimpleObjects(mDatabaseHelper, "");
        }
    }

    /**
     * Built on first use from the dummy group object, so loads and sorts see no sortings until
     * this method, sortData or setSortings has run.
     */
    public Sortings getSortings() {
        if (mSortings == null) {
            BZExpandableItem groupDummyObject = mExpandableItems.getDummyGroupObject();
            mSortings = new Sortings();
            mSortings.setObject(groupDummyObject);
            mSortings.getSimpleObjects(mDatabaseHelper, "");
        }
        return mSortings;
    }

    /**
     * Only stores the sortings; they apply at the next load or sort.
     */
    public void setSortings(Sortings sortings) {
        mSortings = sortings;
    }

    // check whether the item is a header; an expandable item is a header only if it has nested children
    public boolean isHeader(BZObject object) {
        boolean bRet = super.isHeader(object);
        if (bRet && BZExpandableItem.class.isAssignableFrom(object.getClass())) {
            BZExpandableItem expandableItem = (BZExpandableItem) object;
            bRet = (null != expandableItem.getChildren()) && (expandableItem.getChildren().getCount() > 0);
        }
        return bRet;
    }




    /**
     * Returns null while headers are hidden. A header item returns itself. Any other item returns
     * its expandable parent, or, failing that, scans upward for the nearest header that is a
     * BZSection. For example, at position 5 with no parent, 4 not a header and 3 a BZSection
     * header, item 3 is returned. Headers of other types are skipped by the scan, and null comes
     * back if the top is reached.
     */
    public IHeader getSectionHeader(int position) {
        if (!areHeadersShown()) {
            return null;
        }

        BZObject item = getItem(position);
        IHeader result;
        if (isHeader(item)) {
            result = (IHeader) item;
        } else {
            result = null != item ? item.getExpandableParent() : null;
            if (result == null) {
                // Find the first header above this item
                for (int i = position - 1; i >= 0; i--) {
                    if (isHeader(getItem(i))) {
                        BZObject sec = getItem(i);
                        if (sec instanceof BZSection) {
                            return (IHeader) sec;
                        }
                    }
                }
            }
        }
        return result;
    }

    public void setItemStateListener(IItemStateListener itemStateListener) {
        mItemStateListener = itemStateListener;
    }

    @Override
    public boolean isNotifyDataSetRequiredForTotals() {
        return false;
    }
    @Override
    public void setMode(int i) {
    }

    /**
     * Told after expansion state has been recorded in onExpand and onCollapse.
     */
    public interface IItemStateListener {
        void onExpand(BZExpandableItem itemObject);

        void onCollapse(BZExpandableItem itemObject);
    }

    // --- Data loader
    public class DataLoader extends BZDataLoader {
        private ProgressBar mProgressBar;
        private boolean mRestartRequired = false;
        private boolean mIsPostExecute;

        @Override
        protected Void doInBackground(Void... params) {
            // Registers this task with the items before querying; the rows are handed over in
            // completeBackgroundSelection during onPostExecute.
            mExpandableItems.setDataLoadingTask(this);
            mExpandableItems.getSimpleObjects(mDatabaseHelper, mFilters, mQueryID, getCondition());
            return null;
        }

        /**
         * With a positive delay the bar appears only if the task is still unfinished and not yet
         * posted when the timer fires, so loads shorter than the delay never flash it. The Handler
         * is created in onPreExecute, which AsyncTask runs on the UI thread.
         */
        private void showProgressBar(int delay) {
            if (delay > 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if ((getStatus() != Status.FINISHED) && (!mIsPostExecute) && (mProgressBar != null)) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }, delay);
            } else {
                if (!mIsPostExecute && mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Reset here so getIsPostExecute reads false for the whole run, which isEmpty and the
            // empty view depend on.
            mIsPostExecute = false;
            if (mProgressBar != null) {
                showProgressBar(500);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... items) {
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set before the branch, so even a task that restarts counts as posted; the successor
            // clears its own flag in its onPreExecute.
            mIsPostExecute = true;
            // The successor inherits the progress bar, and the bar is left visible until a load
            // finally publishes.
            if (mRestartRequired) {
                mDataLoader = new DataLoader();
                mDataLoader.setProgressBar(mProgressBar);
                mDataLoader.executeInParalel();
            } else {
                // Counted before the new rows are committed, so afterNewDataLoaded fires only on
                // the change from 0 groups to at least 1, not on every refresh.
                int oldItemCount = mExpandableItems.getCount();
                mExpandableItems.completeBackgroundSelection();
                if (mSortings != null) {
                    mExpandableItems.sortByFields(mSortings);
                }
                updateDataSet(mExpandableItems.getObjects(), false);
                if ((oldItemCount == 0) && (mExpandableItems.getCount() > 0)) {
                    if (mDataLoaderListener != null) {
                        mDataLoaderListener.afterNewDataLoaded();
                    }
                }
                if (mAfterSelect != null) {
                    mAfterSelect.afterSelect();
                }
                if (mProgressBar != null) {
                    // INVISIBLE keeps the bar's space in the layout instead of removing it.
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void setRestartRestartRequired(boolean restartRequired) {
            mRestartRequired = restartRequired;
        }

        public boolean getRestartRestartRequired() {
            return mRestartRequired;
        }

        public void setProgressBar(ProgressBar progressBar) {
            mProgressBar = progressBar;
        }

        public boolean getIsPostExecute() {
            return mIsPostExecute;
        }
    }
}
