/*
 * Holds an ordered list of BZObject rows read from one table through the app's content provider or
 * a raw SQLiteDatabase, and creates each row object by reflection from a class whose name is
 * derived from this collection's class name. Loading goes through Select, which takes
 * SelectInBackground when a data loading task is set (filling separate lists that
 * completeBackgroundSelection swaps in later) or SelectInUIThread otherwise (clearing and
 * refilling mObjects in place). Both loading paths run the same ordered chain of overridable
 * hooks: save states, then per-row distinct, quick-search and custom filters, then object
 * building, child rows, sections, restoring check marks, and finally afterSelect. Check marks
 * survive reloads through an ID-keyed table that is updated before each select and read while rows
 * are rebuilt. The rest of the class finds, checks, saves, deletes, sorts and exports the loaded
 * objects as CSV or JSON, and many protected methods are empty hooks for subclasses.
 */
package bme.database.sqlbase;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.activity.activities.BaseViewsActivity;
import bme.activity.dialogs.FileReadyDialog;
import bme.database.adapters.BZDataLoader;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZObjectIndexes;
import bme.database.filter.BZFilters;
import bme.database.sqlexchange.Action;
import bme.database.sqlflexible.BZSection;
import bme.database.sqlobjects.Event;
import bme.database.virtualobjects.EventTypes;
import bme.database.virtualobjects.Sorting;
import bme.database.virtualobjects.Sortings;
import bme.ui.preferences.AppPreferences;
import bme.utils.android.BZUserAllerts;
import bme.utils.io.BZFiles;
import bme.utils.io.BZRoutes;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Among the fields declared in this class, only mObjects carries a Simple XML annotation, so the
 * loaded list is the part of this class's own state that the serializer writes, as an element
 * list.
 */
@Root
public class BZObjects extends BZEditables {

	/**
	 * Passed as the query name by the getObjects and getSimpleObjects overloads that take no query
	 * name of their own.
	 */
	public static String QUERY_DEFAULT = "";
	public static String QUERY_OBJECTS = "QUERY_OBJECTS";

	/**
	 * The live list handed out by getObjects(); callers receive this very list, so anything they
	 * add, remove or sort changes the collection itself. It may also hold BZSection entries when
	 * mAddSections is on.
	 */
	@ElementList
	protected ArrayList<BZObject> mObjects = new ArrayList<BZObject>();

	/**
	 * ID-to-object index that getObjectByID reads instead of scanning when mUseDistinctIds is on.
	 * It is written by add, add(index, object) and the two foreground selects, and replaced by
	 * completeBackgroundSelection; remove, set, clear, addUnique and addEmptyObjects leave it as
	 * it is.
	 */
	private Hashtable<Long, BZObject> mHashedObjects = new Hashtable<Long, BZObject>();

	protected String mTableName;

	/**
	 * Built by setTableName as the table name plus "_ID", e.g. table "Accounts" gives
	 * "Accounts_ID"; every generated query and the delete condition use it as the key column.
	 */
	protected String mIdFieldName;

	/**
	 * Resolved once by prepareObjectConstructors and stays null when the element class has no
	 * public no-argument constructor.
	 */
	private Constructor<?> mObjectConstructor;

	/**
	 * Public constructor taking a boolean "full" flag; createObject(boolean) prefers it and falls
	 * back to mObjectConstructor when it is null.
	 */
	private Constructor<?> mObjectBooleanConstructor;

	/**
	 * When true, cursor rows that share an ID are merged into one object: later rows go to
	 * addChildFromResultSet of the first object instead of creating new ones, and objects are
	 * indexed in the hash tables.
	 */
	private boolean mUseDistinctIds;

	/**
	 * Its presence alone routes Select to the background path, and the loading loops check it to
	 * stop early.
	 */
	private BZDataLoader mDataLoadingTask;

	/**
	 * Target list of SelectInBackground; it stays invisible to getObjects until
	 * completeBackgroundSelection makes it the live list.
	 */
	protected ArrayList<BZObject> mBackgroundObjects;

	/**
	 * Keyed by complex ID (getComplexID / getComplexIdFromResultSet), unlike mHashedObjects in the
	 * foreground select, which is keyed by plain ID.
	 */
	private Hashtable<Long, BZObject> mBackgroundHashedObjects;

	/**
	 * When true, addSection is called before each new object is appended, so a subclass can insert
	 * a header entry ahead of it.
	 */
	private boolean mAddSections;

	private BZObjectMappingListener mObjectMappingListener;

	private BZObjectsSQLQueryListener mSQLQueryListener;

	private BZObjectsQuerySelectingListener mSQLQuerySelectingListener;

	private ISQLQueryCustomFilterListener mCustomFilterListener;

	/**
	 * Held trimmed and lower-cased, or null; while it is non-null every row passes through
	 * matchQuickSearchFilterOnDataLoading.
	 */
	private String mQuickSearchFilter;

	/**
	 * Column-position cache shared by all objects built from one cursor; it is reset before each
	 * provider query and filled by the first object that reads the cursor.
	 */
	protected BZCursorColumnsIndexes mCursorColumnsIndexes;

	/**
	 * When set, each provider query is followed by an EXPLAIN QUERY PLAN run whose rows are
	 * written to the log.
	 */
	private boolean mExplainQuery;

	/**
	 * Keeps prepareObjectConstructors from repeating the reflective lookup, including when that
	 * lookup found nothing.
	 */
	private boolean mConstructorsPrepared;

	/**
	 * Leaves mTableName and mIdFieldName unset, so a subclass built through this constructor (as
	 * getInstance does) must call setTableName before any query, count or delete is built.
	 */
	public BZObjects() {
		mUseDistinctIds = false;
		// Called from the constructor, so an override runs before the subclass's own field
		// initializers and must not depend on them.
		mCursorColumnsIndexes = getColumnsIndexesInstance();
		mConstructorsPrepared = false;
	}

	public String getAlias(String complexField) {
		return getTableAliasForField(complexField);
	}

	/**
	 * getObjectIdFromResultSet casts the result to BZObjectIndexes, so an override has to return
	 * that type or a subtype of it.
	 */
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new BZObjectIndexes();
	}

	public BZObjects(String tableName) {
		setTableName(tableName);
		mUseDistinctIds = false;
		mCursorColumnsIndexes = getColumnsIndexesInstance();
		mConstructorsPrepared = false;
	}

	protected void setTableName(String tableName) {
		mTableName = tableName;
		// Recomputes the key column name from the table name, so the two always change together.
		mIdFieldName = mTableName.concat("_ID");
	}

	/**
	 * For table "Accounts" this yields CREATE TABLE `Accounts`(Accounts_ID INTEGER NOT NULL
	 * PRIMARY KEY AUTOINCREMENT ), a table holding just the auto-increment key.
	 */
	public String getCreateTableQuery() {
		return "CREATE TABLE `" + mTableName + "`(" + mIdFieldName
				+ " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT )";
	}

	/**
	 * Base query reads only the key column, e.g. "SELECT Accounts_ID FROM Accounts WHERE Closed =
	 * 0"; a null or empty condition drops the WHERE clause. filterObject and queryName are ignored
	 * here and exist for overrides, and databaseHelper can be null when called from the
	 * SQLiteDatabase select.
	 */
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable filterObject,
			String queryName, String conditionSQLWhere) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append(mIdFieldName);
		sb.append(" FROM ");
		sb.append(mTableName);
		if (conditionSQLWhere != null && !conditionSQLWhere.isEmpty()) {
			sb.append(" WHERE " + conditionSQLWhere);
		}
		return sb.toString();
	}

	/**
	 * Used by the selects only when a listener is set; without one it returns null, which a select
	 * treats as "no query" and skips reading.
	 */
	protected String buildSelectQuery(String conditionSQLWhere) {
		if (mSQLQueryListener != null) {
			return mSQLQueryListener.createSelectQuery(this, conditionSQLWhere);
		}
		return null;
	}

	/**
	 * Addresses the provider at its base URI plus the table name and passes the whole SQL
	 * statement in the selection argument. With mExplainQuery on, a second query prefixed by
	 * EXPLAIN QUERY PLAN is run and column 3 of each result row (SQLite's detail text) is logged.
	 */
	public Cursor getCursor(Context context, String query,
			String[] selectionArgs) {
		Uri contentUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(),
				mTableName);
		ContentResolver r = context.getContentResolver();
		Cursor cursor = r.query(contentUri, selectionArgs, query,
				selectionArgs, "");
		if (mExplainQuery) {
			Log.d("SQL", "SQL QUERY PLAN AND TABLE INDEXING: " + query);
			Cursor explainCursor = r.query(contentUri, selectionArgs,
					"EXPLAIN QUERY PLAN " + query, selectionArgs, "");
			if (explainCursor.moveToFirst()) {
				do {
					Log.d("SQL", explainCursor.getString(3));
				} while (explainCursor.moveToNext());
			}
			explainCursor.close();
		}
		return cursor;
	}

	/**
	 * Same as the Context overload but takes the context from the helper and passes a null
	 * projection; the explain step still runs when mExplainQuery is set.
	 */
	protected Cursor getCursor(DatabaseHelper databaseHelper, String query,
			String[] selectionArgs) {
		Uri contentUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(),
				mTableName);
		Context context = databaseHelper.getContext();
		ContentResolver r = context.getContentResolver();
		Cursor cursor = r.query(contentUri, null, query, selectionArgs, "");
		if (mExplainQuery) {
			Log.d("SQL", "SQL QUERY PLAN AND TABLE INDEXING: " + query);
			Cursor explainCursor = r.query(contentUri, selectionArgs,
					"EXPLAIN QUERY PLAN " + query, selectionArgs, "");
			if (explainCursor.moveToFirst()) {
				do {
					Log.d("SQL", explainCursor.getString(3));
				} while (explainCursor.moveToNext());
			}
			explainCursor.close();
		}
		return cursor;
	}

	/**
	 * Remembers checked objects by ID across reloads; an ID stays here until an object with that
	 * ID is seen unchecked, so checks made in earlier loads persist even when those rows are
	 * absent from the current one.
	 */
	private Hashtable<Long, BZObject> mPersistedCheckedIds = new Hashtable<Long, BZObject>();

	/**
	 * Sections are skipped; every other object adds its ID when checked or removes it when
	 * unchecked, and then lets the object record its own children in the same table.
	 */
	protected void updatePersistedCheckedIds(
			Hashtable<Long, BZObject> persistedCheckedIds) {
		for (BZObject o : mObjects) {
			if (!BZSection.class.isAssignableFrom(o.getClass())) {
				long id = o.getID();
				if (o.getChecked()) {
					persistedCheckedIds.put(id, o);
				} else {
					persistedCheckedIds.remove(id);
				}
				o.putChildrenToPersistedCheckedIds(persistedCheckedIds);
			}
		}
	}

	/**
	 * Runs before each select while mObjects still holds the previous rows, so their check marks
	 * are captured before the list is cleared or replaced.
	 */
	private void saveCheckedStates() {
		if (!mObjects.isEmpty()) {
			updatePersistedCheckedIds(mPersistedCheckedIds);
		}
	}

	/**
	 * Tree objects are re-checked by ID directly; other objects only when they have an expandable
	 * parent, so a plain flat row is never re-checked here. The exact class comparison stops an
	 * object of a different class that happens to share the numeric ID from being checked.
	 */
	protected void restoreCheckedState(BZObject o) {
		if (!BZSection.class.isAssignableFrom(o.getClass())) {
			BZObject persistedCheckedObject = null;
			if (BZTreeObject.class.isAssignableFrom(o.getClass())) {
				persistedCheckedObject = mPersistedCheckedIds.get(o.getID());
			} else {
				BZObject expandableParent = o.getExpandableParent();
				if (expandableParent != null) {
					persistedCheckedObject = mPersistedCheckedIds.get(o
							.getID());
				}
			}
			if (persistedCheckedObject != null) {
				if (persistedCheckedObject.getClass() == o.getClass()) {
					o.setChecked(true);
				}
			}

		}
	}

	public boolean getExplainQuery() {
		return mExplainQuery;
	}

	public void setExplainQuery(boolean explainQuery) {
		mExplainQuery = explainQuery;
	}

	public enum TreeBuilder {
		None, OnSelectAtOnce, OnSelectReqursive, OnSelectReqursiveOnDemand, AfterSelectCustom, AfterSelectCustomFlat
	}

	/**
	 * The base class ignores the requested TreeBuilder.
	 */
	public void setTreeBuilder(TreeBuilder treeBuilder) {
		// Do nothing.
	}

	/**
	 * Convenience form that runs the select with no selection arguments.
	 */
	private void Select(DatabaseHelper databaseHelper, BZEditable filterObject,
						String queryName, String conditionSQLWhere, Boolean full) {
		Select(databaseHelper, filterObject, queryName, conditionSQLWhere,
				new String[] {}, full);
	}

	public void setDataLoadingTask(BZDataLoader dataLoadingTask) {
		mDataLoadingTask = dataLoadingTask;
	}

	/**
	 * Until this runs, mObjects and mHashedObjects still hold the previous result and getObjects
	 * returns that; with no background list yet it changes nothing.
	 */
	public void completeBackgroundSelection() {
		if (mBackgroundObjects != null) {
			mObjects = mBackgroundObjects;
			mHashedObjects = mBackgroundHashedObjects;
		}
	}

	/**
	 * Returns the table built by the last background select or putHashedObject, not
	 * mHashedObjects.
	 */
	public Hashtable<Long, BZObject> getHashedObjects() {
		return mBackgroundHashedObjects;
	}

	/**
	 * The first call only creates the table and returns null; later calls compute the row's
	 * complex ID (by default its plain ID) and look it up, giving null for a row not seen yet.
	 */
	public BZObject getHashedObject(Cursor cursor) {

		if (mBackgroundHashedObjects == null) {
			mBackgroundHashedObjects = new Hashtable<Long, BZObject>();
			return null;
		}
		long objectId = getObjectIdFromResultSet(cursor);
		long complexID = getComplexIdFromResultSet(objectId, cursor);

		return mBackgroundHashedObjects.get(complexID);
	}

	public void putHashedObject(BZObject newObject) {

		if (mBackgroundHashedObjects == null) {
			mBackgroundHashedObjects = new Hashtable<Long, BZObject>();
		}
		// Keyed by the object's complex ID, so getHashedObject must derive the same key from the
		// cursor for merging to work.
		mBackgroundHashedObjects.put(newObject.getComplexID(), newObject);
	}

	protected void saveObjectsStatesBeforeSelect() {
		// Do nothing.
	}

	protected void saveObjectsExpandedMode(HashMap<Long, Boolean> itemsExpanded) {
		// Do nothing.
	}

	protected void restoreObjectsExpandedMode(BZObject o,
			HashMap<Long, Boolean> itemsExpanded, BZObjects newObjects) {
		// Do nothing.
	}

	protected void restoreObjectsStatesAfterSelect(
			HashMap<Long, Boolean> itemsExpanded, BZObjects newObjects) {
		// Do nothing.
	}

	protected void restoreObjectStatesAfterSelect(BZObject o) {
		// Do nothing.
	}

	/**
	 * Builds a fresh list and table so the visible list is untouched while loading; afterSelect
	 * receives them even when the query is null, the cursor is null, a restart stopped the loop or
	 * an exception was caught, so it may see an empty or partial result.
	 */
	protected void SelectInBackground(DatabaseHelper databaseHelper,
			BZEditable filterObject, String queryName,
			String conditionSQLWhere, String[] selectionArgs, Boolean full) {
		String query;

		if (mSQLQueryListener == null) {
			query = getSelectQuery(databaseHelper, filterObject,
					queryName, conditionSQLWhere);
		} else {
			query = buildSelectQuery(conditionSQLWhere);
		}
		mBackgroundObjects = new ArrayList<BZObject>();
		mBackgroundHashedObjects = new Hashtable<Long, BZObject>();
		if (query != null) {
			Cursor cursor = null;
			try {
				// Column positions can differ from one query to the next, so the cache is
				// invalidated before the cursor is opened.
				mCursorColumnsIndexes.setInitialized(false);

				cursor = getCursor(databaseHelper, query, selectionArgs);
				if (cursor != null) {
					// These hooks run only once a cursor exists, and in this order: subclass
					// preparation, saving subclass states, capturing check marks from the old
					// list, then beforeSelect.
					beforeGetObjectsFromResultSet();
					saveObjectsStatesBeforeSelect();
					saveCheckedStates();
					beforeSelect(databaseHelper, filterObject, queryName,
							conditionSQLWhere, selectionArgs, full);
					if (cursor.moveToFirst()) {
						do {

							// A restart request stops reading at once; the rows added so far stay
							// in the background list.
							if (mDataLoadingTask != null
									&& mDataLoadingTask
											.getRestartRestartRequired()) {
								break;
							}
							BZObject object = null;
							BZObject returnedObject = null;

							boolean isAdd = true;
							// The lookup uses the complex ID; an object already present means this
							// row is extra data for it, so isAdd becomes false.
							if (mUseDistinctIds) {
								object = getHashedObject(cursor);
								isAdd = (object == null);
							}

							// The index cache is filled first because the filter reads columns by
							// cached position. The filter receives the current decision and
							// returns the new one; the base version returns true whatever it
							// receives, so an override has to honour currentlyAdd to keep
							// distinct-ID merging.
							if (mQuickSearchFilter != null) {
								initializedCursorColumnsIndexes(cursor);
								isAdd = matchQuickSearchFilterOnDataLoading(
										cursor, mCursorColumnsIndexes,
										mQuickSearchFilter, isAdd);
							}

							// Runs after the quick search and can overturn both earlier decisions.
							if (mCustomFilterListener != null) {
								initializedCursorColumnsIndexes(cursor);
								isAdd = mCustomFilterListener.filterRecord(
										cursor, mCursorColumnsIndexes, isAdd);
							}

							// An accepted row creates a new object and gives the subclass the same
							// row to attach child data; a rejected row is attached to the existing
							// object when one was found, and is dropped otherwise.
							if (isAdd) {
								returnedObject = getObjectFromResultSet(cursor,
										databaseHelper, queryName, full);

								if (returnedObject != null) {
									addChildFromResultSet(returnedObject,
											cursor, databaseHelper, queryName,
											full, this);
								}

							} else {
								if (object != null) {
									addChildFromResultSet(object, cursor,
											databaseHelper, queryName, full,
											this);
								}
							}
							if (returnedObject != null) {
								// The section hook runs before the append so any header it inserts
								// comes ahead of its first object.
								if (mAddSections) {
									addSection(databaseHelper.getContext(),
											mBackgroundObjects, returnedObject);
								}
								mBackgroundObjects.add(returnedObject);
								if (mUseDistinctIds) {
									putHashedObject(returnedObject);
								}
								// Check marks are restored before subclass states, and both only
								// for objects created from this cursor, not for rows merged into
								// existing ones.
								restoreCheckedState(returnedObject);
								restoreObjectStatesAfterSelect(returnedObject);
							}

						} while (cursor.moveToNext());
					}
					// closeDatabase runs only on normal completion; after an exception just the
					// cursor is closed.
					cursor.close();
					closeDatabase(databaseHelper);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} else {
			System.out.println("SelectQuery for BZObject is null");
		}

		afterSelect(databaseHelper, filterObject, queryName, conditionSQLWhere,
				selectionArgs, full, mBackgroundObjects,
				mBackgroundHashedObjects);
	}

	/**
	 * Dispatches on mDataLoadingTask: with a task the result is built off to the side and needs
	 * completeBackgroundSelection; without one mObjects is rebuilt in place.
	 */
	private void Select(DatabaseHelper databaseHelper, BZEditable filterObject,
						String queryName, String conditionSQLWhere,
						String[] selectionArgs, Boolean full) {
		if (mDataLoadingTask != null) {
			SelectInBackground(databaseHelper, filterObject, queryName,
					conditionSQLWhere, selectionArgs, full);
		} else {
			SelectInUIThread(databaseHelper, filterObject, queryName,
					conditionSQLWhere, selectionArgs, full);
		}
	}

	/**
	 * Clears and refills the same list and table objects, so anything holding the list returned by
	 * getObjects sees the new rows; afterSelect gets mObjects and mHashedObjects themselves.
	 */
	private void SelectInUIThread(DatabaseHelper databaseHelper,
			BZEditable filterObject, String queryName,
			String conditionSQLWhere, String[] selectionArgs, Boolean full) {
		String query;
		if (mSQLQueryListener == null) {
			query = getSelectQuery(databaseHelper, filterObject,
					queryName, conditionSQLWhere);
		} else {
			query = buildSelectQuery(conditionSQLWhere);
		}

		if (query != null) {
			Cursor cursor = null;
			try {
				mCursorColumnsIndexes.setInitialized(false);
				cursor = getCursor(databaseHelper, query, selectionArgs);
				if (cursor != null) {
					beforeGetObjectsFromResultSet();
					saveObjectsStatesBeforeSelect();
					saveCheckedStates();
					// Clearing comes after saveCheckedStates, which still needs the old rows.
					mHashedObjects.clear();
					mObjects.clear();
					beforeSelect(databaseHelper, filterObject, queryName,
							conditionSQLWhere, selectionArgs, full);
					if (cursor.moveToFirst()) {
						do {
							// Here the loop stops on cancellation of the task, whereas the
							// background path stops on its restart flag.
							if (mDataLoadingTask != null
									&& mDataLoadingTask.isCancelled()) {
								break;
							}
							BZObject object = null;
							boolean isAdd = true;
							BZObject returnedObject = null;
							if (mUseDistinctIds) {
								object = getObjectByID(getObjectIdFromResultSet(cursor));
								isAdd = (object == null);
							}

							if (mQuickSearchFilter != null) {
								initializedCursorColumnsIndexes(cursor);
								isAdd = matchQuickSearchFilterOnDataLoading(
										cursor, mCursorColumnsIndexes,
										mQuickSearchFilter, isAdd);
							}

							if (mCustomFilterListener != null) {
								initializedCursorColumnsIndexes(cursor);
								isAdd = mCustomFilterListener.filterRecord(
										cursor, mCursorColumnsIndexes, isAdd);
							}

							if (isAdd) {
								returnedObject = getObjectFromResultSet(cursor,
										databaseHelper, queryName, full);
								if (returnedObject != null) {
									addChildFromResultSet(returnedObject,
											cursor, databaseHelper, queryName,
											full, this);
								}

							} else {
								if (object != null) {
									addChildFromResultSet(object, cursor,
											databaseHelper, queryName, full,
											this);
								}
							}
							if (returnedObject != null) {

								if (mAddSections) {
									addSection(databaseHelper.getContext(),
											mObjects, returnedObject);
								}
								mObjects.add(returnedObject);
								if (mUseDistinctIds) {
									mHashedObjects.put(returnedObject.getID(),
											returnedObject);
								}

								restoreCheckedState(returnedObject);
								restoreObjectStatesAfterSelect(returnedObject);
							}

						} while (cursor.moveToNext());
					}
					cursor.close();
					closeDatabase(databaseHelper);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} else {
			System.out.println("SelectQuery for BZObject is null");
		}

		afterSelect(databaseHelper, filterObject, queryName, conditionSQLWhere,
				selectionArgs, full, mObjects, mHashedObjects);

	}

	/**
	 * Reads straight from the given database with rawQuery instead of the provider. The object is
	 * built before any filter runs, and this path calls neither beforeGetObjectsFromResultSet,
	 * beforeSelect, addChildFromResultSet, addSection nor afterSelect, so rows sharing an ID are
	 * dropped rather than merged.
	 */
	private void Select(SQLiteDatabase database, BZEditable filterObject,
						String queryName, String conditionSQLWhere, Boolean full) {
		String query;
		if (mSQLQueryListener == null) {
			query = getSelectQuery(null, filterObject, queryName,
					conditionSQLWhere);
		} else {
			query = buildSelectQuery(conditionSQLWhere);
		}

		if (query != null) {
			try {
				if (database != null) {
					// Unlike the two provider paths, this one does not reset the column index
					// cache before reading.
					Cursor cursor = database.rawQuery(query, new String[] {});
					saveObjectsStatesBeforeSelect();
					saveCheckedStates();

					mHashedObjects.clear();
					mObjects.clear();
					if (cursor.moveToFirst()) {
						do {
							BZObject object = getObjectFromResultSet(cursor,
									null, queryName, full);
							if (object != null) {
								boolean isAdd = true;
								if (mUseDistinctIds) {
									isAdd = (getObjectByID(object.getID()) == null);
								}

								if (mQuickSearchFilter != null) {
									initializedCursorColumnsIndexes(cursor);
									isAdd = matchQuickSearchFilterOnDataLoading(
											cursor, mCursorColumnsIndexes,
											mQuickSearchFilter, isAdd);
								}

								if (mCustomFilterListener != null) {
									initializedCursorColumnsIndexes(cursor);
									isAdd = mCustomFilterListener.filterRecord(
											cursor, mCursorColumnsIndexes,
											isAdd);
								}

								if (isAdd) {
									mObjects.add(object);
									if (mUseDistinctIds) {
										mHashedObjects.put(object.getID(),
												object);
									}
									restoreCheckedState(object);
									restoreObjectStatesAfterSelect(object);
								}
							}
						} while (cursor.moveToNext());
					}

					cursor.close();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("SelectQuery for BZObject is null");
		}

	}

	/**
	 * With addChecked true each object goes through add(object), which also indexes it in
	 * distinct-ID mode; with false it is appended to the list only.
	 */
	public void add(BZObjects objects, boolean addChecked) {
		List<BZObject> newObjects = objects.getObjects();
		for (BZObject object : newObjects) {
			if (addChecked) {
				add(object);
			} else {
				mObjects.add(object);
			}
		}
	}

	/**
	 * Skips objects whose ID is already found. Appends go straight to mObjects, so in distinct-ID
	 * mode they are not indexed and a repeated ID later in the same incoming list is not detected;
	 * without that mode the linear lookup does see earlier appends.
	 */
	public void addUnique(BZObjects objects) {
		List<BZObject> newObjects = objects.getObjects();
		for (BZObject object : newObjects) {
			BZObject existingObject = getObjectByID(object.getID());
			if (existingObject == null) {
				mObjects.add(object);
			}
		}
	}

	/**
	 * Like addUnique but considers only objects that are checked in the source collection.
	 */
	public void addUniqueAndChecked(BZObjects objects) {
		List<BZObject> newObjects = objects.getObjects();
		for (BZObject object : newObjects) {
			if (object.getChecked()) {
				BZObject existingObject = getObjectByID(object.getID());
				if (existingObject == null) {
					mObjects.add(object);
				}
			}
		}
	}

	public void add(BZObject object) {
		mObjects.add(object);
		if (mUseDistinctIds) {
			mHashedObjects.put(object.getID(), object);
		}
	}

	/**
	 * Inserts at the given position (shifting later entries) and indexes by plain ID when distinct
	 * IDs are on.
	 */
	public void add(int index, BZObject object) {
		mObjects.add(index, object);
		if (mUseDistinctIds) {
			mHashedObjects.put(object.getID(), object);
		}
	}

	/**
	 * Base version has no alias and returns an empty string; getAlias delegates here.
	 */
	protected String getTableAliasForField(String complexField) {
		return "";
	}

	/**
	 * Makes sure the column cache is filled, then reads the ID column; the result is -1 when the
	 * cache holds a negative position, meaning the query has no ID column.
	 */
	protected long getObjectIdFromResultSet(Cursor cursor) {
		long result = -1;
		initializedCursorColumnsIndexes(cursor);
		BZObjectIndexes objectIndexes = (BZObjectIndexes) mCursorColumnsIndexes;

		if (objectIndexes.ID >= 0) {
			result = cursor.getLong(objectIndexes.ID);
		}
		return result;
	}

	/**
	 * Called for every accepted row with its new object and for every merged row with the existing
	 * object; the last argument is this collection.
	 */
	protected void addChildFromResultSet(BZObject returnedObject,
			Cursor cursor, DatabaseHelper databaseHelper, String queryName,
			Boolean full, BZObjects objects) {
		// Do nothing.
	}

	protected void addSection(Context context, ArrayList<BZObject> objects,
			BZObject returnedObject) {
		// Do nothing.
	}

	/**
	 * Must produce the same key that getComplexID gives for the object, otherwise background
	 * merging never finds earlier rows.
	 */
	protected long getComplexIdFromResultSet(long objectId, Cursor cursor) {
		return objectId;
	}

	/**
	 * Fills the cache at most once per query by creating a throwaway object (full = false) whose
	 * only job is to resolve column positions from the cursor.
	 */
	private void initializedCursorColumnsIndexes(Cursor cursor) {

		if (!mCursorColumnsIndexes.getInitialized()) {
			BZObject emptyObject = createObject(false);
			emptyObject.setCacheForColumnsIndexes(cursor,
					mCursorColumnsIndexes);
			mCursorColumnsIndexes.setInitialized(true);
		}
	}

	/**
	 * Each row gets a new object, which refreshes the shared column cache from the cursor and
	 * marks it filled. The collection's mapping listener is handed on before reading so nested
	 * fields can be resolved differently, as CSV export does; the before and after hooks wrap the
	 * object's own reading of the row.
	 */
	protected BZObject getObjectFromResultSet(Cursor cursor,
			DatabaseHelper databaseHelper, String queryName, Boolean full) {
		BZObject object = createObject(full);
		afterNewObjectWhenReadingFromResultSet(object);
		object.setCacheForColumnsIndexes(cursor, mCursorColumnsIndexes);
		mCursorColumnsIndexes.setInitialized(true);
		object.setObjectMappingListener(mObjectMappingListener);
		beforeSetObjectFromResultSet(databaseHelper, object);
		object.setObjectFromResultSet(cursor, databaseHelper, full);
		afterSetObjectFromResultSet(databaseHelper, object);

		return object;
	}

	protected void afterNewObjectWhenReadingFromResultSet(BZObject object) {
		// Do nothing.
	}

	protected void beforeSelect(DatabaseHelper databaseHelper,
			BZEditable filterObject, String queryName,
			String conditionSQLWhere, String[] selectionArgs, Boolean full) {
		// Do nothing.
	}

	protected void beforeGetObjectsFromResultSet() {
		// Do nothing.
	}

	protected void beforeSetObjectFromResultSet(DatabaseHelper databaseHelper,
			BZObject object) {
		// Do nothing.
	}

	protected void afterSetObjectFromResultSet(DatabaseHelper databaseHelper,
			BZObject object) {
		// Do nothing.
	}

	protected void afterSelect(DatabaseHelper databaseHelper,
			BZEditable filterObject, String queryName,
			String conditionSQLWhere, String[] selectionArgs, Boolean full,
			ArrayList<BZObject> objects,
			Hashtable<Long, BZObject> hashedObjects) {
		// Do nothing.
	}

	protected void closeDatabase(DatabaseHelper databaseHelper) {
		// Do nothing.
	}

	protected void closeDatabase(Context context) {
		// Do nothing.
	}

	public void createTriggers(SQLiteDatabase database) {
		// Do nothing.
	}

	public void dropTriggers(SQLiteDatabase database) {
		// Do nothing.
	}

	public void afterAdapterChanged(Context context) {
		// Do nothing.
	}

	public List<BZObject> getObjects() {
		return mObjects;
	}

	public List<BZObject> getObjects(SQLiteDatabase database) {
		// Runs the raw-database select and returns the live list, not a copy.
		Select(database, null, "", "", true);
		return mObjects;
	}

	public List<BZObject> getObjects(DatabaseHelper databaseHelper) {
		// Loads all rows with full objects and returns the live list; with a loading task set it
		// returns the previous list until completeBackgroundSelection.
		Select(databaseHelper, null, "", "", true);
		return mObjects;
	}

	public List<BZObject> getObjects(DatabaseHelper databaseHelper,
			String conditionSQLWhere, String[] selectionArgs) {

		Select(databaseHelper, null, QUERY_DEFAULT, conditionSQLWhere,
				selectionArgs, true);
		return mObjects;
	}

	public List<BZObject> getObjects(DatabaseHelper databaseHelper,
			String conditionSQLWhere) {

		Select(databaseHelper, null, QUERY_DEFAULT, conditionSQLWhere, true);
		return mObjects;
	}

	public List<BZObject> getObjects(SQLiteDatabase database,
			String conditionSQLWhere) {

		Select(database, null, QUERY_DEFAULT, conditionSQLWhere, true);
		return mObjects;
	}

	public List<BZObject> getObjects(DatabaseHelper databaseHelper,
			String queryName, String conditionSQLWhere) {
		Select(databaseHelper, null, queryName, conditionSQLWhere, true);
		return mObjects;
	}

	/**
	 * The getSimpleObjects overloads select with full = false, which is passed to the element's
	 * boolean constructor and to setObjectFromResultSet.
	 */
	public List<BZObject> getSimpleObjects(DatabaseHelper databaseHelper,
			String conditionSQLWhere) {
		Select(databaseHelper, null, QUERY_DEFAULT, conditionSQLWhere, false);
		return mObjects;
	}

	public List<BZObject> getSimpleObjects(DatabaseHelper databaseHelper,
			String queryName, String conditionSQLWhere) {
		Select(databaseHelper, null, queryName, conditionSQLWhere, false);
		return mObjects;
	}

	public List<BZObject> getSimpleObjects(SQLiteDatabase database,
			String queryName, String conditionSQLWhere) {
		Select(database, null, queryName, conditionSQLWhere, false);
		return mObjects;
	}

	public List<BZObject> getSimpleObjects(DatabaseHelper databaseHelper,
			BZEditable filterObject, String queryName, String conditionSQLWhere) {
		Select(databaseHelper, filterObject, queryName, conditionSQLWhere,
				false);
		return mObjects;
	}

	public List<BZObject> getSimpleObjects(DatabaseHelper databaseHelper,
			BZEditable filterObject, String queryName, String conditionSQLWhere,
			String[] sq_args) {
		Select(databaseHelper, filterObject, queryName, conditionSQLWhere,
				sq_args, false);
		return mObjects;
	}

	/**
	 * Walks back while the ID stays the same and returns the first index of that run, e.g. IDs [3,
	 * 7, 7, 7] and index 3 give 1. Only adjacent rows count.
	 */
	public int getFirstIndexWithSameID(int index) {

		long mainID = mObjects.get(index).getID();
		int result = index;
		while (result > 0) {
			result--;
			long ID = mObjects.get(result).getID();
			if (mainID != ID) {
				result++;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns null instead of throwing for a position outside the list.
	 */
	public BZObject getObject(int position) {
		BZObject result = null;
		if (position >= 0 && position < mObjects.size()) {
			result = mObjects.get(position);
		}
		return result;
	}

	public int getCount() {
		return mObjects.size();
	}

	/**
	 * Counts exact class matches only; subclasses of clazz are not counted.
	 */
	public int getCount(Class<?> clazz) {
		int result = 0;
		for (BZObject o : mObjects) {
			if (o.getClass() == clazz) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Only entries whose class is exactly BZSection are left out.
	 */
	public int getCountWithoutSections() {
		int result = 0;
		for (BZObject o : mObjects) {
			if (o.getClass() != BZSection.class) {
				result++;
			}

		}
		return result;
	}

	public String getTableName() {
		return mTableName;
	}

	public String getIdFieldName() {
		return mIdFieldName;
	}

	/**
	 * Compares by reference, so an equal but different instance gives -1.
	 */
	public int getIndex(BZObject objectToFind) {
		int result = -1;
		int i = 0;
		for (BZObject object : mObjects) {
			if (object == objectToFind) {
				result = i;
				break;
			}
			i++;
		}
		return result;
	}

	/**
	 * Matches by ID and returns the first hit, which in a list holding several rows per ID is the
	 * first of them.
	 */
	public int getPosition(BZObject objectToFind) {
		int result = -1;
		int i = 0;
		for (BZObject object : mObjects) {
			if (object.getID() == objectToFind.getID()) {
				result = i;
				break;
			}
			i++;
		}
		return result;
	}

	/**
	 * Anything that does not parse, and any ID of zero or less, gives -1 without searching.
	 */
	public int getPositionByID(String objectID) {
		long iobjectID = -1;
		try {
			iobjectID = Long.parseLong(objectID);
		} catch (Exception e) {
		}
		if (iobjectID > 0) {
			return getPositionByID(iobjectID);
		} else {
			return -1;
		}
	}

	public int getPositionByID(long objectID) {
		int result = -1;
		int i = 0;
		for (BZObject object : mObjects) {
			if (object.getID() == objectID) {
				result = i;
				break;
			}
			i++;
		}
		return result;
	}

	/**
	 * Same linear search as getPositionByID but on each object's link ID.
	 */
	public int getPositionByLinkID(long objectLinkID) {
		int result = -1;
		int i = 0;
		for (BZObject object : mObjects) {
			if (object.getLinkID() == objectLinkID) {
				result = i;
				break;
			}
			i++;
		}
		return result;
	}

	/**
	 * In distinct-ID mode the lookup uses only mHashedObjects, so objects added by paths that skip
	 * that table are not found; otherwise it scans the list and returns the first match.
	 */
	public BZObject getObjectByID(long objectID) {
		BZObject result = null;
		if (!mUseDistinctIds) {
			for (BZObject o : mObjects) {
				if (o.getID() == objectID) {
					result = o;
					break;
				}
			}
		} else {
			result = mHashedObjects.get(objectID);
		}
		return result;
	}

	/**
	 * Checks each top-level object for both ID and exact class, and otherwise asks that object to
	 * search its children, returning the first hit at either level.
	 */
	public BZObject getObjectByID(long objectID, Class<?> clazz) {
		BZObject result = null;
		BZObject o = null;
		for (BZObject objects : mObjects) {
			o = objects;
			if (o.getID() == objectID && o.getClass() == clazz) {
				result = o;
				break;
			} else {
				result = o.getChildObjectByID(objectID, clazz);
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	public String getTitle(Context context) {
		return context.getString(getTitleId());
	}

	/**
	 * Default title resource; subclasses override it to name their own lists.
	 */
	public int getTitleId() {
		return R.string.bz_objects;
	}

	/**
	 * Drops the last character of this class's fully qualified name, e.g.
	 * "bme.database.sqlobjects.Accounts" gives "bme.database.sqlobjects.Account", so the element
	 * class must be named and packaged that way for createObject and newObject to work.
	 */
	public String getObjectClassName() {
		String clazzName = getClass().getName();

		return clazzName.substring(0, clazzName.length() - 1);
	}

	/**
	 * True as soon as any object reports at least one modified field.
	 */
	public boolean getModified() {
		boolean result = false;
		for (BZObject object : mObjects) {
			if (object.getModifiedFields().size() > 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Saves every object and returns the ID given to the last one that was inserted (ID of zero or
	 * less before saving, positive after), or 0 if none was; e.g. IDs [5, 0, 0] becoming [5, 12,
	 * 13] return 13.
	 */
	public long save(SQLiteDatabase db) {
		long result = 0;
		for (BZObject o : mObjects) {
			boolean isInsert = (o.getID() <= 0);
			o.save(db);
			if (isInsert) {
				long newID = o.getID();
				if (newID > 0) {
					result = newID;
				}
			}
		}
		return result;
	}

	/**
	 * Same insert-ID rule as the database overload, saving through the helper and then calling
	 * afterSave once.
	 */
	public long save(DatabaseHelper databaseHelper) {
		long result = 0;
		for (BZObject o : mObjects) {
			boolean isInsert = (o.getID() <= 0);
			o.save(databaseHelper, true);
			if (isInsert) {
				long newID = o.getID();
				if (newID > 0) {
					result = newID;
				}
			}
		}
		afterSave(databaseHelper);
		return result;
	}

	public void afterSave(DatabaseHelper databaseHelper) {
		// Do nothing.
	}

	/**
	 * Saves checked top-level objects only, returning the last new ID as save does, and calls
	 * afterSave even when nothing was checked.
	 */
	public long saveChecked(DatabaseHelper databaseHelper) {
		long result = 0;
		for (BZObject o : mObjects) {
			if (o.getChecked()) {
				boolean isInsert = (o.getID() <= 0);
				o.save(databaseHelper, true);
				if (isInsert) {
					long newID = o.getID();
					if (newID > 0) {
						result = newID;
					}
				}
			}
		}
		afterSave(databaseHelper);
		return result;
	}

	/**
	 * Asks for confirmation first; only the positive button deletes. A count of zero rows still
	 * counts as success, and the refresh happens only when the context is a BaseViewsActivity.
	 */
	public void deleteAllObjectsFromMenu(Context context) {
		String question = context.getString(R.string.dialog_confirm_delete_all);

		AlertDialog.Builder alertDialogBuilder = new MaterialAlertDialogBuilder(
				context);
		alertDialogBuilder.setTitle(R.string.dialog_confirm);
		alertDialogBuilder.setMessage(question);
		alertDialogBuilder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DatabaseHelper databaseHelper = new DatabaseHelper(
								context);

						if (deleteAllObjects(databaseHelper) >= 0) {

							Toast toast = Toast.makeText(context,
									R.string.successfully_done,
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							if (BaseViewsActivity.class.isAssignableFrom(context.getClass())) {
								((BaseViewsActivity) context)
										.refreshOnDialogComplete(null);
							}
						} else {
							// The failure alert casts the context to Activity, so this menu action
							// expects an Activity context.
							BZUserAllerts.showSnackbarAlert((Activity) context,
									R.string.failed);
						}
					}
				});
		alertDialogBuilder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Deletes every row of the table through the provider and returns the provider's count, or -1
	 * after an exception, which is also written to the event log. No delete actions are recorded
	 * here, unlike deleteObjects.
	 */
	public int deleteAllObjects(DatabaseHelper databaseHelper) {
		int result = -1;
		try {
			Uri uri = DatabaseProvider.getContentUri();
			Context context = databaseHelper.getContext();
			ContentResolver r = context.getContentResolver();
			uri = Uri.withAppendedPath(uri, mTableName);

			result = r.delete(uri, "", null);
		} catch (Exception e) {
			e.printStackTrace();
			Event.write(databaseHelper, e);
		}
		return result;
	}

	/**
	 * IDs is a comma list such as "12,15", giving the condition "Accounts_ID IN (12,15)". The
	 * result is true only when at least recordsCount rows went, e.g. two requested and one deleted
	 * gives false. afterDelete runs in every case, including after an exception.
	 */
	public boolean deleteObjects(DatabaseHelper databaseHelper, String IDs,
			int recordsCount) {
		boolean result = false;
		try {
			Context context = databaseHelper.getContext();
			ContentResolver r = context.getContentResolver();
			Uri uri = DatabaseProvider.getContentUri();
			uri = Uri.withAppendedPath(uri, mTableName);
			// Действия перед удалением. Можно переопределить и вызвать своё
			// удаление.
			String IDsForDelete = beforeDeleteObjects(databaseHelper, IDs,
					recordsCount);

			String where = mIdFieldName + " IN (" + IDsForDelete + ")";
			int deleted = r.delete(uri, where, null);

			if (deleted > 0) {
				// Each piece goes through Long.valueOf, so the list must hold plain digits without
				// spaces; a parse failure lands in the catch after the rows are already deleted
				// and leaves the result false. Pieces equal to "0" are skipped.
				String[] IDsArray = IDsForDelete.split(",");
				for (String ID : IDsArray) {
					if (ID.equals("0")) {
						continue;
					}
					Action.write(r, Action.ACTION_DELETE, getTableName(),
							Long.valueOf(ID));
				}
			}

			result = (deleted >= recordsCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		afterDelete(databaseHelper, result);
		return result;
	}

	// Действия перед удалением. Можно переопределить и вызвать своё удаление.
	// Возвращается список ID
	protected String beforeDeleteObjects(DatabaseHelper databaseHelper,
			String IDs, int recordsCount) {
		return IDs;
	}

	protected void afterDelete(DatabaseHelper databaseHelper, boolean deleted) {
		// Действия после удаления.
	}

	/**
	 * Uses top-level checked objects only; checked children are not included in the IDs or the
	 * count.
	 */
	public boolean deleteCheckedObjects(DatabaseHelper databaseHelper) {
		return deleteObjects(databaseHelper, getCheckedIDs(), getCheckedCount());
	}

	/**
	 * Can be overridden.
	 * @param IDs Example: "123,234"
	 * @return Array of IDs.
	 */
	protected String[] splitCheckedIds(String IDs) {
		// Default split on commas, e.g. "123,234" gives {"123", "234"}.
		String[] checkedIDs = IDs.split(",");
		return checkedIDs;
	}

	/**
	 * Only sets checks and never clears them; IDs that match no object of the class, at top level
	 * or among children, are ignored. Without translation each piece must be a plain number or
	 * Long.valueOf throws.
	 */
	public void setCheckedIDs(String IDs, Class<?> clazz) {
		String[] checkedIDs = splitCheckedIds(IDs);
		for (String ID : checkedIDs) {
			long id = requireIdsTranslation()
					? translateIDFrom(ID)
					: Long.valueOf(ID);

			BZObject o = getObjectByID(id, clazz);
			if (o != null) {
				o.setChecked(true);
			}
		}
	}

	/**
	 * Only checked top-level objects contribute, each adding whatever its putToFlatObjects puts
	 * in.
	 */
	protected void putFlatObjects(ArrayList<BZObject> ids) {
		for (BZObject o : mObjects) {
			if (o.getChecked()) {
				o.putToFlatObjects(ids);
			}
		}
	}

	public ArrayList<BZObject> getFlatObjects() {
		ArrayList<BZObject> result = new ArrayList<BZObject>();
		putFlatObjects(result);
		return result;
	}

	protected void putCheckedObjects(ArrayList<BZObject> ids) {
		for (BZObject o : mObjects) {
			if (o.getChecked()) {
				o.putToCheckedObjects(ids);
			}
		}
	}

	public ArrayList<BZObject> getCheckedObjects() {
		ArrayList<BZObject> result = new ArrayList<BZObject>();
		putCheckedObjects(result);
		return result;
	}

	/**
	 * Joins with commas and no spaces, e.g. ["3", "7"] gives "3,7"; an empty list gives an empty
	 * string.
	 */
	public String formatCheckedIDs(ArrayList<String> checkedIDs) {
		StringBuilder result = new StringBuilder();
		for (String masterID : checkedIDs) {
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(masterID);
		}
		return result.toString();
	}

	/**
	 * Refreshes the persisted table from the current list first, so the result also holds IDs
	 * checked during earlier loads. Hashtable iteration order is unspecified, so the output order
	 * need not follow the list.
	 */
	public String getPersistedCheckedIDs() {
		updatePersistedCheckedIds(mPersistedCheckedIds);
		ArrayList<String> checkedIDs = new ArrayList<String>();
		for (Map.Entry<Long, BZObject> entry : mPersistedCheckedIds.entrySet()) {
			String id = null;
			if (requireIdsTranslation()) {
				id = entry.getValue().translateIDTo();
			}
			else {
				id = entry.getKey().toString();
			}
			checkedIDs.add(id);
		}
		return formatCheckedIDs(checkedIDs);
	}

	/**
	 * Includes every entry, sections too, in list order.
	 */
	public String getIDs() {
		StringBuilder result = new StringBuilder();
		for (BZObject o : mObjects) {
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(o.getID());
		}
		return result.toString();
	}

	public String getCheckedIDs() {
		StringBuilder result = new StringBuilder();
		for (BZObject o : mObjects) {
			if (o.getChecked()) {
				if (result.length() > 0) {
					result.append(",");
				}
				result.append(o.getID());
			}
		}
		return result.toString();
	}

	public BZObject getFirstChecked() {
		BZObject result = null;
		for (BZObject o : mObjects) {
			if (o.getChecked()) {
				result = o;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns -1 when nothing is checked.
	 */
	public long getFirstCheckedID() {
		long result = -1;
		for (BZObject o : mObjects) {
			if (o.getChecked()) {
				result = o.getID();
				break;
			}
		}
		return result;
	}

	public int getCheckedCount() {
		int result = 0;
		for (BZObject o : mObjects) {
			if (o.getChecked()) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Changes only checkable objects whose state differs, and tells the adapter about each change
	 * through itemCheckChanged.
	 */
	public void setObjectsChecked(BZFlexibleExpandableAdapter adapter,
			boolean checked) {
		for (BZObject o : mObjects) {
			if (o.isCheckable() && (o.getChecked() != checked)) {

				o.setChecked(checked);
				o.itemCheckChanged(adapter);

			}
		}

	}

	/**
	 * Sets every entry, sections and non-checkable objects included.
	 */
	public void setObjectsChecked(boolean checked) {
		for (BZObject o : mObjects) {
			o.setChecked(checked);
		}
	}

	/**
	 * The exception is found with equals, so any entry equal to it is left alone.
	 */
	public void setObjectsChecked(boolean checked, BZObject exceptionObject) {
		for (BZObject o : mObjects) {
			if (!o.equals(exceptionObject)) {
				o.setChecked(checked);
			}
		}
	}

	/**
	 * Writes a JSON array with CRLF line breaks, each object appending its own text; an empty list
	 * yields "[" CRLF CRLF "]".
	 */
	public String getSimpleJSON(Context context, DatabaseHelper databaseHelper) {
		StringBuilder buffer = new StringBuilder();

		final String SEPARATOR = ",";

		buffer.append("[");
		buffer.append("\r\n");

		int i = 0;
		if (mObjects.size() > 0) {
			for (BZObject object : mObjects) {

				if (i != 0) {
					buffer.append(SEPARATOR);
					buffer.append("\r\n");
				}
				i++;
				object.getSimpleJSON(context, databaseHelper, buffer);
			}

		}

		buffer.append("\r\n");
		buffer.append("]");

		return buffer.toString();
	}

	/**
	 * Writes a paging envelope whose total and page are fixed at 1 and whose records value is the
	 * list size; the "rows" array is written only when there are objects, so an empty list gives
	 * just total, page and records.
	 */
	public String getJSON(Context context, DatabaseHelper databaseHelper) {
		StringBuilder buffer = new StringBuilder();

		final String SEPARATOR = ",";
		buffer.append("{");
		buffer.append("\r\n");
		final int page = 1;
		final int total = 1;

		buffer.append("\"total\": ");
		buffer.append(total);
		buffer.append(SEPARATOR);
		buffer.append("\r\n");

		buffer.append("\"page\": ");
		buffer.append(page);
		buffer.append(SEPARATOR);
		buffer.append("\r\n");

		buffer.append("\"records\": ");
		buffer.append(mObjects.size());

		if (mObjects.size() > 0) {
			buffer.append(SEPARATOR);
			buffer.append("\r\n");
			buffer.append("\"rows\": [");
			buffer.append("\r\n");

			int i = 0;
			for (BZObject object : mObjects) {

				if (i != 0) {
					buffer.append(SEPARATOR);
					buffer.append("\r\n");
				}
				i++;
				object.getJSON(context, databaseHelper, buffer);
			}

			buffer.append("\r\n");
			buffer.append("]");

		}

		buffer.append("\r\n");
		buffer.append("}");

		return buffer.toString();
	}

	/**
	 * Writes the objects to the CSV file. When addCheckField is set, only
	 * checked objects (or objects with checked children) and the following
	 * rows of the same object are written.
	 *
	 * @param context
	 * @param databaseHelper
	 * @param sw
	 * @param addCheckField
	 * @param lastObject
	 */
	public void saveObjectsToFile(Context context,
			DatabaseHelper databaseHelper, PrintWriter sw, boolean addCheckField,
			ArrayList<BZObject> lastObject) {

		// Used for objects nested two levels deep: named objects read only their name fields, and
		// nothing is loaded below that level.
		BZObjectMappingListener sub1ObjectMappingListener = new BZObjectMappingListener() {

			@Override
			public void onMap(BZObject bzObject, Cursor cursor,
					DatabaseHelper databaseHelper, boolean full) {
				if (BZNamedObject.class.isAssignableFrom(bzObject.getClass())) {
					bzObject.setAsNamedObjectFromResultSet(cursor,
							databaseHelper);
				}

			}

			@Override
			public void onMapNested(BZObject bzObject,
					DatabaseHelper databaseHelper, String fieldName,
					BZObject mappedObject, long id, boolean full) {
				// Do nothing.
			}
		};

		// Top-level rows map themselves fully, while each nested field is loaded separately by ID
		// with full = false using the listener above, which limits CSV output to two levels.
		BZObjectMappingListener subObjectMappingListener = new BZObjectMappingListener() {
			@Override
			public void onMapNested(BZObject bzObject,
					DatabaseHelper databaseHelper, final String fieldName,
					BZObject mappedObject, long id, boolean full) {
				mappedObject.setObjectMappingListener(sub1ObjectMappingListener);
				mappedObject.selectID(databaseHelper, id, false);
			}

			@Override
			public void onMap(BZObject bzObject, Cursor cursor,
					DatabaseHelper databaseHelper, boolean full) {

				bzObject.setAsObjectFromResultSet(cursor, databaseHelper, full);
			}
		};
		DecimalFormat decimalFormat = AppPreferences
				.getExportCSVDoubleFormat(context);

		// When only checked rows are exported, a row whose ID equals the last written row's is
		// written too, so all rows of one object travel together; e.g. IDs [4 checked, 4, 4, 5]
		// write the three rows of 4 and skip 5.
		long lastOwnerID = -1;
		for (BZObject object : mObjects) {
			if (addCheckField) {
				if (object.getCheckedOrChildrenChecked()
						|| (lastOwnerID == object.getID())) {
					object.saveToFile(context, databaseHelper,
							subObjectMappingListener, sw, addCheckField,
							decimalFormat, lastObject);
					lastOwnerID = object.getID();
				}
			} else {
				object.saveToFile(context, databaseHelper,
						subObjectMappingListener, sw, addCheckField,
						decimalFormat, lastObject);
			}
		}
	}

	/**
	 * Writes the header of the first object if its class differs from the last
	 * written one, then writes the objects.
	 *
	 * @param context
	 * @param databaseHelper
	 * @param sw
	 * @param addCheckField
	 * @param lastObject
	 */
	public void saveToFile(Context context, DatabaseHelper databaseHelper,
			PrintWriter sw, boolean addCheckField, ArrayList<BZObject> lastObject) {

		// lastObject tracks the class of the last header written across several collections
		// exported into one file; a header is written only when this collection's first object
		// differs in class, and an empty collection writes no header.
		if (mObjects.size() > 0) {

			BZObject object = mObjects.get(0);

			if (lastObject.size() > 0) {

				if (!(lastObject.get(lastObject.size() - 1).getClass()
						.equals(object.getClass()))) {
					object.saveHeaderToFile(context, databaseHelper, sw,
							lastObject);
					lastObject.add(object);
				}
			} else {
				object.saveHeaderToFile(context, databaseHelper, sw,
						lastObject);
				lastObject.add(object);
			}

		}

		saveObjectsToFile(context, databaseHelper, sw, addCheckField,
				lastObject);
	}

	protected String getExportStableFileName() {
		return getTableName();
	}

	/**
	 * A PrintWriter on a File uses the platform default charset, so the byte order mark is written
	 * only when that charset is UTF-8, marking the file as such.
	 */
	private void saveBOM(PrintWriter sw) {
		String defaultCharset = Charset.defaultCharset().displayName();
		if (defaultCharset.equals("UTF-8")) {
			sw.append('\ufeff');
		}
	}

	/**
	 * Produces the table name, a dash, a yyyyMMdd-HHmmss timestamp and the given extension; the
	 * CSV writer below builds its own name with yyyyMMddHHmmss instead.
	 */
	public String getExportFileName(String fileExt) {
		String result = getExportStableFileName()
				+ "-"
				+ new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
						.format(new Date()) + fileExt;
		return result;
	}

	/**
	 * Returns null when external storage is absent, the export folder is still missing after
	 * mkdirs, or the file cannot be opened; each case is written to the event log. Other
	 * exceptions are not caught here.
	 */
	protected File saveToFile(Context context, boolean addCheckField) {
		boolean isMounted = BZFiles.IsSDCardPresent();
		File csvFile = null;
		if (isMounted) {
			File baseDir = BZFiles.getExternalStorageDirectory(context);
			File sub_folder = new File(baseDir,
					BZRoutes.getExportDirectoryFullPath());
			if (!sub_folder.exists()) {
				boolean created = sub_folder.mkdirs();
				if (!created) {
					Event.write(context, R.string.events_create_file_fail,
							sub_folder.getAbsolutePath(),
							EventTypes.EVENTTYPE_EXCEPTION);
				}
			}
			boolean folderExists = sub_folder.exists();
			if (folderExists) {

				String fileName = getExportStableFileName()
						+ "-"
						+ new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
								.format(new Date()) + ".csv";
				csvFile = new File(sub_folder, fileName);
				PrintWriter sw = null;
				try {
					DatabaseHelper databaseHelper = new DatabaseHelper(context);
					ArrayList<BZObject> lastObject = new ArrayList<BZObject>();
					sw = new PrintWriter(csvFile);
					saveBOM(sw);
					saveToFile(context, databaseHelper, sw, addCheckField,
							lastObject);
					sw.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Event.write(context, e);
					csvFile = null;
				}

			}
		} else {
			String state = Environment.getExternalStorageState();
			Event.write(context, "Media state: " + state,
					EventTypes.EVENTTYPE_MEDIA);
		}
		return csvFile;
	}

	public void saveToFileFromMenu(Context context, boolean addCheckField) {
		// The path can be null, and it is passed to the dialog as it is.
		File path = saveToFile(context, addCheckField);
		FileReadyDialog.showAtBottom(context, path,
				R.string.menu_objects_export_to_csv);
	}

	@Override
	public void onCreateOptionsMenu(Context context, Menu menu, int menuItemId) {
		super.onCreateOptionsMenu(context, menu, menuItemId);

		// The string resource ID doubles as the menu item ID, which onOptionsItemSelected compares
		// against.
		MenuItem itemExport = menu.add(0, R.string.menu_objects_export_to_csv,
				menuItemId, R.string.menu_objects_export_to_csv);
		itemExport.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(Context context, MenuItem item) {
		boolean result = super.onOptionsItemSelected(context, item);
		int id = item.getItemId();
		if (id == R.string.menu_objects_export_to_csv) {
			// The menu export writes all rows, not just checked ones.
			saveToFileFromMenu(context, false);
			result = true;
		}
		return result;
	}

	private Class<?> getObjectClass() {
		try {
			return Class.forName(getObjectClassName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The prepared flag is set even when the class or its constructors are missing, so the lookup
	 * is never retried; getConstructor finds public constructors only.
	 */
	private void prepareObjectConstructors() {
		if (!mConstructorsPrepared) {
			Class<?> clazz = getObjectClass();
			if (clazz != null) {
				try {
					mObjectBooleanConstructor = clazz
							.getConstructor(new Class<?>[] { boolean.class });
				} catch (NoSuchMethodException e) {
				}

				try {
					mObjectConstructor = clazz.getConstructor();
				} catch (NoSuchMethodException e) {
				}

			}
			mConstructorsPrepared = true;
		}
	}

	/**
	 * Uses the no-argument constructor only and returns null when it is missing or throws.
	 */
	public BZObject createObject() {
		prepareObjectConstructors();
		BZObject object = null;
		if (mObjectConstructor != null) {
			try {
				object = (BZObject) mObjectConstructor.newInstance();

			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return object;
	}

	/**
	 * Prefers the boolean constructor and falls back to the no-argument one, in which case full
	 * has no effect; null when neither exists or creation fails.
	 */
	public BZObject createObject(boolean full) {
		prepareObjectConstructors();
		BZObject object = null;
		if (mObjectBooleanConstructor != null) {
			try {
				object = (BZObject) mObjectBooleanConstructor
						.newInstance(full);

			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			if (mObjectConstructor != null) {
				try {
					object = (BZObject) mObjectConstructor.newInstance();

				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}

	/**
	 * Needs a public no-argument constructor; returns null for a null or empty name or on
	 * reflection failure, but a class that is not a BZObjects makes the cast throw.
	 */
	public static BZObjects getInstance(String className) {
		BZObjects result = null;
		if (className != null && !className.isEmpty()) {

			try {
				Class<?> clazz = Class.forName(className);
				try {
					result = (BZObjects) clazz.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {

					e.printStackTrace();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static BZObjects getInstance(Class<?> clazz) {
		try {
			return (BZObjects) clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void addEmptyObjects(int recordCount) {
		addEmptyObjects(recordCount, null);
	}

	protected void beforeAddEmptyObject(BZObject object, Bundle arguments) {
		// Do nothing.
	}

	/**
	 * Each new object copies its fields from the bundle and keeps it as its parent bundle before
	 * the hook runs; objects are appended without being indexed, and any that createObject cannot
	 * build are skipped, so fewer than recordCount may be added.
	 */
	public void addEmptyObjects(int recordCount, Bundle arguments) {
		for (int i = 0; i < recordCount; i++) {
			BZObject o = createObject();
			if (o != null) {
				if (arguments != null) {
					o.fromBundle(arguments);
					o.setParentBundle(arguments);
				}
				beforeAddEmptyObject(o, arguments);
				mObjects.add(o);
			}
		}
	}

	/**
	 * Counts objects with an ID of zero or less, which save treats as inserts.
	 */
	public int getEmptyCount() {
		int result = 0;
		for (BZObject o : mObjects) {
			if (o.getID() <= 0) {
				result++;
			}
		}
		return result;
	}

	public int getNonEmptyCount() {
		int result = 0;
		for (BZObject o : mObjects) {
			if (!o.isEmpty()) {
				result++;
			}
		}
		return result;
	}

	/**
	 * set and both remove methods change the list only; mHashedObjects keeps the old entries.
	 */
	public void set(int index, BZObject object) {
		mObjects.set(index, object);
	}

	public void remove(int index) {
		mObjects.remove(index);
	}

	public void remove(BZObject object) {
		mObjects.remove(object);
	}

	/**
	 * When this returns true, setCheckedIDs converts IDs with translateIDFrom and
	 * getPersistedCheckedIDs with each object's translateIDTo.
	 */
	protected boolean requireIdsTranslation() {
		return false;
	}

	protected long translateIDFrom(String ID) {
		return -1;
	}

	public void setUseDistinctIds(boolean useDistinctIds) {
		mUseDistinctIds = useDistinctIds;
	}

	public boolean getUseDistinctIds() {
		return mUseDistinctIds;
	}

	public void beforeSetFilters(BZFilters filters) {
		// Do nothing.
	}

	/**
	 * Returns the given filters unchanged, or a new empty set when none are given.
	 */
	public BZFilters getMasterFilters(BZObject object, BZFilters filterSource) {
		BZFilters result = null;
		if (filterSource == null) {
			result = new BZFilters();
		} else {
			result = filterSource;
		}
		return result;
	}

	public BZObjectMappingListener getObjectMappingListener() {
		return mObjectMappingListener;
	}

	public void setObjectMappingListener(
			BZObjectMappingListener objectMappingListener) {
		mObjectMappingListener = objectMappingListener;
	}

	public boolean isExchangeable() {
		return false;
	}

	public BZObjectsSQLQueryListener getSQLQueryListener() {
		return mSQLQueryListener;
	}

	public void setSQLQueryListener(
			BZObjectsSQLQueryListener sqlQueryListener) {
		mSQLQueryListener = sqlQueryListener;
	}

	public void setSQLQuerySelectingListener(
			BZObjectsQuerySelectingListener sqlQuerySelectingListener) {
		mSQLQuerySelectingListener = sqlQuerySelectingListener;
	}

	public void setSQLQueryCustomFilterListener(
			ISQLQueryCustomFilterListener customFilterListener) {
		mCustomFilterListener = customFilterListener;
	}

	public ISQLQueryCustomFilterListener getSQLQueryCustomFilterListener() {
		return mCustomFilterListener;
	}

	/**
	 * Opens the editor for the element class with objectID -1L; from an Activity it starts for a
	 * result with REQUEST_REFRESH_DATA, otherwise it uses plain startActivity and no result comes
	 * back.
	 */
	public void newObject(Context context, DatabaseHelper databaseHelper,
			BZFilters parentFilters) {
		Intent intent = new Intent(context, ObjectEditorActivity.class);
		intent.putExtra("className", getObjectClassName());
		intent.putExtra("objectID", -1L);
		intent.putExtra("activityID", "edit");
		intent.putExtra("parentFilters", parentFilters);
		if (Activity.class.isAssignableFrom(context.getClass())) {
			((Activity) context).startActivityForResult(intent,
					ActivityRequestCodes.REQUEST_REFRESH_DATA);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * Runs e.g. " SELECT COUNT(Accounts_ID) AS RecordsCount   FROM Accounts" and reads column 0;
	 * it returns 0 when no cursor or no row comes back.
	 */
	public int getRecordsCount(Context context) {
		int result = 0;
		String query = " SELECT COUNT(" + mIdFieldName
				+ ") AS RecordsCount " + "  FROM " + mTableName;

		Cursor cursor = getCursor(context, query, new String[] {});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int colIndex = 0;
				result = cursor.getInt(colIndex);
			}
			cursor.close();
			closeDatabase(context);
		}

		return result;
	}

	public void setAddSections(boolean addSections) {
		mAddSections = addSections;
	}

	public boolean getAddSections() {
		return mAddSections;
	}

	public void clear() {
		mObjects.clear();
	}

	public String getVirtualField(String fieldName, String value) {
		return value;
	}

	public boolean isQuickSearchFilterOnDataLoadingSupported() {
		return false;
	}
	
	public boolean isQuickSearchFilterOnDataSelectingSupported() {
		return false;
	}

	public String getQuickSearchFilter() {
		return mQuickSearchFilter;
	}

	/**
	 * "  Bank " is stored as "bank"; an empty or blank string is stored as null, which turns the
	 * per-row filter off.
	 */
	public void setQuickSearchFilter(String quickSearchFilter) {
		if (quickSearchFilter == null) {
			mQuickSearchFilter = null;
		} else {
			quickSearchFilter = quickSearchFilter.trim().toLowerCase(
					Locale.getDefault());
			mQuickSearchFilter = (quickSearchFilter.isEmpty() ? null
					: quickSearchFilter);
		}

	}
	
	public String getQuickSearchCondition() {
		return null;
	}

	/**
	 * Base version accepts every row regardless of currentlyAdd.
	 */
	public boolean matchQuickSearchFilterOnDataLoading(Cursor cursor,
			BZCursorColumnsIndexes cursorIndexes, String quickSearchFilter,
			boolean currentlyAdd) {
		// This method is overidden if it is analysed on the data loading stage.
		return true;
	}

	public void onCreateActionMode(Context context, ActionMode actionMode,
								   Menu menu) {
		// Do nothing.
	}

	public void onActionItemClicked(Context context, ActionMode actionMode,
			MenuItem menuItem, int MenuItemID) {
		// Do nothing.
	}

	/**
	 * Returns a new list; the listener also gets each object's index and the total size, so it can
	 * filter by position.
	 */
	public ArrayList<BZObject> getFilteredObjects(
			final List<BZObject> sourceList, final IFilterListener listener) {
		ArrayList<BZObject> result = new ArrayList<BZObject>();
		int intIndex = 0;
		int listSize = sourceList.size();
		for (BZObject o : sourceList) {
			if (listener.apply(o, intIndex, listSize)) {
				result.add(o);
			}
			intIndex++;
		}
		return result;
	}

	public void swapItems(int fromPosition, int toPosition) {
		Collections.swap(mObjects, fromPosition, toPosition);
	}

	protected Sortings prepareSortingFields(Sortings sortingFields) {
		// Do nothing. Implement in subclasses.
		return sortingFields;
	}

	protected ArrayList<BZObject> getCheckedSortingFields(
			Sortings sortingFields) {
		return prepareSortingFields(sortingFields).getCheckedObjects();
	}

	protected boolean hasCheckedSortingFields(Sortings sortingFields) {
		return getCheckedSortingFields(sortingFields).size() > 0;
	}

	/**
	 * Sorts mObjects in place using the checked sorting fields in order: the first field that
	 * differs decides, and a descending field reverses its sign. The field type is taken from the
	 * left object. With no checked field, the order is left as it is and false is returned.
	 */
	public boolean sortByFields(Sortings sortingFields) {
		final ArrayList<BZObject> checkedFields = getCheckedSortingFields(sortingFields);
		if (checkedFields.size() > 0) {

			Collections.sort(getObjects(), new Comparator<BZObject>() {

				@Override
				public int compare(final BZObject leftSide,
						final BZObject rightSide) {

					final int less = -1;

					int result = 0;

					for (BZObject o : checkedFields) {

						Sorting field = (Sorting) o;

						String fieldName = field.getCode();
						Class<?> clazz = leftSide.getFieldType(fieldName);
						Object leftSideField = leftSide
								.getFieldValue(fieldName);
						Object rightSideField = rightSide
								.getFieldValue(fieldName);

						result = compareObjects(clazz, leftSideField,
								rightSideField);
						if (result != 0) {

							if (field.getSortDesc()) {
								result = result * less;
							}
							break;
						}
					}
					return result;
				}
			});
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Casts both values to the type reported for the field and uses its natural order; any other
	 * type is compared as BZObject.
	 */
	private int compareObjects(Class<?> clazz, Object leftSide,
			Object rightSide) {

		if (String.class.isAssignableFrom(clazz)) {
			return ((String) leftSide).compareTo((String) rightSide);
		} else if (Integer.class.isAssignableFrom(clazz) || int.class.equals(clazz)) {
			return ((Integer) leftSide).compareTo((Integer) rightSide);
		} else if (Long.class.isAssignableFrom(clazz) || long.class.equals(clazz)) {
			return ((Long) leftSide).compareTo((Long) rightSide);
		} else if (Double.class.isAssignableFrom(clazz) || double.class.equals(clazz)) {
			return ((Double) leftSide).compareTo((Double) rightSide);
		} else if (Boolean.class.isAssignableFrom(clazz) || boolean.class.equals(clazz)) {
			return ((Boolean) leftSide).compareTo((Boolean) rightSide);
		} else if (Calendar.class.isAssignableFrom(clazz)) {
			return ((Calendar) leftSide).compareTo((Calendar) rightSide);
		} else if (Date.class.isAssignableFrom(clazz)) {
			return ((Date) leftSide).compareTo((Date) rightSide);
		} else {
			return ((BZObject) leftSide).compareTo((BZObject) rightSide);
		}
	}

	/**
	 * Returns null when building the array throws.
	 */
	public String toJSONString() {
		JSONArray array;
		String result = null;
		try {
			array = toJSONArray();
			result = array.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public JSONArray toJSONArray() throws JSONException {
		JSONArray array = new JSONArray();
		for (BZObject o : mObjects) {
			JSONObject object = o.toJSON();
			array.put(object);
		}
		return array;
	}

	/**
	 * The list is cleared only after the text parses as an array; entries that are not objects or
	 * that fail fromJSON are skipped, and new objects are not indexed in mHashedObjects.
	 */
	public void fromJSONString(String string) {
		JSONArray array = null;
		try {
			array = new JSONArray(string);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (array != null) {
			mObjects.clear();
			for (int i = 0; i < array.length(); i++) {
				JSONObject objectInArray = null;
				try {
					objectInArray = array.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (objectInArray != null) {

					BZObject object = createObject();
					if (object != null) {
						try {
							object.fromJSON(objectInArray);
							mObjects.add(object);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public interface IFilterListener {
		boolean apply(BZObject object, int index, int size);
	}

	/**
	 * Creates a new instance of the same class by name and adds the same object instances to it,
	 * so both collections share their elements.
	 */
	public BZObjects makeCopy() {
		BZObjects result = BZObjects.getInstance(getClass().getName());
		for (BZObject o : mObjects) {
			result.add(o);
		}

		return result;
	}

	/**
	 * Walks from the end and removes a section that is last or directly followed by another
	 * section; e.g. [S1, a, S2, S3, b, S4] becomes [S1, a, S3, b].
	 */
	public void removeEmptySections() {
		int i = mObjects.size() - 1;
		boolean previousObjectIsSection = true;
		while (i >= 0) {
			BZObject currentObject = mObjects.get(i);
			boolean currentObjectIsSection = (currentObject instanceof BZSection);

			if (currentObjectIsSection) {
				if (previousObjectIsSection) {
					mObjects.remove(currentObject);
				}
				previousObjectIsSection = true;
			} else {
				previousObjectIsSection = false;
			}
			i--;
		}
	}

	/**
	 * Joins the prefix condition and the filter condition with AND, e.g. "A.x = 1" and "B = 2"
	 * give "A.x = 1 AND B = 2"; either part alone is returned as it is. onReadyGetCondition can
	 * still edit the builder before it is returned.
	 */
	public String getFiltersCondition(Context context, BZFilters filters, String synonim) {
		StringBuilder result = new StringBuilder();
		if ((synonim != null)&&(!synonim.equals(""))) {
			result.append(synonim); // Первое условие.
		}
		if (filters != null) {
			beforeGetCondition(filters);
			String condition = filters.getConditions(context, true);
			if (!condition.equals("")) {
				if ((synonim != null)&&(!synonim.equals(""))) {
					result.append(" AND ");
				}
				result.append(condition);
			}
			afterGetCondition(filters);
		}
		onReadyGetCondition(result, filters);
		return result.toString();
	}

	public void beforeGetCondition(BZFilters filters) {
		// Do nothing.
	}

	public void afterGetCondition(BZFilters filters) {
		// Do nothing.
	}

	public void onReadyGetCondition(StringBuilder result, BZFilters filters) {
		// Do nothing.
	}

	/**
	 * True only when a subclass returns a preference ID greater than zero.
	 */
	public boolean hasGlobalPreference() {
		return (getGlobalPreferenceId() > 0);
	}

	public int getGlobalPreferenceId() {
		return -1;
	}

	public boolean isSectionsSupportedForFlexAdapter(String filterClassName) {
		return false;
	}

	public void setupActionButton(Context context,
			FloatingActionButton floatingActionButton) {
		// Do nothing.
	}

	/**
	 * The hook runs first, then the editor opens for a new object with the same parent filters.
	 */
	public void actionButtonClick(Context context,
			DatabaseHelper databaseHelper, BZFilters parentFilters) {
		beforeActionButtonClick(context, databaseHelper, parentFilters);
		newObject(context, databaseHelper, parentFilters);
	}

	public void beforeActionButtonClick(Context context,
			DatabaseHelper databaseHelper, BZFilters parentFilters) {
		// Do nothing.
	}

	public void setupActions(Context context, BZFlexibleListAdapter adapter,
			ChipGroup chipGroup) {
		// Do nothing.
	}

	public void setupBottomSheetHeaderLayout(Context context,
			BZFlexibleAdapter adapter, ViewGroup bottomSheet,
			BZFilters filters) {
		// Do nothing.
	}

	public void setupSpinnerActions(Context context, BZFlexibleListAdapter adapter,
			ChipGroup chipGroup) {
		// Do nothing.
	}

	public boolean isAfterSelectBulderSupported() {
		return false;
	}

	public String getMastersClassName() {
		return null;
	}
}
