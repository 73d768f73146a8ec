/*
 * Binds a BZObjects list to a RecyclerView through the flexible adapter base, loading rows from
 * the database and handling checking, filtering and clicks. Rows are fetched lazily:
 * getObjectsCount runs the query once until init clears the selection flag, while refresh re-runs
 * it with the parent filters, the query id and a condition built from the custom condition plus
 * the adapter's own filters. After each refresh the after-select listeners fire and the rows are
 * pushed to the base adapter. setupListView attaches the adapter, layout manager, decorations and
 * fast scroller to a view, and setupActionsMode installs click handling that depends on whether
 * action mode is running.
 */
package bme.database.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.PagerView;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlbase.BZTreeObjects;
import bme.database.sqlflexible.BZSection;
import bme.ui.flexibleadapter.BZSmoothScrollLinearLayoutManager;
import bme.ui.flexibleadapter.ExpandableItemDecoration;
import bme.ui.preferences.AppPreferences;
import bme.ui.preferences.BZAppPreferences;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;
import eu.davidea.flexibleadapter.utils.FlexibleUtils;

public class BZFlexibleListAdapter
		extends BZFlexibleAdapter
		implements	IListAdapter
{
	/**
	 * Created by init(); every query, delete and the DatabaseHelper getter use this instance.
	 */
	protected DatabaseHelper	dbHelper;
	protected BZObjects			mObjects;
	protected Context			mContext;
	private String				mObjectClassName,
								mQueryID;
	private String				mCustomCondition;
	/**
	 * Tells getObjectsCount whether the list has been queried since init(); it queries only while
	 * this is false.
	 */
	private boolean				mObjectsSelected;
	/**
	 * mAfterSelect is set by setAfterSelectListener and mAfterSelectCustom by
	 * setAfterSelectCustom; refreshNoNotify calls both after each query, regular listener first.
	 */
	private BZAdapterAfterSelect	mAfterSelect,
									mAfterSelectCustom;
	/**
	 * Passed to every query and used to build mFilters, which getCondition turns into the extra
	 * SQL condition.
	 */
	private BZFilters			mParentFilters;
	private BZFilters 			mFilters;

	/**
	 * Sets only the context and an empty class name, so getObjectClassName can fall back to the
	 * list; no objects, filters or database helper are created here and init() is not called.
	 */
	public BZFlexibleListAdapter(Context context) {
		super(null, null, false);

		mContext = context;
		mObjectClassName = "";
	}

	/**
	 * Order matters: sections are enabled for this query, the mapping listener is installed,
	 * mFilters is initialized from the parent filters with defaults selected, and only then does
	 * init() create the database helper; nothing is queried yet.
	 */
	public BZFlexibleListAdapter(Context context, BZFilters parentFilters, BZObjects baseObjects, String queryID, String customCondition)
	{
		super(null, null, false);

		mContext = context;
		if ((mObjects = baseObjects) != null) {
			if (baseObjects.isSectionsSupportedForFlexAdapter(queryID))
				mObjects.setAddSections(true);
		}
		mObjectClassName = "";
		mCustomCondition = customCondition;
		mQueryID = queryID;
		mFilters = new BZFilters();

		setObjectMappingListener(createObjectMappingListener());

		setParentFilters(parentFilters, true);

		init();
	}

	/**
	 * Like the filtered constructor but without parent filters: mParentFilters stays null,
	 * initFilters never runs, so mFilters starts empty, and sections are not switched on.
	 */
	public BZFlexibleListAdapter(Context context, BZObjects baseObjects, String queryID, String customCondition)
	{
		super(null, null, false);

		mContext = context;
		mObjects = baseObjects;
		mObjectClassName = "";
		mCustomCondition = customCondition;
		mQueryID = queryID;
		mFilters = new BZFilters();

		setObjectMappingListener(createObjectMappingListener());

		init();
	}

	/**
	 * Builds a prototype object from the list so mFilters can derive its filter set from it;
	 * nothing happens when there is no list or createObject returns null.
	 */
	private void initFilters(BZFilters parentFilters, boolean selectDefaultFilters)
	{
		if (mObjects != null)
		{
			BZObject object = mObjects.createObject();
			if (object != null)
				mFilters.initializeFilter(mContext, object, mObjects, parentFilters, selectDefaultFilters);
		}
	}

	/**
	 * Uses the object's database ID as the stable item ID rather than its position.
	 */
	@Override
	public long getItemId(int position) {
		return mObjects.getObject(position).getID();
	}

	public void setObjectClassName(String className)
	{
		mObjectClassName = className;
	}

	/**
	 * An explicitly set class name wins; the default empty string means the list's own class name
	 * is used.
	 */
	public String getObjectClassName()
	{
		return mObjectClassName.isEmpty() ?
				mObjects.getObjectClassName() :
				mObjectClassName;
	}

	public BZObjects getObjects()
	{
		return mObjects;
	}

	public String getObjectsAlias(String fieldName)
	{
		return mObjects.getAlias(fieldName);
	}

	public Context getContext()
	{
		return mContext;
	}

	protected void afterDataRetrieved()
	{
		if (mObjects != null)
			mObjects.afterAdapterChanged(mContext);
	}

	/**
	 * Only the first call after init() runs the query; later calls return the cached count. Unlike
	 * refreshNoNotify, this path does not fire the after-select listeners.
	 */
	public int getObjectsCount()
	{
		if (!mObjectsSelected)
		{
			mObjects.getSimpleObjects(dbHelper, mParentFilters, mQueryID, getCondition());
			mObjectsSelected = true;
			afterDataRetrieved();
		}
		
		return mObjects.getCount();
	}

	public BZObject getObject(int position)
	{
		return mObjects.getObject(position);
	}

	protected void init() {
		dbHelper = new DatabaseHelper(mContext);
		mObjectsSelected = false;
	}

	/**
	 * Always re-runs the query and fires the listeners, but does not hand the rows to the base
	 * adapter; refresh does that afterwards.
	 */
	protected void refreshNoNotify() {
		if (mObjects != null)
		{
			mObjects.getSimpleObjects(dbHelper, mParentFilters, mQueryID, getCondition());
			mObjectsSelected = true;
			afterDataRetrieved();
			if (mAfterSelect != null)
				mAfterSelect.afterSelect();
			if (mAfterSelectCustom != null)
				mAfterSelectCustom.afterSelect();
		}
	}

	/**
	 * refreshNoNotify reloads the list, then updateDataSet gives its objects to the flexible base,
	 * notifying views only when notify is true.
	 */
	protected void refresh(boolean notify)
	{
		refreshNoNotify();
		if (mObjects != null)
			updateDataSet(mObjects.getObjects(), notify);
	}

	public int getPosition(BZObject object)
	{
		return mObjects.getPosition(object);
	}

	public int getPositionByID(long id) {
		return mObjects.getPositionByID(id);
	}

	public DatabaseHelper getDatabaseHelper()
	{
		return dbHelper;
	}

	public void refreshDataNoNotify() {
		refreshNoNotify();
	}

	@Override
	public void refreshData(boolean notify) {
		refresh(notify);
	}

	@Override
	public void refreshData() {
		refresh(false);
	}

	/**
	 * Runs synchronously on the calling thread; the progress bar argument is not used.
	 */
	@Override
	public void refreshDataAsync(ProgressBar progressBar) {
		refreshData();
	}

	@Override
	public boolean deleteCheckedObjects() {
		boolean result = mObjects.deleteCheckedObjects(dbHelper);

		return result;
	}

	public String getPersistedCheckedIds() {
		return mObjects.getPersistedCheckedIDs();
	}

	@Override
	public String getCheckedObjectIDs() {
		return mObjects.getCheckedIDs();
	}

	public long getFirstCheckedID() {
		return mObjects.getFirstCheckedID();
	}
	
	@Override
	public int getCheckedObjectsCount() {
		return mObjects != null ?
				mObjects.getCheckedCount() : 0;
	}

	public void setObjectsChecked(Boolean value, BZObject object) {
		mObjects.setObjectsChecked(value, object);
		notifyDataSetChanged();
	}

	@Override
	public void setObjectsChecked(Boolean value) {
		if (mObjects != null)
		{
			mObjects.setObjectsChecked(value);
			notifyDataSetChanged();
		}
	}

	/**
	 * Flips the check state and returns the new state, or false when there is no object at the
	 * position; views are not notified here.
	 */
	@Override
	public boolean toggleObject(int position) {
		final BZObject object = mObjects.getObject(position);

		boolean result = false;

		if (object != null) {
			object.setChecked(!object.getChecked());
			result = object.getChecked();
		}

		return result;
	}

	public BZFilters getParentFilters()
	{
		return mParentFilters;
	}

	/**
	 * Replacing the parent filters also rebuilds mFilters from them; selectDefaultFilters is
	 * passed on to initializeFilter. No query is run.
	 */
	public void setParentFilters(BZFilters parentFilters, boolean selectDefaultFilters)
	{
		mParentFilters = parentFilters;
		initFilters(parentFilters, selectDefaultFilters);
	}

	/**
	 * Joins the custom condition and the filter conditions with AND, skipping either when empty;
	 * null custom condition counts as empty. Example: custom "A=1" and filters "B=2" give "A=1 AND
	 * B=2", filters alone give "B=2", neither gives "".
	 */
	protected String getCondition()
	{
		StringBuilder result = new StringBuilder();

		if (mCustomCondition != null && !mCustomCondition.equals(""))
			result.append(mCustomCondition);

		String filtersConditions = mFilters.getConditions(mContext, true);
		if (!filtersConditions.equals("")) {
			if (mCustomCondition != null && !mCustomCondition.equals("")) {
				result.append(" AND ");
			}
			result.append(filtersConditions);
		}

		return result.toString();
	}

	public String getCustomCondition()
	{
		return mCustomCondition;
	}

	public void setCustomCondition(String customCondition)
	{
		mCustomCondition = customCondition;
	}

	@Override
	public int getCount()
	{
		return mObjects != null ?
				mObjects.getCount() : 0;
	}

	public int getCount(Class<?> classReference)
	{
		return mObjects.getCount(classReference);
	}

	@Override
	public int getCheckedCount()
	{
		return mObjects.getCheckedCount();
	}

	@Override
	public BZFilters getFilters()
	{
		return mFilters;
	}

	@Override
	public void setFilters(BZFilters filters)
	{
		// Swapping filters does not re-query; the next refresh or first count uses them.
		this.mFilters = filters;
	}

	public BZAdapterAfterSelect getAfterSelectListener()
	{
		return mAfterSelect;
	}

	public void setAfterSelectListener(BZAdapterAfterSelect afterSelectListener)
	{
		mAfterSelect = afterSelectListener;
	}

	public BZObjectMappingListener getObjectMappingListener()
	{
		return mObjects.getObjectMappingListener();
	}

	public void setObjectMappingListener(BZObjectMappingListener objectMappingListener)
	{
		if (mObjects != null)
			mObjects.setObjectMappingListener(objectMappingListener);
	}

	@Override
	public boolean isReadOnly()
	{
		return mObjects != null ?
				mObjects.isReadOnly() :
				true;
	}

	public boolean isRefreshable()
	{
		return mObjects != null ?
				mObjects.isRefreshable() :
				false;
	}

	public void actionButtonClick(Context context, DatabaseHelper dbHelper, BZFilters filters)
	{
		if (mObjects != null)
			mObjects.actionButtonClick(context, dbHelper, filters);
	}

	public String getQueryID()
	{
		return mQueryID;
	}

	/**
	 * Grid lists get a three-column grid layout with fixed size; all other lists get a linear
	 * layout whose size may change.
	 */
	@Override
	public void setupListView(View activityView, View listView, BZFlexibleAdapterClickListener onClickListener, BZAdapterOnItemCheckChangedListener itemCheckChangedListener) {
		RecyclerView recyclerView = (RecyclerView)listView;
		if ((mObjects != null) && mObjects.hasGridStyle()) {
			final int GRID_SPAN_COUNT = 3;
			final SmoothScrollGridLayoutManager layoutManager = new SmoothScrollGridLayoutManager(getContext(), GRID_SPAN_COUNT);
			// Sections take all three spans and other items one, so three objects share a row and
			// each section sits on its own row.
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// sections take the whole row
					BZObject item = (BZObject) getItem(position);
					if (item instanceof BZSection)
						return GRID_SPAN_COUNT;

					return 1;
				}
			});
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setHasFixedSize(true);
		} else {
			recyclerView.setLayoutManager(new BZSmoothScrollLinearLayoutManager(getContext()));
			recyclerView.setHasFixedSize(false);
		}
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		ExpandableItemDecoration itemDecoration = new ExpandableItemDecoration(getContext());
		// Gaps are 4 dp between sections, 1 dp between items and an 8 dp custom left step per
		// level.
		itemDecoration.setSectionGapWidth(FlexibleUtils.dpToPx(getContext(), 4));
		itemDecoration.setItemsGapWidth(FlexibleUtils.dpToPx(getContext(), 1));
		itemDecoration.setCustomLeftGapStep(FlexibleUtils.dpToPx(getContext(), 8));

		// The group offset applies only when mObjects is a tree objects list.
		if (BZAppPreferences.getGroupsItemsIsOffsetApplied(getContext()) && mObjects != null && BZTreeObjects.class.isAssignableFrom(mObjects.getClass()))
			itemDecoration.setLeftGapStep(FlexibleUtils.dpToPx(getContext(), 8));

		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.setAdapter(this);
		if (onClickListener != null)
			setOnClickListener(onClickListener);
		if (itemCheckChangedListener != null)
			setOnItemCheckToggled(itemCheckChangedListener);

		// Sticky section headers with 8 elevation, and multi-selection mode so several rows can be
		// checked at once.
		setStickyHeaders(true);
		setStickyHeaderElevation(8);

		setMode(Mode.MULTI);

		// The fast scroller is optional; when the activity view has one, its auto-hide and handle
		// visibility come from preferences, with a 1000 ms hide delay and a 70 scroll threshold.
		FastScroller fastScroller = (FastScroller) activityView.findViewById(R.id.fast_scroller);
		if (fastScroller != null) {
			fastScroller.setAutoHideEnabled(AppPreferences.getReportFastScrollerAutohideScrollbars(mContext));
			fastScroller.setHandleAlwaysVisible(AppPreferences.getReportFastScrollerHandleAlwaysVisible(mContext));
			fastScroller.setAutoHideDelayInMillis(1000);
			fastScroller.setIgnoreTouchesOutsideHandle(true);
			fastScroller.setMinimumScrollThreshold(70);
			setFastScroller(fastScroller);
		}
	}

	@Override
	public void toggleObject(BZObject object) {
		object.setChecked(!object.getChecked());
	}

	@Override
	public void onCreateActionMode(Context context, ActionMode mode, Menu menu) {
		if (mObjects != null)
			mObjects.onCreateActionMode(context, mode, menu);
	}

	@Override
	public void onActionItemClicked(ActionMode mode, MenuItem item, int position) {
		if (mObjects != null)
			mObjects.onActionItemClicked(getContext(), mode, item, position);
	}

	@Override
	public boolean isQuickSearchSupported() {
		return mObjects != null ?
				mObjects.isQuickSearchSupported() :
				false;
	}

	@Override
	public boolean isFlexibleQuickSearchUsed() {
		return mObjects != null ?
				mObjects.isFlexibleQuickSearchUsed() :
				false;
	}

	public void setupSpinerActions(Context context, ChipGroup chipGroup) {
		if (mObjects != null)
			mObjects.setupSpinnerActions(context, this, chipGroup);
	}

	/**
	 * Opens the object editor for this object, passing its class name, ID, the given parent
	 * filters and the "edit" activity ID as extras.
	 */
	public void editObject(Context context, BZFilters parentFilters, BZObject object)
	{
		Intent intent = new Intent(context,
				ObjectEditorActivity.class);
		intent.putExtra("className", object.getClass().getName());
		intent.putExtra("objectID", object.getID());
		intent.putExtra("parentFilters", parentFilters);
		intent.putExtra("activityID", "edit");
		context.startActivity(intent);
	}

	/**
	 * In action mode, a tap or long tap on a checkable object toggles it. Outside action mode, a
	 * tap toggles in read-only lists and otherwise opens the editor with mFilters as parent
	 * filters, while a long tap toggles checkable objects. true means the click was handled; the
	 * editor path returns false.
	 */
	@Override
	public void setupActionsMode(final PagerView pagerView, View refreshView) {
		setOnClickListener(new BZFlexibleAdapterClickListener() {
			@Override
			public boolean onClick(View view, BZNamedObject object) {
				if (pagerView.isRunningActionMode()) {
					if (object.isCheckable()) {
						toggleObject(object);
						return true;
					}
				} else {
					if (isReadOnly()) {
						toggleObject(object);
						return true;
					}
					editObject(getContext(), mFilters, object);
				}
				return false;
			}

			@Override
			public boolean onLongClick(
					View view, BZNamedObject object) {
				if (pagerView.isRunningActionMode()) {
					if (object.isCheckable()) {
						toggleObject(object);
						return true;
					}
				} else {
					if (object.isCheckable()) {
						toggleObject(object);
						return true;
					}
				}

				return false;
			}
		});
	}

	/**
	 * Typed text is applied after a 400 ms delay; unfilter clears the text and filters straight
	 * away.
	 */
	@Override
	public void filter(String filterText) {
		setFilter(filterText);

		filterItems(400L);
	}

	@Override
	public void unfilter() {
		setFilter(null);
		filterItems();
	}

	public void setAfterSelectCustom(BZAdapterAfterSelect afterSelectCustom) {
		mAfterSelectCustom = afterSelectCustom;
	}

    @Override
    public void setupActions(ChipGroup actionsChipGroup) {
        if (mObjects != null)
            mObjects.setupActions(getContext(), this, actionsChipGroup);
    }

    /**
     * The base adapter moves the row first, then the list swaps the same two positions so its
     * order matches the screen.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        super.onItemMove(fromPosition, toPosition);

        mObjects.swapItems(fromPosition, toPosition);

        return true;
    }

    /**
     * Returns one new object of the list's type whose IDs are the checked IDs, so all checked rows
     * can be handled as a single object.
     */
    @Override
    public BZNamedObject getCheckedIdsAsObject() {
        BZNamedObject result = (BZNamedObject) getObjects().createObject();

        result.setIDs(getCheckedObjectIDs());

        return result;
    }

	@Override
	public void setupBottomSheetHeaderLayout(Context context, ViewGroup layoutView) {
		if (mObjects != null)
			mObjects.setupBottomSheetHeaderLayout(context, this, layoutView, mFilters);
	}

	@Override
	public boolean hasGlobalPreference() {
		return mObjects != null ?
				mObjects.hasGlobalPreference() :
				false;
	}

	@Override
	public int getGlobalPreferenceId() {
		return mObjects != null ?
				mObjects.getGlobalPreferenceId() :
				-1;
	}

	@Override
	public void setupActionButton(Context context, FloatingActionButton actionButton) {
		if (mObjects != null)
			mObjects.setupActionButton(context, actionButton);
	}

	@Override
	public void updateDataSet() {
		if (mObjects != null)
			updateDataSet(mObjects.getObjects(), true);
	}

	/**
	 * Replaces the list and pushes it with notification, without re-querying or rebuilding the
	 * filters.
	 */
	@Override
	public void updateDataSet(BZObjects baseObjects) {
		mObjects = baseObjects;

		updateDataSet();
	}

	/**
	 * Returns null here; constructors hand whatever this returns to the list as its mapping
	 * listener, so subclasses override it to supply one.
	 */
	protected BZObjectMappingListener createObjectMappingListener() {
		return null;
	}
}
