/*
 * Shows a list of groups and their children in an Android ExpandableListView, backed by a
 * BZExpandableItems collection that holds the groups and lays out each row. The collection also
 * handles menus, action-mode items, currency and empty-view setup. Data is loaded by building a
 * condition string from an optional custom condition and the filters, then calling
 * getSimpleObjects. That call happens either synchronously (loadData, reached from getGroupCount
 * on an empty list or from refreshData) or in the inner DataLoader task, whose onPostExecute
 * publishes the result and redraws. A second constructor rebuilds the collection and its modes
 * from a stored ListViewSetting. setupListView attaches the adapter and keeps the expanded groups
 * saved, and setupActionsMode sends taps and long clicks either to check toggling or to the
 * collection's handlers.
 */
package bme.database.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.appcompat.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import bme.activity.viewsbase.PagerView;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.ListViews;
import bme.database.virtualobjects.RateCalculation;
import bme.database.virtualobjects.Sortings;
import bme.service.settings.ExpandableListSettings;
import bme.ui.preferences.BZAppPreferences;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most IExpandableAdapter methods simply forward to mExpandableItems and fall back to -1, false or
 * null when it is null, so pager views can drive any collection type through this one adapter.
 */
public class BZExpandableListAdapter extends BaseExpandableListAdapter implements IExpandableAdapter {
    private Context mContext;
    /**
     * Created by each constructor and closed in onDestroy; every query, count and delete in this
     * adapter goes through it, so nothing should run after onDestroy.
     */
    private DatabaseHelper mDatabaseHelper;
    /**
     * Holds the groups, each group's children, the checked state, the display modes and the
     * pending background result that completeBackgroundSelection publishes.
     */
    private BZExpandableItems mExpandableItems;
    private BZFilters mFilters;
    /**
     * Passed unchanged to every getSimpleObjects and getChildrenCount call; only the first
     * constructor sets it, so it stays null for adapters built from a ListViewSetting.
     */
    private String mQueryID;
    /**
     * Null for adapters built from a collection directly; otherwise the stored setting whose
     * filters and extras configured this adapter.
     */
    private ListViewSetting mListViewSetting;
    private BZExpandableListAdapterListener mAdapterListener;
    private BZObjectsAdapter.BZObjectsAdapterAfterSelect mAfterSelect;
    private CheckBoxOnCheckedChangeListener mCheckBoxOnChangeListener;
    private BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener mOnItemCheckToggled;
    /**
     * Only stored and returned here; callers decide when to act on it.
     */
    private boolean mRefreshRequired;
    /**
     * Null until the first refreshDataAsync; replaced whenever a finished loader is restarted or a
     * running one chains a successor in onPostExecute.
     */
    private DataLoader mDataLoader;
    private DataLoaderListenner mDataLoaderListenner;
    private BZFilters mParentFilters;
    /**
     * Prepended to the filter conditions in getCondition and joined to them with AND; null or
     * empty means no custom part.
     */
    private String mCustomCondition;
    /**
     * Created lazily by getCurrencyFormat and reused afterwards.
     */
    private DecimalFormat mCurrencyFormat;

    /**
     * Lets a caller adjust each row after the collection has filled it; both callbacks receive the
     * recycled or newly inflated view at the very end of getGroupView or getChildView.
     */
    public interface BZExpandableListAdapterListener {
        void onGetGroupView(View view);
        void onGetChildView(View view);
    }

    /**
     * Fired from onPostExecute only when the group count goes from zero to more than zero, not on
     * every reload.
     */
    public interface DataLoaderListenner {
        void afterNewDataLoaded();
    }

    /**
     * Shared by all checkbox rows, which are expected to carry their BZObject in the button tag.
     * The new state is written to that object before the external listener is told, and that
     * listener is still called, with a null object, when no tag is set.
     */
    public class CheckBoxOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            BZObject object = (BZObject) buttonView.getTag();
            if (object != null) object.setChecked(isChecked);
            if (mOnItemCheckToggled != null)
                mOnItemCheckToggled.onItemCheckChanged(object, isChecked);
        }
    }

    /**
     * Builds an adapter for a given collection with fresh empty filters; setDefaultModes resets
     * the group and children modes, and no ListViewSetting is kept.
     */
    public BZExpandableListAdapter(Context context, BZExpandableItems expandableItems, String queryID, String customCondition) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(context);
        mExpandableItems = expandableItems;
        mQueryID = queryID;
        mCustomCondition = customCondition;
        mFilters = new BZFilters();
        mCheckBoxOnChangeListener = new CheckBoxOnCheckedChangeListener();
        expandableItems.setDefaultModes();
        mListViewSetting = null;
    }

    /**
     * Rebuilds an adapter from a stored list-view setting: it loads the row by ID, adopts its
     * filters, instantiates the collection class mapped from the setting's list view, and restores
     * the group and children modes from the JSON extras.
     */
    public BZExpandableListAdapter(Context context, long listViewSettingId) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(context);
        mListViewSetting = new ListViewSetting();
        mListViewSetting.selectID(mDatabaseHelper, listViewSettingId);
        mFilters = mListViewSetting.getFilters();
        // The collection is created by class name through BZObjects.getInstance, so the mapped
        // class must be a BZExpandableItems subclass or this cast throws.
        mExpandableItems = (BZExpandableItems) BZObjects.getInstance(ListViews.getListViewClass(mListViewSetting.getListView().getID()).getName());
        mCheckBoxOnChangeListener = new CheckBoxOnCheckedChangeListener();
        try {
            JSONObject extras = mListViewSetting.getExtras();
            // Extras store stable IDs, which BZStableIds maps back to resource IDs; either key may
            // be absent, leaving that mode as the new instance set it.
            if (extras.has("activeGroup"))
                mExpandableItems.setMode(BZStableIds.getResourceId(extras.getInt("activeGroup")));
            if (extras.has("activePage"))
                mExpandableItems.setChildrensMode(BZStableIds.getResourceId(extras.getInt("activePage")));
        } catch (JSONException e) {
            // If reading the extras fails part-way, both modes are reset to defaults so a
            // half-restored pair is not kept.
            mExpandableItems.setDefaultModes();
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        mDatabaseHelper.close();
    }

    /**
     * Null for adapters built by the first constructor.
     */
    public ListViewSetting getListViewSetting() {
        return mListViewSetting;
    }

    /**
     * Builds the condition text as custom condition, then " AND ", then the filter conditions. For
     * example custom "a=1" and filters "b=2" give "a=1 AND b=2"; with no custom condition only
     * "b=2"; with empty filters only "a=1". The collection may edit the builder in
     * onReadyGetCondition even when mFilters is null.
     */
    protected String getCondition() {
        StringBuilder condition = new StringBuilder();

        if (mCustomCondition != null && !mCustomCondition.equals(""))
            condition.append(mCustomCondition);

        if (mFilters != null) {
            // beforeGetCondition and afterGetCondition bracket the rendering so the collection can
            // adjust the filters only while they are turned into text; the two calls must stay
            // paired.
            mExpandableItems.beforeGetCondition(mFilters);
            String filterString = mFilters.getConditions(mContext, true);
            if (!filterString.equals("")) {
                if (mCustomCondition != null && !mCustomCondition.equals(""))
                    condition.append(" AND ");
                condition.append(filterString);
            }
            mExpandableItems.afterGetCondition(mFilters);
        }
        mExpandableItems.onReadyGetCondition(condition, mFilters);

        return condition.toString();
    }

    @Override
    public int getGroupCount() {
        // An empty collection triggers a synchronous load on the calling thread unless a
        // background loader is still running, so the first layout pass fills the list. A load that
        // again yields zero groups is repeated on every later call.
        if (mExpandableItems.getCount() == 0) {
            if (mDataLoader == null || (mDataLoader.getStatus() == AsyncTask.Status.FINISHED))
                loadData();
        }

        return mExpandableItems.getCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Children are counted by the group item itself using the same condition the groups were
        // loaded with; getCondition is rebuilt on each call.
        BZExpandableItem simpleObject = (BZExpandableItem) mExpandableItems.getObject(groupPosition);

        return simpleObject.getChildrenCount(mDatabaseHelper, mExpandableItems, mFilters, mQueryID, getCondition());
    }

    public Object getGroup(int groupPosition) {
        return mExpandableItems.getObject(groupPosition);
    }

    /**
     * Reads the group's current children list without querying; positions must lie inside that
     * list.
     */
    public Object getChild(int groupPosition, int childPosition) {
        BZExpandableItem simpleObject = (BZExpandableItem) mExpandableItems.getObject(groupPosition);
        BZNamedObjects simpleObjects = (BZNamedObjects) simpleObject.getChildren();

        return simpleObjects.getObject(childPosition);
    }

    /**
     * Group and child IDs are database row IDs, which is what hasStableIds reports and what the
     * saved expansion settings store.
     */
    public long getGroupId(int groupPosition) {
        return mExpandableItems.getObject(groupPosition).getID();
    }

    public long getChildId(int groupPosition, int childPosition) {
        BZExpandableItem simpleObject = (BZExpandableItem) mExpandableItems.getObject(groupPosition);
        BZNamedObjects simpleObjects = (BZNamedObjects) simpleObject.getChildren();

        return simpleObjects.getObject(childPosition).getID();
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // get simple object for given position
        BZNamedObject simpleObject = (BZNamedObject) mExpandableItems.getObject(groupPosition);
        // All groups use this single layout resource, so any recycled group view can be refilled
        // by setupGroupViewItem without re-inflating.
        int groupRes = mExpandableItems.getGroupViewItemResource();

        // if layout for given position is not inflated, inflate it
        if (convertView == null) {
            // get layout for given res
            LayoutInflater layoutInflater = (LayoutInflater) (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            convertView = layoutInflater.inflate(groupRes, parent, false);
        }

        mExpandableItems.setupGroupViewItem(this, groupRes, convertView, simpleObject, groupPosition);

        // calls listener, if object is set
        if (mAdapterListener != null)
            mAdapterListener.onGetGroupView(convertView);

        return convertView;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // get simple object for given position
        BZExpandableItem simpleObject = (BZExpandableItem) mExpandableItems.getObject(groupPosition);
        BZNamedObjects simpleObjects = (BZNamedObjects) simpleObject.getChildren();
        BZNamedObject object = (BZNamedObject) simpleObjects.getObject(childPosition);
        // Layout comes from this group's children collection; a recycled convertView is refilled
        // as given.
        int childRes = simpleObjects.getChildViewItemResource();

        // if layout for given position is not inflated, inflate it
        if (convertView == null) {
            // get layout for given res
            LayoutInflater layoutInflater = (LayoutInflater) (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            convertView = layoutInflater.inflate(childRes, parent, false);
        }

        simpleObjects.setupChildViewItem(this, childRes, convertView, object, groupPosition, childPosition);

        // calls listener, if object is set
        if (mAdapterListener != null)
            mAdapterListener.onGetChildView(convertView);

        return convertView;
    }

    /**
     * Every child is selectable, which lets the child click listener set up in setupActionsMode
     * receive taps.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * True because IDs come from database rows; ExpandableListView uses them to keep expansion
     * state across notifyDataSetChanged.
     */
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Synchronous counterpart of DataLoader.doInBackground: it queries on the caller's thread and
     * notifies mAfterSelect, but neither calls completeBackgroundSelection nor redraws.
     */
    private void loadData() {
        String condition = getCondition();
        mExpandableItems.getSimpleObjects(mDatabaseHelper, mFilters, mQueryID, condition);

        if (mAfterSelect != null) mAfterSelect.afterSelect();
    }

    /**
     * Reloads on the caller's thread, then redraws the list.
     */
    public void refreshData() {
        loadData();
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        // Reports non-empty while a background load has not reached onPostExecute, so the empty
        // view does not flash during loading; with no loader, or once it has posted, the base
        // class decides from the group count.
        if (mDataLoader != null && !mDataLoader.getIsPostExecute()) return false;
        else return super.isEmpty();
    }

    @Override
    public void refreshDataAsync(ProgressBar progressBar) {
        // A loader that is still running is not interrupted; it is flagged so its onPostExecute
        // starts a new one instead of publishing its rows. Several calls during one run collapse
        // into a single restart, which reuses the old loader's progress bar rather than the one
        // passed here.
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

    @Override
    public void actionButtonClick(Context context, DatabaseHelper databaseHelper, BZFilters filters) {
        if (mExpandableItems != null) mExpandableItems.actionButtonClick(context, databaseHelper, filters);
    }

    @Override
    public void setupActionButton(Context context, FloatingActionButton floatingActionButton) {
        if (mExpandableItems != null) mExpandableItems.setupActionButton(context, floatingActionButton);
    }

    /**
     * Runs the query off the UI thread through BZDataLoader; the rows stay inside the collection
     * until onPostExecute calls completeBackgroundSelection on the UI thread.
     */
    public class DataLoader extends BZDataLoader {
        private boolean mRestartRequired;
        /**
         * Set false in onPreExecute and true in onPostExecute; read by isEmpty and by the delayed
         * progress-bar check.
         */
        private boolean mIsPostExecute;
        private ProgressBar mProgressBar;

        public DataLoader() {
            mRestartRequired = false;
        }

        /**
         * With a delay, the bar appears only if loading is still unfinished when the runnable
         * fires, so quick loads never show it. The Handler binds to the thread running
         * onPreExecute. With zero or negative delay the bar shows at once unless the result is
         * already posted.
         */
        private void showProgressBar(int delayMillis) {
            if (delayMillis > 0) {
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (DataLoader.this.getStatus() != AsyncTask.Status.FINISHED && !mIsPostExecute)
                            if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
                    }
                };
                handler.postDelayed(runnable, delayMillis);
            } else if (!mIsPostExecute) {
                if (mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            mIsPostExecute = false;
            // An empty list waits 200 ms before showing progress and a filled list 2000 ms, so
            // refreshing rows already on screen rarely shows the bar. The task is already RUNNING
            // here, so this getGroupCount does not start a synchronous load.
            if (mProgressBar != null)
                showProgressBar(getGroupCount() == 0 ? 200 : 2000);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Registers this task with the collection before it queries.
            mExpandableItems.setDataLoadingTask(this);
            // The condition is built on the background thread from whatever filters and custom
            // condition are set at that moment.
            String condition = getCondition();
            mExpandableItems.getSimpleObjects(mDatabaseHelper, mFilters, mQueryID, condition);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }


        @Override
        protected void onPostExecute(Void result) {
            // Set first so pending delayed progress runnables and isEmpty treat the load as done.
            mIsPostExecute = true;

            // On a restart this run's rows are never published; a new loader takes over the same
            // progress bar, which stays visible until that one finishes.
            if (mRestartRequired) {
                mDataLoader = new DataLoader();
                mDataLoader.setProgressBar(mProgressBar);
                mDataLoader.executeInParalel();
            } else {
                // Counted before publishing; inside onPostExecute the task is not yet FINISHED, so
                // neither this nor the later count triggers a synchronous load.
                int oldCount = getGroupCount();
                // Publishes the background result into the collection; getGroupCount reflects the
                // new rows only after this.
                mExpandableItems.completeBackgroundSelection();
                notifyDataSetChanged();      // refresh list

                if (oldCount == 0 && getGroupCount() > 0 && mDataLoaderListenner != null)
                    mDataLoaderListenner.afterNewDataLoaded();   // there was no data before and now there is

                if (mAfterSelect != null) mAfterSelect.afterSelect();

                if (mProgressBar != null) mProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Read only in onPostExecute, so setting it after that point does not affect this loader.
         */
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

    public void setBZExpandableListAdapterListener(BZExpandableListAdapterListener listener) {
        mAdapterListener = listener;
    }

    public void setDataLoaderListenner(DataLoaderListenner listenner) {
        mDataLoaderListenner = listenner;
    }

    @Override
    public void setParentFilters(BZFilters parentFilters) {
        mParentFilters = parentFilters;
        mExpandableItems.initializeFilter(mContext, mFilters, mParentFilters, true);
    }

    public void setFilters(BZFilters filters) {
        // Replaces the filters used by every later condition; nothing is reloaded here.
        mFilters = filters;
    }

    public BZFilters getFilters() {
        return mFilters;
    }

    /**
     * Narrows the current filters to one child: it finds the loaded child by group and child ID,
     * reloads that row into a fresh instance of the child class, and combines it with the filters.
     * The mapping listener gives nested objects only their IDs instead of mapping them further.
     * Returns null when there are no filters.
     */
    public BZFilters getCombinedFilters(long parentID, long childID) {
        if (mFilters == null) return null;

        BZExpandableItem simpleObject = (BZExpandableItem) mExpandableItems.getObjectByID(parentID);
        BZNamedObjects simpleObjects = (BZNamedObjects) simpleObject.getChildren();
        BZObject childObject = simpleObjects.getObjectByID(childID);
        BZObject clonedObject = BZObject.getInstance(getObjectClassName());
        clonedObject.setObjectMappingListener(new BZObjectMappingListener() {
            @Override
            public void onMapNested(BZObject owner, DatabaseHelper helper, String nestedFieldName, BZObject nestedObject, long nestedID, boolean autoMapping) {
                nestedObject.setID(nestedID);
            }

            @Override
            public void onMap(BZObject owner, Cursor resultSet, DatabaseHelper helper, boolean autoMapping) {
                owner.setAsObjectFromResultSet(resultSet, helper, autoMapping);
            }
        });

        clonedObject.selectID(mDatabaseHelper, childObject.getID(), true);

        return mFilters.combineWith(clonedObject);
    }

    /**
     * Combines the filters with several children whose IDs are given as a list placed verbatim
     * inside IN (...); for example "3,7" queries <alias>.<id field> IN (3,7). Returns null without
     * filters or when no children list can be created.
     */
    public BZFilters getCombinedFilters(String ids) {
        if (mFilters == null) return null;

        BZObjects objects = instaniateChildren();
        if (objects == null) return null;

        objects.setObjectMappingListener(new BZObjectMappingListener() {
            @Override
            public void onMapNested(BZObject owner, DatabaseHelper helper, String nestedFieldName, BZObject nestedObject, long nestedID, boolean autoMapping) {
                nestedObject.setID(nestedID);
            }

            @Override
            public void onMap(BZObject owner, Cursor resultSet, DatabaseHelper helper, boolean autoMapping) {
                owner.setAsObjectFromResultSet(resultSet, helper, autoMapping);
            }
        });

        String idFieldName = objects.getIdFieldName();
        // The ID column is qualified with the table alias so it stays unambiguous in a joined
        // query.
        idFieldName = objects.getAlias(idFieldName) + "." + idFieldName;
        objects.getObjects(mDatabaseHelper, idFieldName + " IN (" + ids + ")");

        return mFilters.combineWith(objects);
    }

    public BZExpandableItems getExpandableItems() {
        return mExpandableItems;
    }

    public boolean deleteCheckedObjects() {
        // Deletes the checked children through the collection; the list is not redrawn here.
        return mExpandableItems.deleteCheckedChildren(mDatabaseHelper);
    }

    public String getCheckedChildrenIDs() {
        return mExpandableItems.getCheckedIDs();
    }

    public int getCheckedChildrenCount() {
        return mExpandableItems.getCheckedCount();
    }

    public void setChildrenChecked(boolean checked) {
        // An empty collection returns before touching any rows.
        if (mExpandableItems.getObjects().size() <= 0) return;
        mExpandableItems.setChidrenChecked(checked);   // nastavi potomkom v orginalnom objekte
        // treba aktualizovat zobrazenu vetvu  //
        notifyDataSetChanged();
    }

    /**
     * Flips one child's checked state in the collection, redraws and returns the new state.
     */
    public boolean toggleObject(int groupPosition, int childPosition) {
        boolean isChecked = mExpandableItems.toggleObject(groupPosition, childPosition);
        notifyDataSetChanged();
        return isChecked;
    }

    /**
     * Null without a collection, which makes getCombinedFilters(String) return null.
     */
    public BZObjects instaniateChildren() {
        return mExpandableItems == null ? null : mExpandableItems.instaniateChildren();
    }

    public String getExpandableItemsClassName() {
        return mExpandableItems != null ? mExpandableItems.getClass().getName() : null;
    }

    /**
     * Used by getCombinedFilters to create a fresh child object by class name; null without a
     * collection.
     */
    public String getObjectClassName() {
        return mExpandableItems != null ? mExpandableItems.getChildsClassName() : null;
    }

    public String getCustomCondition() {
        return mCustomCondition;
    }

    @Override
    public void setCustomCondition(String condiction) {
        mCustomCondition = condiction;
    }

    public void onCreateOptionsMenu(Context context, Menu menu, int viewId) {
        if (mExpandableItems != null)
            mExpandableItems.onCreateOptionsMenu(context, menu, viewId);
    }

    public boolean onOptionsItemSelected(Context context, MenuItem item) {
        if (mExpandableItems != null)
            return mExpandableItems.onOptionsItemSelected(context, item);
        else return false;
    }

    /**
     * Read from preferences on every call, unlike the cached currency format.
     */
    public DecimalFormat getMoneyFormat() {
        return BZAppPreferences.getMoneyFormat(getContext());
    }

    public DecimalFormat getCurrencyFormat() {
        // Fixed four-decimal pattern, so 1.5 prints as 1.5000.
        if (mCurrencyFormat == null) mCurrencyFormat = new DecimalFormat("0.0000");
        return mCurrencyFormat;
    }

    public void setAfterSelectListener(BZObjectsAdapter.BZObjectsAdapterAfterSelect afterSelect) {
        mAfterSelect = afterSelect;
    }

    public void setOnItemCheckToggled(BZObjectsAdapter.BZObjectsAdapterOnItemCheckChangedListener onItemCheckToggled) {
        mOnItemCheckToggled = onItemCheckToggled;
    }

    public Context getContext() { return mContext; }

    public CheckBoxOnCheckedChangeListener getCheckBoxOnCheckedChangeListener() { return mCheckBoxOnChangeListener; }

    public DatabaseHelper getDatabaseHelper() { return mDatabaseHelper; }

    public boolean isChildrenExchangeable() { return mExpandableItems.isChildrenExchangeable(); }

    public boolean isChildrenReadOnly() { return mExpandableItems.isChildrenReadOnly(); }

    public boolean isChildrenMassEditable() { return mExpandableItems.isChildrenMassEditable(); }

    /**
     * Passes this adapter along with the value; setModeNoRefresh calls the overload that takes
     * only the value.
     */
    public void setMode(int value) { mExpandableItems.setMode(this, value); }

    public boolean isListViewSettingsSupported() { return mExpandableItems.isListViewSettingsSupported(); }

    public boolean isRangeSelectionSupported() { return mExpandableItems.isRangeSelectionSupported(); }

    public void setModeNoRefresh(int value, boolean animate) { mExpandableItems.setMode(value); }

    public int getMode() { return mExpandableItems.getMode(); }

    public boolean getShowFolders() { return mExpandableItems.getShowFolders(); }

    public void setChildrensMode(int value, boolean animate) { mExpandableItems.setChildrensMode(value); }

    public int getChildrensMode() { return mExpandableItems.getChildrensMode(); }

    public boolean getChildrenShowFolders() {
        return mExpandableItems.getChildrenShowFolders();
    }

    /**
     * Children that are themselves expandable collections get their own click handler with both
     * levels as context; plain children are opened for editing with the current filters and custom
     * condition.
     */
    public void onChildClick(Activity activity, ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        BZExpandableItem expandableItem = (BZExpandableItem) getGroup(groupPosition);
        BZNamedObject chidObject = (BZNamedObject) getChild(groupPosition, childPosition);
        BZNamedObjects children = expandableItem.getChildren();

        if (BZExpandableItems.class.isAssignableFrom(children.getClass())) {
            // volaj rozsirenu funkciu off BZExpadableItems
            BZExpandableItems expandableItems = (BZExpandableItems) children;
            expandableItems.onChildClick(activity, view, getFilters(), mCustomCondition, mExpandableItems, expandableItem, (BZExpandableItem) chidObject);
        } else children.editObject(activity, getFilters(), mCustomCondition, chidObject);
    }

    /**
     * Only children that are expandable collections react to a long click; for plain children
     * nothing happens.
     */
    public void onChildLongClick(Activity activity, ExpandableListView parent, View view, int groupPosition, int childPosition) {
        BZExpandableItem expandableItem = (BZExpandableItem) getGroup(groupPosition);
        BZNamedObject chidObject = (BZNamedObject) getChild(groupPosition, childPosition);
        BZNamedObjects children = expandableItem.getChildren();

        if (BZExpandableItems.class.isAssignableFrom(children.getClass())) {
            // volaj rozsirenu funkciu off BZExpadableItems
            BZExpandableItems expandableItems = (BZExpandableItems) children;
            expandableItems.onChildLongClick(activity, view, getFilters(), mCustomCondition, mExpandableItems, expandableItem, (BZExpandableItem) chidObject);
        }
    }

    /**
     * As with child long clicks, only groups whose children are expandable collections forward the
     * event.
     */
    public void onGroupLongClick(Activity activity, ExpandableListView parent, View view, int groupPosition) {
        BZExpandableItem expandableItem = (BZExpandableItem) getGroup(groupPosition);
        BZNamedObjects children = expandableItem.getChildren();

        if (BZExpandableItems.class.isAssignableFrom(children.getClass())) {
            // volaj rozsirenu funkciu off BZExpadableItems
            BZExpandableItems expandableItems = (BZExpandableItems) children;
            expandableItems.onGroupLongClick(activity, view, getFilters(), mCustomCondition, mExpandableItems, expandableItem);
        }
    }

    public void sortData(Sortings sorting) {
    }

    public void filter(String filter) {
    }

    public void unfilter() {
    }

    @Override
    public boolean isQuickSearchSupported() {
        return false;
    }

    public Sortings getSortings() {
        return null;
    }

    @Override
    public void setSortings(Sortings sortings) {

    }

    @Override
    public void setDefaultSortings(Sortings sortings) {

    }

    @Override
    public int getEmptyResourceId() {
        // -1 stands for no resource when there is no collection; the empty-description and filter
        // variants below use the same value.
        return mExpandableItems != null ? mExpandableItems.getEmptyResourceId() : -1;
    }

    @Override
    public boolean setupEmptyView(View viewEmptyMessage, View content) {
        return mExpandableItems != null ? mExpandableItems.setupEmptyView(getContext(), viewEmptyMessage) : false;
    }

    @Override
    public int getEmptyDescriptionResourceId() {
        return mExpandableItems != null ? mExpandableItems.getEmptyDescriptionResourceId() : -1;
    }

    /**
     * Maps the collection class and a page resource to a list-view ID through ListViews.
     */
    public long getListViewId(int pageResource) {
        return ListViews.getListViewId(mExpandableItems.getClass(), pageResource);
    }

    public boolean isNotifyDataSetRequiredForTotals() {
        return true;
    }

    @Override
    public void collapseGroup(BZObject parentObject) {
    }

    @Override
    public void expandGroup(int groupPosition) {
    }

    @Override
    public int getEmptyFilterResourceId() {
        return -1;
    }

    @Override
    public void setupBottomSheetHeaderLayout(Context context, ViewGroup bottomSheetHeaderLayout) {
    }

    @Override
    public void setMasterId(long id) {
        // The master ID is kept by the collection; getMasterId returns -1 without one.
        if (mExpandableItems != null) mExpandableItems.setMasterId(id);
    }

    @Override
    public long getMasterId() {
        return mExpandableItems != null ? mExpandableItems.getMasterId() : -1;
    }

    @Override
    public boolean isCheckedTotallingSupported() {
        // Decided from the first group only: totals are supported when it exposes non-null checked
        // totals, and an empty collection gives false.
        return mExpandableItems != null && mExpandableItems.getCount() > 0 && ((BZExpandableItem) mExpandableItems.getObject(0)).getCheckedTotals() != null;
    }

    @Override
    public boolean isStoringSettingsInPreferenceSupported() {
        return mExpandableItems != null ? mExpandableItems.isStoringSettingsInPreferenceSupported() : false;
    }

    @Override
    public void onCreateActionMode(Context context, ActionMode actionMode, Menu menu) {
        if (mExpandableItems != null) mExpandableItems.onCreateActionMode(context, actionMode, menu);
    }

    @Override
    public void onActionItemClicked(ActionMode actionMode, MenuItem menuItem, int id) {
        if (mExpandableItems != null) mExpandableItems.onActionItemClicked(getContext(), actionMode, menuItem, id);
    }

    public void setRefreshRequired(boolean value) {
        mRefreshRequired = value;
    }

    public boolean getRefreshRequired() {
        return mRefreshRequired;
    }

    @Override
    public void setupListView(PagerView pagerView, View listView, ExpandableListSettings settings) {
        final ExpandableListView expandableListView = (ExpandableListView) listView;
        expandableListView.setAdapter(this);
        if (isStoringSettingsInPreferenceSupported()) {
            // Settings are keyed by collection class name and pager view ID, so each page keeps
            // its own set of expanded groups.
            settings.setSettingsName(getExpandableItemsClassName(), pagerView.getId());
            settings.read(getContext());
            settings.expand(expandableListView, getExpandableItems());
            expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    // Group IDs rather than positions are saved so expansion survives reordering;
                    // each change is written at once.
                    long groupID = getGroupId(groupPosition);
                    settings.addExpandedId(groupID);
                    settings.save(getContext());
                }
            });
            expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {
                    long groupID = getGroupId(groupPosition);
                    settings.removeExpandedId(groupID);
                    settings.save(getContext());
                }
            });
        } else if (getGroupCount() == 1) expandableListView.expandGroup(0);
    }

    @Override
    public void setupActionsMode(final PagerView pagerView, View listView) {
        final ExpandableListView expandableListView = (ExpandableListView) listView;
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                if (pagerView.isRunningActionMode()) {
                    toggleObject(groupPosition, childPosition);
                    if (isCheckedTotallingSupported()) notifyDataSetChanged(); // because i need to refresh sum
                } else if (isChildrenReadOnly()) {
                    toggleObject(groupPosition, childPosition);
                    if (isCheckedTotallingSupported()) notifyDataSetChanged();
                } else {
                    // call event with activity as parameter
                    BZExpandableListAdapter.this.onChildClick((Activity) pagerView.getContext(), parent, view, groupPosition, childPosition, id);
                }
                return true;
            }
        });

        // Long clicks arrive as flat list positions, so they are unpacked into group and child
        // positions first; rows of neither type return false and are left unhandled.
        expandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                long packetPosition = expandableListView.getExpandableListPosition(position);
                int packedType = ExpandableListView.getPackedPositionType(packetPosition);

                if (packedType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(packetPosition);
                    int childPosition = ExpandableListView.getPackedPositionChild(packetPosition);

                    // In action mode a long click toggles the child just like a tap; otherwise the
                    // collection's long-click handler runs.
                    if (pagerView.isRunningActionMode()) {
                        toggleObject(groupPosition, childPosition);
                        notifyDataSetChanged();      // mozno menit iba na potomkovi obrazovku
                    } else onChildLongClick((Activity)getContext(), expandableListView, view, groupPosition, childPosition);
                    return true;
                } else if (packedType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    int groupPosition = ExpandableListView.getPackedPositionGroup(packetPosition);
                    // Group long clicks go to the collection handler whether or not action mode is
                    // running.
                    onGroupLongClick((Activity)getContext(), expandableListView, view, groupPosition);
                    return true;
                } else return false;
            }
        });
    }

    @Override
    public ArrayList<BZObject> getCheckedObjects() {
        return mExpandableItems.getCheckedObjects();
    }

    @Override
    public void updateDataSet() {
        notifyDataSetChanged();
    }

    @Override
    public void beforeSetFilters(BZFilters filters) {
        // Skipped when either the collection or the given filters are null.
        if (mExpandableItems != null && filters != null) mExpandableItems.beforeSetFilters(filters);
    }

    @Override
    public long getCurrencyId() {
        // Currency settings live in the collection; without one this returns -1, and the related
        // getters below return false or -1.
        if (mExpandableItems != null) return mExpandableItems.getCurrencyId();
        else return -1;
    }

    @Override
    public boolean getCurrencyActive() {
        if (mExpandableItems != null) return mExpandableItems.getCurrencyActive();
        else return false;
    }

    @Override
    public boolean getChildrensModeActive() {
        if (mExpandableItems != null) return mExpandableItems.getChildrensModeActive();
        else return false;
    }

    @Override
    public void setCurrency(Currency currency) {
        if (mExpandableItems != null) mExpandableItems.setCurrency(currency);
    }

    @Override
    public void setCurrencyActive(boolean value) {
        if (mExpandableItems != null) mExpandableItems.setCurrencyActive(value);
    }

    @Override
    public void setCurrencyRateCalculation(RateCalculation rateCalculation) {
        if (mExpandableItems != null) mExpandableItems.setCurrencyRateCalculation(rateCalculation);
    }

    @Override
    public void setChildrensModeActive(boolean value) {
        if (mExpandableItems != null) mExpandableItems.setChildrensModeActive(value);
    }

    @Override
    public long getCurrencyRateCalculationId() {
        if (mExpandableItems != null) return mExpandableItems.getCurrencyRateCalculationId();
        else return -1;
    }

    @Override
    public boolean hasGlobalPreference() {
        // Global preference lookup also forwards to the collection, with false or -1 as the
        // default when there is none.
        if (mExpandableItems != null) return mExpandableItems.hasGlobalPreference();
        else return false;
    }

    @Override
    public int getGlobalPreferenceId() {
        if (mExpandableItems != null) return mExpandableItems.getGlobalPreferenceId();
        else return -1;
    }
}
