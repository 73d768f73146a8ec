package bme.database.sqlbase;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import biz.velrilix.budgetlib.DatabaseProvider;

import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZObjectAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZObjectIndexes;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlexchange.Action;
import bme.database.sqlflexible.BZFlexible;
import bme.database.virtualobjects.Sortings;
import bme.database.xmlbase.XMLObject;
import bme.formats.csv.CSVColumnName;
import bme.ui.preferences.AppPreferences;
import bme.utils.strings.BZParser;
import bme.utils.strings.BZRegExp;

import eu.davidea.flexibleadapter.items.IFilterable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Replace;

/**
 * Simple XML root; only mID is declared as an XML attribute here, and replace/commit below adjust
 * what is written and what state is set after reading.
 */
@Root
public class BZObject extends BZFlexible implements IFilterable { 
	
	/**
	 * Sentinel ID kept apart from -1, which this class uses for an object that has no row yet.
	 */
	public static long ID_EMPTY = -1000; 
    
	/**
	 * Stored and returned as is; nothing in this class reads its contents.
	 */
	private Bundle mParentBundle;
    
    /**
     * Table name used in every query, content URI and link-table name; setTableName also derives
     * mIdFieldName from it.
     */
    protected String mTableName;
    /**
     * ID column name, normally the table name plus "_ID", e.g. table "Accounts" gives
     * "Accounts_ID"; setIdFieldName can replace it.
     */
    protected String mIdFieldName;
    /**
     * Filled by setTableName through defineListClassName, so it stays null until a table name is
     * set.
     */
    private String listClassName;    
    
    /**
     * Created on first use by getTimeFormat and reused for every Calendar or Date written to
     * ContentValues.
     */
    private SimpleDateFormat mTimeFormat;
    /**
     * Column names read from the table schema; set only by Insert(SQLiteDatabase), after which
     * getContentValues(values) skips mapped columns missing from this list on every later insert
     * of this object.
     */
    private ArrayList<String> mActualColumns;
    
    @Attribute
    private long mID;
    /**
     * Comma-separated ID list for bulk operations; when non-empty, getIDs, InsertORUpdate and the
     * first/last helpers prefer it over mID.
     */
    private String mIDs = "";
    private Boolean mChecked = false;
    /**
     * Parent in the expandable list tree; the getExpandable* methods walk up from here.
     */
    private BZExpandableItem mParent;
    
    /**
     * Field name to column name; LinkedHashMap keeps the insertion order of initDBFieldsMap, which
     * fixes the column order of getDatabaseFields and the order values are put.
     */
    private LinkedHashMap<String, String> mFieldsMap = new LinkedHashMap<String, String>();
    /**
     * Columns that are read into fields but never written back; filled lazily by
     * initDBReadOnlyFieldsMap.
     */
    private LinkedHashMap<String, String> mReadOnlyFieldsMap = new LinkedHashMap<String, String>();
    
    /**
     * True only after setAsObjectFromResultSet completes; export and castTo reload the record when
     * it is false.
     */
    private Boolean mSelectedFromDB = false;
    
    /**
     * Filter items starting with this prefix are used as raw regular expressions instead of
     * escaped text.
     */
    public final static String REGEXP_PREFIX = "::";
    
	/**
	 * Limits only stored and exposed here; the constructors give them different defaults.
	 */
	private int mMaxAccumulatedLength;
    private int mMaxAccumulatedAmount;
    
    /**
     * Set on objects loaded as references of another object; replace() then serializes them as an
     * XMLObject holding just the class name and ID.
     */
    private boolean mIsNested = false;
    /**
     * When true, every mapped field is written regardless of the modified list; set by
     * setAllFieldsModified and by commit after XML reading, and never cleared in this class.
     */
    private boolean mIsAllFieldsModified = false;
    
    private boolean mIsTemplate;
    private boolean mIsCopy;
    
	/**
	 * Per-object cache of cursor column positions, recomputed whenever a select resets its
	 * initialized flag.
	 */
	private BZCursorColumnsIndexes mCursorColumnsIndexes;
	
    /**
     * When set, replaces the default row mapping and nested-reference loading in
     * setObjectFromResultSet and setObjectFieldValue.
     */
    private BZObjectMappingListener mObjectMappingListener;

    /**
     * Leaves mTableName and mIdFieldName null, so a table name must be set before any query or
     * save.
     */
    public BZObject(){
    	mID = -1;
    	mMaxAccumulatedLength = 100;
    	mMaxAccumulatedAmount = 100;
    }
    
    /**
     * mID keeps the Java default 0 here, which InsertORUpdate still treats as a new record because
     * it tests for a value above zero.
     */
    public BZObject(String tableName){
    	setTableName(tableName);
    	mMaxAccumulatedLength = 20;
    	mMaxAccumulatedAmount = 30;
    }
    
    public BZObject(long id){
    	mID = id;
    	mMaxAccumulatedLength = 20;
    	mMaxAccumulatedAmount = 30;
    }

    /**
     * Appends "s" to the runtime class name, e.g. "bme.x.Account" becomes "bme.x.Accounts";
     * subclasses override to name a different list class.
     */
    protected String defineListClassName(){
    	return getClass().getName() + "s";
    }
    
    private void setListClassName(){
    	listClassName = defineListClassName();
    }
    
    public String getListClassName(){        
    	return listClassName;
    }
    
    /**
     * Call order matters: calling setIdFieldName afterwards overrides the derived "_ID" name,
     * while calling it before is overwritten here.
     */
    protected void setTableName(String value){
        mTableName = value;
        mIdFieldName = mTableName.concat("_ID");
        setListClassName();
    }      
    
    public String getTableName(){
    	return mTableName;
    }

    /**
     * When a subclass returns true, the custom-conditions select maps the found row directly
     * instead of reading its ID and selecting again.
     */
    protected boolean getIsSelectQueryWithCustomConditionsExists(){
		return false;
	}

    /**
     * Runs the query straight on the database and keeps only the ID of the first row; the ID
     * becomes -1 when no row matches, db is null, the query is null or it fails.
     */
    protected void SelectWithCustomConditions(SQLiteDatabase db, String ACustomConditions){
		String query = getSelectQueryWithCustomConditions(ACustomConditions); 
		long id = -1;
		
		if (query != null)
		{
			if (db != null) {
		   		try {
		   			// Empty argument array, so any condition has to be written literally into the
		   			// query text.
		   			Cursor cursor = db.rawQuery(query, new String[] { });		   			
		   			if(cursor.moveToFirst()) {
    					id = cursor.getLong(cursor.getColumnIndex(mIdFieldName)); 		   		
		   			}
		   			cursor.close();
			   	} catch (Exception e) {
		   			e.printStackTrace();		   			
		   		}		    			    		
			}
		} else
			System.out.println("SelectQuery for BZObject is null");
		
		setID(id);
	}    
    
    /**
     * Builds the provider URI by appending the table name as a path segment to DatabaseProvider's
     * base URI.
     */
    protected Uri getContentUri() {
    	return Uri.withAppendedPath(DatabaseProvider.getContentUri(), mTableName);
    }

    /**
     * Callers pass a complete SQL statement as the selection; how it is executed depends on
     * DatabaseProvider's query implementation.
     */
    protected Cursor getCursor(Context context, String selection, String[] selectionArgs){        
    	Uri contentUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), mTableName);
		return context.getContentResolver().query(contentUri, selectionArgs, selection, selectionArgs, "");
    }    
    
    protected Cursor getCursor(DatabaseHelper dbHelper, String selection, String[] selectionArgs){        
    	return getCursor(dbHelper.getContext(), selection, selectionArgs); 
    }	
    
	/**
	 * Takes the first row (lowest ID, since the default query orders by ID), then either maps it
	 * directly or reloads the full record through selectID with nested loading; when nothing
	 * matches, mID is left as it was.
	 */
	protected void SelectWithCustomConditions(DatabaseHelper dbHelper, String ACustomConditions){
		String query = getSelectQueryWithCustomConditions(ACustomConditions); 
		long id = -1;
		
		if (query != null)
		{
	   		try {
	   			Cursor cursor = getCursor(dbHelper, query, new String[] { });		   			
	   			if (cursor != null) {
		   			if(cursor.moveToFirst()) {
		   				BZCursorColumnsIndexes mObjectCacheForCursorColumnsIndexes = getCursorColumnsIndexes();		   				
		   				// Forces the column positions to be recomputed for this cursor, whose
		   				// column set can differ from an earlier query's.
		   				mObjectCacheForCursorColumnsIndexes.setInitialized(false);
		   				setCacheForColumnsIndexes(cursor, mObjectCacheForCursorColumnsIndexes);
		   				
			    		if(getIsSelectQueryWithCustomConditionsExists()){
			    			setObjectFromResultSet(cursor, dbHelper, true);
			    		} else {
			    			id = cursor.getLong(cursor.getColumnIndex(mIdFieldName));
			    		} 							
		   			}
		   			cursor.close();
		   			// Hook that does nothing here; the cursor is already closed before it runs.
		   			closeDatabase(dbHelper);
	   			}	   				    		
		   	} catch (Exception e) {
	   			e.printStackTrace();		   			
	   		}		    			    		
		} else
			System.out.println("SelectQuery for BZObject is null");
		// Second query: loads every field and nested reference for the ID found above.
		if(id > 0){
			selectID(dbHelper, id, true);	
		}
	}

	/**
	 * Bulk read: beforeAccumulateObjectFromResultSet runs once, then accumulateObjectFromResultSet
	 * once per row; both are empty hooks here, so this only has an effect in subclasses.
	 */
	private void Select(DatabaseHelper dbHelper, String IDs) {	
		String query = getSelectQuery(IDs); 
		if (query != null)
		{
	   		try {
	   			beforeAccumulateObjectFromResultSet();
	   			Cursor cursor = getCursor(dbHelper, query, new String[] { });		   			
	   			if (cursor != null) {
		   			if(cursor.moveToFirst()) {
		   				BZCursorColumnsIndexes mObjectCacheForCursorColumnsIndexes = getCursorColumnsIndexes();		   				
		   				mObjectCacheForCursorColumnsIndexes.setInitialized(false);
		   				setCacheForColumnsIndexes(cursor, mObjectCacheForCursorColumnsIndexes);
		   				
		    			do {
		    				accumulateObjectFromResultSet(cursor, dbHelper);
		    			} while (cursor.moveToNext());			
		   			}
		   			cursor.close();
		   			closeDatabase(dbHelper);
	   			}	   				    		
		   	} catch (Exception e) {
	   			e.printStackTrace();		   			
	   		}		    			    		
		} else
			System.out.println("SelectQuery for BZObject is null");
	}
	
	/**
	 * Maps every returned row onto this same object, so with several rows the last one wins; with
	 * no row, clearObject resets mID to -1.
	 */
	private void Select(DatabaseHelper dbHelper, long id, boolean isNested){		
		String query = getSelectQuery(id); 
		if (query != null)
		{
	   		try {
	   			Cursor cursor = getCursor(dbHelper, query, new String[] { });		   			
	   			if (cursor != null) {
		   			if(cursor.moveToFirst()) {
		   				BZCursorColumnsIndexes mObjectCacheForCursorColumnsIndexes = getCursorColumnsIndexes();		   				
		   				mObjectCacheForCursorColumnsIndexes.setInitialized(false);
		   				setCacheForColumnsIndexes(cursor, mObjectCacheForCursorColumnsIndexes);
		   				
		    			do {
			    			setObjectFromResultSet(cursor, dbHelper, isNested);
			    		} while (cursor.moveToNext());			
		   			} else {
		   				clearObject();
		   			}
		   			cursor.close();
		   			closeDatabase(dbHelper);
	   			}	   				    		
		   	} catch (Exception e) {
	   			e.printStackTrace();
	   		}		    			    		
		} else
			System.out.println("SelectQuery for BZObject is null");
	}

	/**
	 * Subclasses can extend this to reset further fields when a selected ID has no row.
	 */
	protected void clearObject() {
		mID = -1;
	}

	/**
	 * Passes a null helper to the mapper, so Calendar and Date fields are skipped and nested
	 * references only get their ID set, because selectID does not query without a helper.
	 */
	private void Select(SQLiteDatabase db, long id) {        
        
		String query = getSelectQuery(id); 
		
		if (query != null)
		{
			if (db != null) {
		   		try {
		   			Cursor cursor = db.rawQuery(query, new String[] { });		   			
		   			if(cursor.moveToFirst()) {
		   				BZCursorColumnsIndexes mObjectCacheForCursorColumnsIndexes = getCursorColumnsIndexes();		   				
		   				mObjectCacheForCursorColumnsIndexes.setInitialized(false);
		   				setCacheForColumnsIndexes(cursor, mObjectCacheForCursorColumnsIndexes);
		   				
		    			do {
			    			setObjectFromResultSet(cursor, null, true);
			    		} while (cursor.moveToNext());			
		   			}
		   			cursor.close();
					
			   	} catch (Exception e) {
		   			e.printStackTrace();		   			
		   		}		    			    		
			}
		} else
			System.out.println("SelectQuery for BZObject is null");
	}

	/**
	 * Writes every mapped field, ignoring the modified list, then takes the new row ID from the
	 * last path segment of the returned URI, e.g. ".../Accounts/42" gives 42, and reports it to
	 * updateActionsNode.
	 */
	private long Insert(ContentResolver contentResolver) {
		long newRecId = -1;

		ContentValues values = new ContentValues();
		getContentValues(values);
		if (values.size() > 0) {

			Uri contentUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), mTableName);
			Uri resultUri = contentResolver.insert(contentUri, values);
			if (resultUri != null) {
				String lastPathSegment = resultUri.getLastPathSegment();
				try {
					// A non-numeric last segment throws here; the exception is printed and mID
					// keeps its old value.
					newRecId = Long.parseLong(lastPathSegment);
					mID = newRecId;
					updateActionsNode(contentResolver, mID);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}				
		}
		
		return -1;
	}
	
	/**
	 * Reads the live column list first so mapped fields with no column in this table are left out
	 * of the insert.
	 */
	private long Insert(SQLiteDatabase db) {
		long newRecId = -1;
		mActualColumns = getColumnsList(db);
		
		ContentValues values = new ContentValues();
		getContentValues(values);
		if (values.size() > 0)
			try {
				// SQLiteDatabase.insert returns -1 on failure, which then also becomes mID.
				newRecId = db.insert(mTableName, null, values);
				mID = newRecId;
			} catch (Exception e) {
				e.printStackTrace();
			}				
		else
			System.out.println("ContentValues for BZObject is null");
		
		return newRecId;
	}

	/**
	 * Returns -1 when there is nothing to write and otherwise the provider's updated-row count;
	 * the WHERE clause embeds the ID directly, e.g. "Accounts_ID = 12".
	 */
	private long Update(ContentResolver contentResolver, ArrayList<String> AModifiedFields) {
		long totalUpdated = -1;
		
		if(AModifiedFields.size() > 0 || isAllFieldsModified()){
			ContentValues values = new ContentValues();
			getContentValues(values, AModifiedFields);
			if (values.size() > 0) {
				Uri contentUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), mTableName);
				String where = mIdFieldName + " = " + getID();
				totalUpdated = contentResolver.update(contentUri, values, where, null);					
				// The action log is notified only when at least one row actually changed.
				if(totalUpdated > 0) {
					updateActionsNode(contentResolver, getID());
				}
			} else
				System.out.println("ContentValues for BZObject is null");
		}		
		
		return totalUpdated;
	}
	
	private long Update(SQLiteDatabase db, ArrayList<String> AModifiedFields) {
		long totalUpdated = -1;
		
		if(AModifiedFields.size() > 0){
			ContentValues values = new ContentValues();
			getContentValues(values, AModifiedFields);
			if (values.size() > 0) {
				try {
					String where = mIdFieldName + " = " + getID();
					totalUpdated = db.update(mTableName, values, where, null);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			} else
				System.out.println("ContentValues for BZObject is null");
		}
			
		return totalUpdated;
	}
			
	/**
	 * Writes this object's values for the field names the detail object maps into the detail
	 * table, for every header ID, e.g. IDs "3,5" give "Docs_ID In (3,5)"; returns 0 when there is
	 * no detail list or no value to write.
	 */
	private long UpdateDetails(ContentResolver contentResolver, ArrayList<String> AModifiedFields) {
		long totalUpdated = 0;
		
		BZDetails details = getDetails(false);
		if (details != null) {
			BZObject docDetail = details.createObject();
			final LinkedHashMap<String, String> fieldsMap = docDetail.getFieldsMap(); 
			ContentValues values = new ContentValues();
			getContentValues(values, fieldsMap, AModifiedFields);
			if (values.size() > 0) {				
				Uri contentUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), docDetail.getTableName());
				String where = mIdFieldName + " In (" + getIDs() + ")";
				totalUpdated = contentResolver.update(contentUri, values, where, null);
			}
		}
		
		return totalUpdated;
	}
	
	/**
	 * Same as the resolver version, except that a failed update reports -1.
	 */
	private long UpdateDetails(SQLiteDatabase db, ArrayList<String> AModifiedFields) {
		long totalUpdated = 0;
		
		BZDetails details = getDetails(false);
		if (details != null) {
			BZObject docDetail = details.createObject();
			final LinkedHashMap<String, String> fieldsMap = docDetail.getFieldsMap(); 
			ContentValues values = new ContentValues();
			getContentValues(values, fieldsMap, AModifiedFields);
			if (values.size() > 0) {				
				try {
					String where = mIdFieldName + " In (" + getIDs() + ")";
					totalUpdated = db.update(docDetail.getTableName(), values, where, null);
				} catch (Exception e) {
					e.printStackTrace();
					totalUpdated = -1;
				}				
			}
		}
		
		return totalUpdated;
	}
	
	/**
	 * Bulk update of every row listed in mIDs: complex fields first through a hook, then the main
	 * table, then the action log per ID, then the detail table.
	 */
	private long UpdateObjects(DatabaseHelper dbHelper, ContentResolver contentResolver, ArrayList<String> AModifiedFields) {
		long totalComplexFieldsUpdated = updateObjectsComplexFields(dbHelper, contentResolver, AModifiedFields) ? 1 : 0;

		ContentValues values = new ContentValues();
		getContentValues(values, AModifiedFields);
		long totalUpdated = 0;
		if (values.size() > 0) {				
			Uri contentUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), mTableName);
			String where = mIdFieldName + " In (" + getIDs() + ")";
			totalUpdated = contentResolver.update(contentUri, values, where, null);
		}
		if(totalUpdated > 0 || totalComplexFieldsUpdated > 0) {
			String[] ids = getIDs().split(",");
			for (String id : ids) {
				// A "0" entry stands for no row, as written by the mapper for a missing
				// multi-object value, so it gets no action record.
				if (!"0".equals(id)) {
					updateActionsNode(contentResolver, Long.parseLong(id));
				}
			}
		}
		
		// The detail update count replaces the main-table count as the return value.
		if(totalUpdated >= 0){
			totalUpdated = UpdateDetails(contentResolver, AModifiedFields);
		}		
		
		return totalUpdated;
	}

	/**
	 * An exception sets -1, which also skips the detail update below.
	 */
	private long UpdateObjects(SQLiteDatabase db, ArrayList<String> AModifiedFields) {
		ContentValues values = new ContentValues();
		getContentValues(values, AModifiedFields);
		long totalUpdated = 0;
		if (values.size() > 0) {
			try {
				String where = mIdFieldName + " In (" + getIDs() + ")";
				totalUpdated = db.update(mTableName, values, where, null);
			} catch (Exception e) {
				e.printStackTrace();
				totalUpdated = -1;
			}				
		}
			
		if(totalUpdated >= 0){
			totalUpdated = UpdateDetails(db, AModifiedFields);
		}		
						
		return totalUpdated;
	}
	
	/**
	 * Hook that runs before every database write, letting subclasses adjust fields or the modified
	 * list.
	 */
	protected void beforeInsertORUpdate(SQLiteDatabase db, ArrayList<String> AModifiedFields) {}

	/**
	 * Chooses the write: mID > 0 updates one row, otherwise a non-empty mIDs updates all listed
	 * rows, otherwise a row is inserted; e.g. mID -1 with mIDs "4,7" updates rows 4 and 7.
	 */
	private long InsertORUpdate(SQLiteDatabase db, ArrayList<String> AModifiedFields) {
		long totalUpdated = 0;
		
		beforeInsertORUpdate(db, AModifiedFields);
		
        if(mID > 0){
        	totalUpdated = Update(db, AModifiedFields);
        } else if(mIDs.isEmpty() == false){
			totalUpdated = UpdateObjects(db, AModifiedFields);
		} else {
        	totalUpdated = Insert(db);
        }
				
		return totalUpdated;
	}	
	
	/**
	 * Resolver-path counterpart of the hook above; dbHelper can be null when save(ContentResolver)
	 * is used.
	 */
	protected void beforeInsertORUpdate(DatabaseHelper dbHelper, ContentResolver contentResolver, ArrayList<String> AModifiedFields) {}

	private long InsertORUpdate(DatabaseHelper dbHelper, ContentResolver contentResolver, ArrayList<String> AModifiedFields) {
		long totalUpdated = 0;

		beforeInsertORUpdate(dbHelper, contentResolver, AModifiedFields);
		
        if(mID > 0){
        	totalUpdated = Update(contentResolver, AModifiedFields);
        } else if(mIDs.isEmpty() == false){
			totalUpdated = UpdateObjects(dbHelper, contentResolver, AModifiedFields);
		} else {
        	totalUpdated = Insert(contentResolver);
        }
		
		return totalUpdated;
	}		
	    
	/**
	 * Passes an empty modified list, so an existing row is only rewritten when the all-fields flag
	 * is set, while a new row still receives every field.
	 */
	private long InsertORUpdate(DatabaseHelper dbHelper) {
		return InsertORUpdate(dbHelper, dbHelper.getContext().getContentResolver(), new ArrayList<String>());
	}    	  
	
	private long InsertORUpdate(DatabaseHelper dbHelper, ArrayList<String> AModifiedFields) {

		InsertORUpdate(dbHelper, dbHelper.getContext().getContentResolver(), AModifiedFields);

		return -1;
	}
	
	/**
	 * Selects only the ID column, so the mapper logs a failure for every other mapped field unless
	 * a subclass returns a wider query; a null result makes callers skip the read.
	 */
	protected String getSelectQuery(long id){
		if (!mTableName.isEmpty()) 
			return "SELECT "+mIdFieldName+" FROM "+mTableName+" WHERE "+mIdFieldName+" = "+id;
		else return null;
	}	
	
	/**
	 * The IDs text is inserted verbatim, e.g. "3,5" gives "... IN (3,5)".
	 */
	protected String getSelectQuery(String IDs){
		if (!mTableName.isEmpty()) 
			return "SELECT "+mIdFieldName+" FROM "+mTableName+" WHERE "+mIdFieldName+" IN ("+IDs+")";
		else return null;
	}

	/**
	 * E.g. table "Tags" with "Name='a'" gives "SELECT Tags_ID FROM Tags WHERE Name='a' ORDER BY
	 * Tags_ID"; empty conditions drop the WHERE clause.
	 */
	protected String getSelectQueryWithCustomConditions(String ACustomConditions){
		String result = null;		
		if (!mTableName.isEmpty()){
			result = "SELECT "+mIdFieldName+" FROM "+mTableName;

			if(!ACustomConditions.isEmpty())
				result += " WHERE "+ACustomConditions;

			result += " ORDER BY " + mIdFieldName;			
		}

		return result;
	}
	
	protected String getUpdateQuery(){ 
		return null; 
	}
	
	protected String getInsertQuery(){ 
		return null; 
	}
	
	/**
	 * An empty string means no schema change for the given version.
	 */
	protected String getAlterTableQuery(int AFromVersion){
		return "";
	}
	
	/**
	 * Fourteen-digit year-to-second stamp with US locale, so stored text does not depend on the
	 * device language.
	 */
	protected SimpleDateFormat instaniateDateTimeFormatter(){
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	}
	
	private SimpleDateFormat getTimeFormat(){
		if(mTimeFormat == null){			
			mTimeFormat = instaniateDateTimeFormatter();
		}
		
		return mTimeFormat;
	}
	
	/**
	 * Converts one field by its declared type: text, numbers and boxed Boolean are stored
	 * directly, Calendar and Date as formatted stamps, filters as text, sortings as JSON, and any
	 * other type is treated as a BZObject reference stored by ID, or NULL when that ID is not
	 * positive. A null field value puts nothing, so the column is left out rather than cleared.
	 */
	protected void putContentValue(ContentValues values, final String fieldName, final String dbFieldName){
		Field field;
		try {
			field = getField(fieldName);			
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}		
		Object fieldValue = getFieldValue(field);
		
		if (field != null && fieldValue != null) {
			final Class<?> fieldType = field.getType();
			
			if (fieldType.equals(String.class)) {				
				values.put(dbFieldName, fieldValue.toString());
			} else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
				values.put(dbFieldName, (Integer) fieldValue);
			} else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
				values.put(dbFieldName, (Long) fieldValue);
			} else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
				values.put(dbFieldName, (Double) fieldValue);
			} else if (fieldType.equals(Boolean.class)) {
				values.put(dbFieldName, (Boolean) fieldValue);
			} else if (fieldType.equals(Calendar.class)) {
				Calendar calendar = (Calendar) fieldValue;
				SimpleDateFormat sdf = getTimeFormat();				
				values.put(dbFieldName, sdf.format(calendar.getTime()));
			} else if (fieldType.equals(Date.class)) {
				Date datetime = (Date) fieldValue;
				SimpleDateFormat sdf = getTimeFormat();				
				values.put(dbFieldName, sdf.format(datetime));
			} else if (BZFilters.class.isAssignableFrom(fieldType)) {		
				values.put(dbFieldName, fieldValue.toString());
			} else if (Sortings.class.isAssignableFrom(fieldType)) {		
				values.put(dbFieldName, ((Sortings) fieldValue).toJSONString());
			} else {
				long lngValue = ((BZObject)fieldValue).getID();
				if (lngValue > 0){				
					values.put(dbFieldName, lngValue);					
				} else {
					values.putNull(dbFieldName);
				}
			}
		}		
	}
	
	/**
	 * Hook for fields holding several linked IDs; the base version writes nothing, as those links
	 * go to link tables through saveMultiObject.
	 */
	protected void putMultiObjectContentValue(ContentValues values, final String fieldName, final String dbFieldName){}
	
	/**
	 * Multi-object fields always reach their hook; every other field is written only when the
	 * all-fields flag is set or its exact name appears in the modified list.
	 */
	protected void getContentValues(ContentValues values, LinkedHashMap<String, String> fieldsMap, ArrayList<String> AModifiedFields) {
        Iterator<Entry<String, String>> entries = fieldsMap.entrySet().iterator();
        while (entries.hasNext()) {
            Entry<String, String> entry = entries.next();
            String fieldName = entry.getKey();	
			if(isMultiObjectField(fieldName)){
				putMultiObjectContentValue(values, fieldName, entry.getValue());				
			} else {
				if(isAllFieldsModified() || AModifiedFields.indexOf(fieldName) != -1){
					putContentValue(values, fieldName, entry.getValue());
				}				
			}
        }		
	}
	
	/**
	 * Fills the map on first call; a subclass map that is legitimately empty makes initDBFieldsMap
	 * run again on every call.
	 */
	public LinkedHashMap<String, String> getFieldsMap(){
		if(mFieldsMap.isEmpty()){
			initDBFieldsMap(mFieldsMap);
		}
		return mFieldsMap;
	}
	
	protected void getContentValues(ContentValues values, ArrayList<String> AModifiedFields) {
        if(mFieldsMap.isEmpty()){
        	initDBFieldsMap(mFieldsMap);
        }
        getContentValues(values, mFieldsMap, AModifiedFields);
	}
	
	private ArrayList<String> getColumnsList(SQLiteDatabase db){
		ArrayList<String> result = new ArrayList<String>();
		String AConditions = "PRAGMA table_info(".concat(mTableName).concat(")");				
		Cursor cursor = db.rawQuery(AConditions, new String[]{});
		if(cursor != null){				
			if(cursor.moveToFirst()){
			    do {
			    	result.add(cursor.getString(cursor.getColumnIndex("name")));
			    } while (cursor.moveToNext());			
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Writes every mapped field with no modified-list filter, skipping only columns absent from
	 * mActualColumns when that list was loaded.
	 */
	protected void getContentValues(ContentValues values) {
       if(mFieldsMap.isEmpty()){
        	initDBFieldsMap(mFieldsMap);
       }
       Iterator<Entry<String, String>> entries = mFieldsMap.entrySet().iterator();
       while (entries.hasNext()) {
           Entry<String, String> entry = entries.next();
           String fieldName = entry.getKey();	  
           String dbFieldName = entry.getValue();	  
           
           if(mActualColumns != null){
        	   if(mActualColumns.contains(dbFieldName) == false){
            	   continue;
               }        	           	   
           }
           
			if(isMultiObjectField(fieldName)){
				putMultiObjectContentValue(values, fieldName, dbFieldName);				
			} else {
				putContentValue(values, fieldName, dbFieldName);				
			}       
        }
	}
	
	/**
	 * Created once per object by getColumnsIndexesInstance and reused across selects.
	 */
	public BZCursorColumnsIndexes getCursorColumnsIndexes() {
		if(mCursorColumnsIndexes == null){
			mCursorColumnsIndexes = getColumnsIndexesInstance();
		}
		return mCursorColumnsIndexes;
	}
	
	/**
	 * Subclasses return index holders with more slots; setCacheForColumnsIndexes casts to
	 * BZObjectIndexes, so the instance must extend it.
	 */
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {		
		return new BZObjectIndexes();
	}
	
	/**
	 * Records the ID column position only while the holder is marked uninitialized; a position of
	 * -1 means the cursor has no ID column.
	 */
	protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes cursorColumnsIndexes){
		if(mCursorColumnsIndexes != cursorColumnsIndexes) {
			mCursorColumnsIndexes = cursorColumnsIndexes;
		}
		
		if(!cursorColumnsIndexes.getInitialized()){
			BZObjectIndexes objectCacheCursorColumnsIndexes = (BZObjectIndexes)mCursorColumnsIndexes;
			objectCacheCursorColumnsIndexes.ID = cursor.getColumnIndex(mIdFieldName);			
		}
	}
		
	/**
	 * Copies one cursor column into one field by the field's declared type; a missing column is
	 * logged and the field keeps its value. Date-like fields are only set when a helper is given,
	 * and reference fields are either loaded, passed to the mapping listener, or given just their
	 * ID.
	 */
	protected void setObjectFieldValue(Cursor cursor, DatabaseHelper dbHelper, String fieldName, String dbFieldName, Boolean isNested) throws IllegalArgumentException, IllegalAccessException{
		Field field;
		try {
			field = getField(fieldName);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}	
		
		if (field != null) {
			final Class<?> fieldType = field.getType();
			final int cursorIndex = cursor.getColumnIndex(dbFieldName);
			if (cursorIndex >= 0) {			
				if (fieldType.equals(String.class)) {
					String value = cursor.getString(cursorIndex);
					// NULL text is stored as an empty string, so String fields read from the
					// database are never null.
					field.set(this, value == null ? "" : value);					
				} else if (fieldType.equals(Integer.class)) {
					field.set(this, cursor.getInt(cursorIndex));
				} else if (fieldType.equals(int.class)) {
					field.setInt(this, cursor.getInt(cursorIndex));
				} else if (fieldType.equals(Long.class)) {
					field.set(this, cursor.getLong(cursorIndex));
				} else if (fieldType.equals(long.class)) {
					field.setLong(this, cursor.getLong(cursorIndex));
				} else if (fieldType.equals(Double.class)) {
					field.set(this, cursor.getDouble(cursorIndex));
				} else if (fieldType.equals(double.class)) {
					field.setDouble(this, cursor.getDouble(cursorIndex));
				} else if (fieldType.equals(Boolean.class)) {
					// Any non-zero stored number reads as true.
					field.set(this, (cursor.getLong(cursorIndex) == 0) ? false : true);
				} else if (fieldType.equals(Calendar.class)) {

					if (dbHelper != null) {
						String string = cursor.getString(cursorIndex);
						Date date = new Date();
						// A NULL column leaves the freshly created Date, which holds the current
						// time.
						if(string != null){
							// Eight-character text is parsed with the helper's date-only format,
							// anything longer with its date-time format; a parse failure returns
							// and leaves the field untouched.
							if(string.length() == 8){
								try {
									date = dbHelper.getDatabaseDateFormat().parse(string);											
								} catch (ParseException e) {
									e.printStackTrace();
									return;
								}
							} else {
								try {
									date = dbHelper.getDatabaseDateTimeFormat().parse(string);											
								} catch (ParseException e) {
									e.printStackTrace();
									return;
								}
							}
						}
							
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(date);
						field.set(this, calendar);
					}
				} else if (fieldType.equals(Date.class)) {
				    if (dbHelper != null) {						
						String string = cursor.getString(cursorIndex);
						Date datetime = new Date();
						if(string != null){
							if(string.length() == 8){
								try {
									datetime = dbHelper.getDatabaseDateFormat().parse(string);											
								} catch (ParseException e) {
									e.printStackTrace();
									return;
								}
							} else {
								try {
									datetime = dbHelper.getDatabaseDateTimeFormat().parse(string);											
								} catch (ParseException e) {
									e.printStackTrace();
									return;
								}
							}
						}
						field.set(this, datetime);
					}
				} else if (fieldType.equals(BZFilters.class)) {
					String string = cursor.getString(cursorIndex);					
					Object fieldValue = getFieldValue(field);
					// Filters are parsed into the object already held by the field; when that
					// field is null, the stored text is ignored.
					if(fieldValue != null)
						((BZFilters)fieldValue).fromString(string);	
				} else if (fieldType.equals(Sortings.class)) {
					String string = cursor.getString(cursorIndex);
					// Empty or NULL sorting text leaves the existing sortings as they are.
					if(string != null && !string.isEmpty()) {
						Object fieldValue = getFieldValue(field);
						if(fieldValue != null)
							((Sortings)fieldValue).fromJSONString(string);
					}
				} else {
					Object fieldValue = getFieldValue(field);
					if(fieldValue != null){
						BZObject objectToMap = (BZObject)fieldValue;
						if(isMultiObjectField(fieldName)){
							String string = cursor.getString(cursorIndex);
							// Multi-object references receive the raw ID list; NULL becomes "0",
							// which the save and delete paths skip.
							objectToMap.setIDs(string == null ? "0" : string);				
						} else {					
							final long value = cursor.getLong(cursorIndex);
					    	// Nested loading: the listener decides when set; otherwise "mParent"
					    	// is loaded without further nesting so its own references only get
					    	// IDs, and every other reference is loaded recursively.
					    	if (isNested){
					    		if (mObjectMappingListener != null){
					    			mObjectMappingListener.onMapNested(this, dbHelper, fieldName, objectToMap, value, isNested);
					    		} else if(fieldName.equals("mParent")){
					    			objectToMap.selectID(dbHelper, value, false);
					    		} else {
					    			objectToMap.selectID(dbHelper, value, isNested);
					    		}
					    		objectToMap.setIsNested(true);
						    } else {
						    	// Without nesting only the ID is stored, so the referenced object
						    	// stays unloaded and its selected flag false.
						    	objectToMap.setID(value);
						    }
						}										
					}					
				}				
			} else {
				Log.d("setObjectFromResultSet", "Setting failed: " + fieldName + " = " + dbFieldName);				
			}
		}
	}	
	
	/**
	 * Uses the cached ID position; a negative position, meaning the cursor had no ID column,
	 * leaves mID unchanged.
	 */
	protected void setObjectHiddenValuesFromResultSet(Cursor cursor){
		BZObjectIndexes mObjectCacheForCursorColumnsIndexes = (BZObjectIndexes)mCursorColumnsIndexes;
		if (mObjectCacheForCursorColumnsIndexes.ID >= 0){
			setID(cursor.getLong(mObjectCacheForCursorColumnsIndexes.ID));
		}
	}
	
	public void setAsNamedObjectFromResultSet(Cursor cursor, DatabaseHelper dbHelper) {
		setObjectHiddenValuesFromResultSet(cursor);
	}
	
    /**
     * Keys are Java field names and the type comes from the runtime value, so primitives arrive
     * boxed; Calendar and Date are stored as milliseconds and references as their ID, null values
     * are omitted, and other types are only logged.
     */
    public Bundle toBundle(){
        Bundle bundle = new Bundle();
        if(mFieldsMap.isEmpty()){
        	initDBFieldsMap(mFieldsMap);
        }
        Iterator<Entry<String, String>> entries = mFieldsMap.entrySet().iterator();
        while (entries.hasNext()) {
            Entry<String, String> entry = entries.next();
            String fieldName = entry.getKey();
            Object fieldValue = getFieldValue(fieldName);
            if(fieldValue != null){
                Class<?> fieldType = fieldValue.getClass();
                
                if(fieldType.equals(String.class)){
                	bundle.putString(fieldName, (String)fieldValue);                	
                }else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)){
                	bundle.putInt(fieldName, (Integer)fieldValue);                	
                }else if (fieldType.equals(Long.class) || fieldType.equals(long.class)){
                	bundle.putLong(fieldName, (Long)fieldValue);                	
                }else if (fieldType.equals(Double.class) || fieldType.equals(double.class)){
                	bundle.putDouble(fieldName, (Double)fieldValue);                	
                }else if (fieldType.equals(boolean.class) || fieldType.equals(Boolean.class)){
                	bundle.putBoolean(fieldName, (Boolean)fieldValue);                	
				} else if (Calendar.class.isAssignableFrom(fieldType)){
                	bundle.putLong(fieldName, ((Calendar)fieldValue).getTimeInMillis());
				} else if (Date.class.isAssignableFrom(fieldType)){
                	bundle.putLong(fieldName, ((Date)fieldValue).getTime());
                }else if (BZObject.class.isAssignableFrom(fieldType)){
                	bundle.putLong(fieldName, ((BZObject)fieldValue).getID());
                }else {
                	Log.d("toBundle", "Bundling failed: " + fieldName);                	                	
                }
            }                			
        }
        return bundle;
    }
	
	/**
	 * Mirror of toBundle driven by the declared field type; only keys present in the bundle are
	 * applied, and Calendar, Date and BZObject fields are changed in place, so they must already
	 * hold an instance.
	 */
	public void fromBundle(Bundle bundle){
        if(mFieldsMap.isEmpty()){
        	initDBFieldsMap(mFieldsMap);
        }
        Iterator<Entry<String, String>> entries = mFieldsMap.entrySet().iterator();
        while (entries.hasNext()) {
            Entry<String, String> entry = entries.next();
            String fieldName = entry.getKey();
            
            Class<?> fieldType = getFieldType(fieldName);
            if(fieldType != null && bundle.containsKey(fieldName)){                
                if(fieldType.equals(String.class)){
                	setFieldValue(fieldName, bundle.getString(fieldName));
                }else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)){
                	setFieldValue(fieldName, bundle.getInt(fieldName)); 
                }else if (fieldType.equals(Long.class) || fieldType.equals(long.class)){
                	setFieldValue(fieldName, bundle.getLong(fieldName)); 
                }else if (fieldType.equals(Double.class) || fieldType.equals(double.class)){
                	setFieldValue(fieldName, bundle.getDouble(fieldName)); 
                }else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)){
                	setFieldValue(fieldName, bundle.getBoolean(fieldName));                	
				} else if (Calendar.class.isAssignableFrom(fieldType)){
					//time should be already set
					long value = bundle.getLong(fieldName);
                	((Calendar)getFieldValue(fieldName)).setTimeInMillis(value);					
				} else if (Date.class.isAssignableFrom(fieldType)){
					//time should be already set
					long value = bundle.getLong(fieldName);
					((Date)getFieldValue(fieldName)).setTime(value);					
                }else if (BZObject.class.isAssignableFrom(fieldType)){                	
					//ID should be already set
                	Long value = bundle.getLong(fieldName);                	 
                	((BZObject)getFieldValue(fieldName)).setID(value);
                }else {
                	Log.d("toBundle", "Bundling failed: " + fieldName);                	                	
                }
            }                
        }
    }	
	
	/**
	 * Fills writable fields, then read-only ones, each from its own column; a failing field is
	 * logged and skipped without stopping the rest, and the object is marked as loaded at the end.
	 */
	public void setAsObjectFromResultSet(Cursor cursor, DatabaseHelper dbHelper, Boolean isNested) {

        if(mFieldsMap.isEmpty()){
        	initDBFieldsMap(mFieldsMap);
        }
        
        Iterator<Entry<String, String>> entries = mFieldsMap.entrySet().iterator();
        while (entries.hasNext()) {
            Entry<String, String> entry = entries.next();
            String fieldName = entry.getKey();
            String dbFieldName = entry.getValue();
            try {
            	setObjectFieldValue(cursor, dbHelper, fieldName, dbFieldName, isNested);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
            
        }
        
        if(mReadOnlyFieldsMap.isEmpty()){
        	initDBReadOnlyFieldsMap(mReadOnlyFieldsMap);
        }
        
        entries = mReadOnlyFieldsMap.entrySet().iterator();
        while (entries.hasNext()) {
            Entry<String, String> entry = entries.next();
            String fieldName = entry.getKey();
            String dbFieldName = entry.getValue();
            try {
            	setObjectFieldValue(cursor, dbHelper, fieldName, dbFieldName, isNested);
            } catch(IllegalArgumentException e){
				Log.d("setObjectFromResultSet", "Setting failed: " + fieldName + " = " + dbFieldName);            
			} catch (IllegalAccessException e) {
				Log.d("setObjectFromResultSet", "Setting failed: " + fieldName + " = " + dbFieldName);								
			}
        }

        mSelectedFromDB = true;
	}
	
	/**
	 * The ID is always taken from the cached position first, even when a mapping listener handles
	 * the rest.
	 */
	public void setObjectFromResultSet(Cursor cursor, DatabaseHelper dbHelper, Boolean isNested) {
		setObjectHiddenValuesFromResultSet(cursor);
		
		if(mObjectMappingListener != null) {
			mObjectMappingListener.onMap(this, cursor, dbHelper, isNested);
		} else {
			setAsObjectFromResultSet(cursor, dbHelper, isNested);
		}		
	}
		
	/**
	 * Subclasses add field-name to column-name entries here; the base map stays empty.
	 */
	protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap){}
	
	protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> fieldsMap){}	
	
	/**
	 * Clears the loaded flag, so export and castTo fetch the record again for the new ID.
	 */
	public void setID(long value) {
		mSelectedFromDB = false;
		mID = value;
	}

	public void setIDs(String ids) {
		mSelectedFromDB = false;
		mIDs = ids;		
	}

	/**
	 * "-1" is treated like an empty list.
	 */
	public boolean hasIDs() {
		return mIDs != null && !mIDs.isEmpty() && !mIDs.equals("-1");
	}
	
	/**
	 * Falls back to the single ID, e.g. empty mIDs with mID 12 gives "12", so bulk WHERE clauses
	 * also work for one record.
	 */
	public String getIDs() {
		if(!mIDs.isEmpty()){
			return mIDs;
		} else {
			return String.valueOf(mID);	
		}		
	}
	
	/**
	 * The trailing comma is harmless because Java's split drops trailing empty strings; "3,0,5"
	 * yields 3 and 5, since non-positive IDs are dropped, and an empty mIDs yields an empty list
	 * even when mID is set.
	 */
	public ArrayList<Long> getIDsAsArrayList(){
		
		String[] arrIDs = new String[0];
		if(!mIDs.isEmpty()) {
			arrIDs = (mIDs+",").split(",");
		}
		
		ArrayList<Long> res = new ArrayList<Long>(); 
		
		for (int i=0; i < arrIDs.length; i++){
			long objectID = Long.parseLong(arrIDs[i]);
			if(objectID > 0){
				res.add(objectID);
			}
		}
		
		return res;
	}
	
	/**
	 * Exact text comparison, so " 5" does not match "5".
	 */
	public boolean containsID(String id){
		
		boolean result = false;
		
		String[] arrIDs = new String[0];
		if(!mIDs.isEmpty()) {
			arrIDs = (mIDs+",").split(",");
		}
		
		for (int i=0; i < arrIDs.length; i++){
			if(id.equals(arrIDs[i])){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Turns a single ID into a list on first use and skips duplicates: mID 4 with empty mIDs plus
	 * 9 gives "4,9", and adding 4 again changes nothing; with no IDs at all both mID and mIDs
	 * become the value.
	 */
	public void addToIDs(long value) {
		if(!mIDs.isEmpty() || mID > 0) {
			if(mIDs.isEmpty()){
				mIDs = String.valueOf(mID);
			}
			String[] arrIDs = (mIDs+",").split(",");
			boolean fFound = false;
			for (int i=0; i < arrIDs.length; i++){
				// Every existing entry must be numeric, or parseLong throws here.
				if(Long.parseLong(arrIDs[i]) == value){
					fFound = true;
					break;
				}
			}
			if(!fFound){
				mIDs += ",".concat(String.valueOf(value));
			}
		} else {
			mID = value;
			mIDs = String.valueOf(value);			
		}
	}
	
	/**
	 * Skips one leading "0" placeholder, e.g. "0,7,8" gives 7; an unparsable entry is printed and
	 * the result stays -1, and an empty list returns mID.
	 */
	public long getFirstOfIDs(){
		long ID = -1;		
		if(!mIDs.isEmpty()) {
			String[] arrIDs = (mIDs+",").split(",");
			if (arrIDs.length > 0){ 
				try{
					ID = Long.valueOf(arrIDs[0]);
				} catch (Exception e){
					e.printStackTrace();
				}				
			}															

			if (arrIDs.length > 1 && ID == 0){
				try{
					ID = Long.valueOf(arrIDs[1]);
				} catch (Exception e){
					e.printStackTrace();
				}				
			}															
		} else {
			ID =  mID;									
		}		
		return ID;
	}	
	
	
	/**
	 * Unlike getFirstOfIDs, a non-numeric last entry throws to the caller.
	 */
	public long getLastOfIDs() {
		long ID = -1;		
		if(!mIDs.isEmpty()) {
			String[] arrIDs = (mIDs+",").split(",");
			if (arrIDs.length > 0){ 
				ID = Long.valueOf(arrIDs[arrIDs.length-1]);														
			}															
		} else {
			ID =  mID;									
		}		
		return ID;
	}	

	public int getMaxAccumulatedLength() {
		return mMaxAccumulatedLength;
	}

	public void setMaxAccumulatedLength(int aMaxAccumulatedLength) {
		this.mMaxAccumulatedLength = aMaxAccumulatedLength;
	}

	public int getMaxAccumulatedAmount() {
		return mMaxAccumulatedAmount;
	}

	public void setMaxAccumulatedAmount(int aMaxAccumulatedAmount) {
		this.mMaxAccumulatedAmount = aMaxAccumulatedAmount;
	}

	/**
	 * Both accumulate hooks are empty here; only subclasses that collect several rows give
	 * Select(dbHelper, IDs) an effect.
	 */
	protected void beforeAccumulateObjectFromResultSet(){}
	
	protected void accumulateObjectFromResultSet(Cursor cursor, DatabaseHelper dbHelper){}
	
	/**
	 * Does nothing for an empty list, and the loaded flag stays false.
	 */
	public void selectIDs(DatabaseHelper dbHelper) {		
		mSelectedFromDB = false;
		if (mIDs.length() > 0){
			Select(dbHelper, mIDs);			
		}
	}
	
	/**
	 * Nested loading first creates the reference objects on demand so the mapper has instances to
	 * fill; a non-positive value or a null helper only stores the ID without any query.
	 */
	public void selectID(DatabaseHelper dbHelper, long value, boolean AIsNested) {
		mSelectedFromDB = false;
		if (AIsNested) {
			initNestedObjectsOnDemand();
		}
		
		if (value > 0 && dbHelper != null) {
			Select(dbHelper, value, AIsNested);			
			selectDetails(dbHelper);
		} else {
			mID = value;
		}
	}	
	
	/**
	 * Same as the three-argument form with nesting always on.
	 */
	public void selectID(DatabaseHelper dbHelper, long value) {
		mSelectedFromDB = false;
		initNestedObjectsOnDemand();
		
		if (value > 0 && dbHelper != null) {
			Select(dbHelper, value, true);			
			selectDetails(dbHelper);
		} else {
			mID = value;
		}
	}
	
	/**
	 * Raw-database variant; details are loaded through the SQLiteDatabase overload of
	 * selectDetails.
	 */
	public void selectID(SQLiteDatabase db, long value) {
		mSelectedFromDB = false;
		initNestedObjectsOnDemand();
		
		if (value > 0 && db != null) {
			Select(db, value);			
			selectDetails(db);
		} else {
			mID = value;
		}
	}
	
	public void selectDetails(SQLiteDatabase db){}
	
	public void selectDetails(DatabaseHelper dbHelper){}

	public String getIdFieldName() {
		return mIdFieldName;
	}	

	/**
	 * Subclasses can return an ID that differs from the row ID; by default they match.
	 */
	public long getComplexID() {
		return getID();
	}		
	
	public long getID() {
		return mID;
	}	

	/**
	 * Text form of mID for list items; subclasses can build it differently.
	 */
	public String getVirtualID(){
		return String.valueOf(mID);
	}
	
	public String translateIDTo(){    	    	
    	return "";
    }

	public boolean isAllFieldsModified() {
		return mIsAllFieldsModified;
	}
	
	public void setAllFieldsModified() {
		this.mIsAllFieldsModified = true;
	}		

	/**
	 * Writes only the fields reported by getModifiedFields.
	 */
	public void save(SQLiteDatabase db) {		
		InsertORUpdate(db, getModifiedFields());
	}

	public void save(SQLiteDatabase db, ArrayList<String> AModifiedFields) {		
		InsertORUpdate(db, AModifiedFields);
	}	

	/**
	 * Runs the resolver path with no helper, so the complex-field hook receives null.
	 */
	public void save(ContentResolver contentResolver) {
		InsertORUpdate(null, contentResolver, getModifiedFields());		
	}	
	
	/**
	 * Subclasses can narrow or extend the link-row delete condition before it runs.
	 */
	protected String saveMultiObjectBeforeDelete(final String fieldName, final String where){
		return where;
	}
	
	/**
	 * The linked ID goes into the column named by the related object's ID field, e.g. "Tags_ID".
	 */
	protected void saveMultiObjectBeforeInsert(final String fieldName, final BZObject relatedObject, final String linkID, ContentValues values){
		values.put(relatedObject.getIdFieldName(), linkID);				
	}	

	/**
	 * Replaces all link rows of one multi-object field: the link table name is the related table
	 * followed by this table, e.g. "Tags" and "Notes" give "TagsNotes"; existing links for this ID
	 * are deleted, then one row is inserted per related ID other than "0".
	 */
	protected void saveMultiObject(ContentResolver contentResolver, final String fieldName){
		final BZObject object = (BZObject)getFieldValue(fieldName);
		final String linkTableName = object.getTableName().concat(getTableName());
		 
		//1. DELETE FROM DB
		//where
		String where = mIdFieldName + " = " + getID();		
		where = saveMultiObjectBeforeDelete(fieldName, where);
		Uri contentUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), linkTableName);
		contentResolver.delete(contentUri, where, null);
		
		//2. INSERT INTO DB
		//array of related IDs
		String[] relatedIDs = object.getIDs().split(",");
		for (String relatedID : relatedIDs) {
			if (!"0".equals(relatedID)) {
				ContentValues values = new ContentValues();
				values.put(mIdFieldName, getID());
				saveMultiObjectBeforeInsert(fieldName, object, relatedID, values);
				contentResolver.insert(contentUri, values);
			}
		}		
	}	
	
	/**
	 * Only modified fields flagged as multi-object are rewritten.
	 */
	public void saveMultiObjects(DatabaseHelper dbHelper, ArrayList<String> AModifiedFields){
		ContentResolver contentResolver = dbHelper.getContext().getContentResolver();
		
		Iterator<String> fields = AModifiedFields.iterator();
		while (fields.hasNext()) {
			String fieldName = fields.next();
			if(isMultiObjectField(fieldName)){
				saveMultiObject(contentResolver, fieldName);				
			}						
		}
	}
	
	/**
	 * Details and connected objects are saved only once the row has a positive ID; afterSave runs
	 * even when the write produced none.
	 */
	public void save(DatabaseHelper dbHelper) {
		InsertORUpdate(dbHelper);
		if (getID() > 0) {
			saveDetails(dbHelper);
			saveConnectedObjects(dbHelper, null);
		}
		afterSave(dbHelper, false);
	}
	
	public void save(DatabaseHelper dbHelper, ArrayList<String> AModifiedFields) {
		InsertORUpdate(dbHelper, AModifiedFields);
		if (getID() > 0) {
			saveDetails(dbHelper);
			saveConnectedObjects(dbHelper, AModifiedFields);
		}
		afterSave(dbHelper, false);
	}
	
	/**
	 * isNew is taken before the write because an insert assigns mID; nothing is written unless
	 * fields are modified or the all-fields flag is set, and details are saved for new records,
	 * changed details or the all-fields flag.
	 */
	public void save(DatabaseHelper dbHelper, boolean AIsTemplate) {
		boolean isNew = getID() <= 0;
		
		if (isModified() || isAllFieldsModified()) {
			InsertORUpdate(dbHelper, getModifiedFields());
			if (getID() > 0) {
				saveMultiObjects(dbHelper, getModifiedFields());
				saveConnectedObjects(dbHelper, getModifiedFields());
			}
		}
		
		if ((isNew || isDetailsModified() || isAllFieldsModified()) && getID() > 0) {
			saveDetails(dbHelper);
		}
		
		afterSave(dbHelper, AIsTemplate);
	}
	
	protected void updateActionsNodeByUUID(ContentResolver contentResolver, String actionTitle, String uuid){}
	
	protected void updateActionsNode(ContentResolver contentResolver, long aAffectedID){}

	protected void updateActionsNode(ContentResolver contentResolver, String affectedIDs) {}

	protected void afterSave(DatabaseHelper dbHelper, boolean AIsTemplate){}
	
	protected boolean updateObjectsComplexFields(DatabaseHelper dbHelper, ContentResolver contentResolver, ArrayList<String> AModifiedFields) {
		return false;
	}
	
	public void saveConnectedObjects(DatabaseHelper dbHelper, ArrayList<String> AModifiedFields){}
	
	public void saveDetails(DatabaseHelper dbHelper) {}
	
    public void saveDetails(DatabaseHelper dbHelper, String ParentDetailTableName, ArrayList<String> AModifiedFields) {}
	
	/**
	 * Subclasses can rewrite the ID list before the delete runs.
	 */
	protected String beforeDeleteObjects(Context context, String ids){return ids;}
	
	protected void afterDelete(Context context){}
	
	/**
	 * Deletes every row in getIDs and logs a delete action per ID except "0"; the result stays at
	 * its defaults when the list is empty, no row is deleted, or an exception occurs, and
	 * afterDelete runs in every case.
	 */
	public BZDeleteResult deleteObjects(Context context) {
        BZDeleteResult result = new BZDeleteResult();		
		String ids = getIDs();
		try {
        	ContentResolver contentResolver = context.getContentResolver();
    		Uri contentUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), mTableName);        	
			
			if(!ids.isEmpty()) {				
				ids = beforeDeleteObjects(context, ids);				
				
				String where = mIdFieldName + " IN (" + ids + ")";
				int rowsAffected = contentResolver.delete(contentUri, where, null);
				
				if(rowsAffected > 0){					
					String[] arrIds = ids.split(",");
					
					for (String id : arrIds) {
						if (!"0".equals(id)) {
							Action.write(contentResolver, Action.ACTION_DELETE, getTableName(), Long.valueOf(id));
						}
					}

                    // Success means at least as many rows as IDs were removed, e.g. IDs "3,5" with
                    // 2 rows deleted gives true.
                    result.mResult = rowsAffected >= arrIds.length;
					result.mRowsAffected = rowsAffected;
					result.mIds = arrIds; 
				}
			}
					
		} catch (Exception e) {
			e.printStackTrace();	
		}		
		
		afterDelete(context);
		
		return result;
	}
		
	protected void beforeDelete(DatabaseHelper dbHelper){}
	
	/**
	 * @param dbHelper - DatabaseHelper instance
	 * @return - True if record is deleted, False otherwise
	 */
	public boolean delete(DatabaseHelper dbHelper) {
		int rowsAffected = 0;
		try {
			beforeDelete(dbHelper);		
        	ContentResolver contentResolver = dbHelper.getContext().getContentResolver();
    		Uri contentUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), mTableName);
        	String where = mIdFieldName + " = " + getID();
        	rowsAffected = contentResolver.delete(contentUri, where, null);

			if(rowsAffected > 0) {				
				updateActionsNode(contentResolver, getID());
			}
			
			afterDelete(dbHelper.getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return rowsAffected == 1;
	}	
	
	/**
	 * Going through setID also clears the loaded flag.
	 */
	@Override
	public void clearKeyFields() {
		setID(-1);
	}

	/**
	 * Without children this matches getChecked; container subclasses can also report checked
	 * descendants.
	 */
	public boolean getCheckedOrChildrenChecked(){
		return mChecked;
	}
	
	public Boolean getChecked() {
		return mChecked;
	}

	public void setChecked(Boolean value) {
		this.mChecked = value;
	}

	public BZExpandableItem getExpandableParent(){
		return mParent;
	}
	
	public void setExpandableParent(BZExpandableItem value){
		mParent = value;
	}
	
	/**
	 * Walks up to the topmost ancestor; null when there is no parent.
	 */
	public BZExpandableItem getExpandableRoot(){
		BZExpandableItem root = mParent;
		if(root != null){
			while(root.getExpandableParent() != null){
				root = root.getExpandableParent();
			}
		}
		return root;
	}
	
	/**
	 * Climbs past every ancestor for which getIsParent is true and returns the first other one, or
	 * null.
	 */
	public BZExpandableItem getExpandableParentOfLevel(){
		BZExpandableItem parent = mParent;
		while(parent != null && parent.getIsParent()){
			parent = parent.getExpandableParent();
		}
		return parent;
	}
	
	/**
	 * Counts ancestors, e.g. parent then grandparent with no further parent gives 2; 0 without a
	 * parent.
	 */
	public int getExpandableLevel(){
		int level = 0;
		BZExpandableItem parent = mParent;
		if(parent != null){
			level = 1;
			while(parent.getExpandableParent() != null){
				parent = parent.getExpandableParent();
				level++;
			}
		}
		return level;
	}
	
	/**
	 * A leaf contributes only itself; containers can add their checked children instead.
	 */
	public void putToCheckedObjects(ArrayList<BZObject> objects){
		objects.add(this);
	}
	
	public void putToFlatObjects(ArrayList<BZObject> objects){
		objects.add(this);
	}

	public int getExpandableChildrenCount(){
		return 0;
	}

	public BZObject getChildObjectByID(long AId, Class<?> AGenericClass){
		return null;		
	}
		
	public void putChildrenToPersistedCheckedIds(Hashtable<Long, BZObject> AIds){}
	
	public long getLinkID() {return 0;}
	
	public boolean getSelectAsNamedObjectOnTreeAtOnce(){return false;}
	
	public boolean hasListedObject() {return false;}
	
	public void setAsListedObjectFromResultSet(Cursor cursor){}
	
	/**
	 * Removes ".*" wildcards that touch group parentheses, e.g. "(.*abc.*)" becomes "(abc)".
	 */
	public String getTrimmedRegexpGroups(String groups) {

		groups = groups.replace("(.*", "(");
		groups = groups.replace(".*)", ")");

		return groups;		
	}
	
	/**
	 * Keeps all items, raw and numerical alike.
	 */
	public String getGroupedForRegexpItem(String items, String delimiterRegex, boolean wholeWords, boolean fillterStartEnd) {
		boolean fAtBoundarySelection = false; 
		boolean fUnusedCharsSelection = false;
		return getGroupedForRegexpItem(items, delimiterRegex, wholeWords, fillterStartEnd, fAtBoundarySelection, fUnusedCharsSelection);
	}
	
	/**
	 * Builds an alternation of one group per item: "::"-prefixed items are raw regex, other items
	 * are escaped and given word boundaries when wholeWords is set. With fillterStartEnd each
	 * group is padded with ".*" unless a raw item already has it, e.g. raw items "a.*b" and "x"
	 * give "(.*a.*b.*)|(.*x.*)".
	 */
	public String getGroupedForRegexpItem(String items, String delimiterRegex, boolean wholeWords, boolean fillterStartEnd, boolean fAtBoundarySelection, boolean fUnusedCharsSelection) {
		StringBuilder result = new StringBuilder();

		boolean fIsExactText = false;
		
		ArrayList<String> split = BZParser.parseText(items, delimiterRegex);
		String boundaries = wholeWords ? "\\b" : "";
		
		for (String item : split) {
			// Numerical items are dropped when only unused characters are wanted.
			if(fUnusedCharsSelection && BZRegExp.isNumerical(item))
				continue;
			
			if(item.startsWith(REGEXP_PREFIX)){
				// Raw regex items are dropped in boundary selection mode.
				if(fAtBoundarySelection)
					continue;
				
				fIsExactText = true;
				item = item.substring(REGEXP_PREFIX.length());				
			} else {
				fIsExactText = false;
				item = BZRegExp.preparePattern(item);				
			}			
			
			// Items that end up empty add no group and no "|".
			if(!item.isEmpty()){
				if(result.length() > 0){
					result.append("|");				
				}				
				result.append("(");
				
				if(fillterStartEnd){
					if (!fIsExactText || (fIsExactText && !item.startsWith(".*")))
						result.append(".*");
				} else {
					// Without padding, a raw item's own leading and trailing ".*" are stripped so
					// it matches only its own text.
					if(fIsExactText) {
						if(item.startsWith(".*"))
							item = item.substring(".*".length());

						if(item.endsWith(".*"))
							item = item.substring(0, item.length() - ".*".length());   
					}					
				}
				
				if(fIsExactText){
					result.append(item);					
				} else {
					result.append(BZRegExp.addBoundaries(item, boundaries, boundaries));										
					
				}				
				
				if(fillterStartEnd && (!fIsExactText || (fIsExactText && !item.endsWith(".*"))))
					result.append(".*");
				
				result.append(")");				
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Returns null for a field that has no read-only column.
	 */
	public String getReadOnlyDBFieldName(String fieldName) {
		if(mReadOnlyFieldsMap.isEmpty()){
			initDBReadOnlyFieldsMap(mReadOnlyFieldsMap);
		}
        return mReadOnlyFieldsMap.get(fieldName);
	}	

	public String getDBFiltersFieldName(String fieldName) {
		return "";
	}
	
	/**
	 * Returns null for a field that has no mapped column.
	 */
	public String getDBFieldName(String fieldName) {
        if(mFieldsMap.isEmpty()){
        	initDBFieldsMap(mFieldsMap);
        }
        return mFieldsMap.get(fieldName);
	}
	
	public Boolean getSelectedFromDB() {
		return mSelectedFromDB;
	}
	
	/**
	 * An instance of toClass is reloaded in place when not yet loaded; a Long is treated as an ID
	 * for a new toClass instance made through its no-arg constructor; anything else, or a failed
	 * construction, gives null.
	 */
	public static BZObject castTo(DatabaseHelper dbHelper, Object object, final Class<?> toClass) {
		BZObject result = null;
		if (object != null) {
			if (toClass.isAssignableFrom(object.getClass())) {
				result = (BZObject)object;
				if (!result.getSelectedFromDB()) {
					result.selectID(dbHelper, result.getID());
				}
			} else {
				if (Long.class.isAssignableFrom(object.getClass())){
					try {
						result = (BZObject)toClass.newInstance();
						result.selectID(dbHelper, (Long)object);				
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}							
				}
			}
		}

		return result;
	}
	
	public void setIdFieldName(String aIdFieldName) {
		this.mIdFieldName = aIdFieldName;
	}

	/**
	 * The answer reads mID afterwards, so with no match it reflects whatever ID the object already
	 * had.
	 */
	public boolean findByCondition(DatabaseHelper dbHelper, String FACustomConditions) {
		SelectWithCustomConditions(dbHelper, FACustomConditions);		
		return getID() > 0;
	}
	
	public boolean findByCondition(SQLiteDatabase db, String FACustomConditions) {
		SelectWithCustomConditions(db, FACustomConditions);		
		return getID() > 0;
	}
		
	/**
	 * Headers come from the "edit" field set, or "export" when that is empty; password fields are
	 * skipped, and a CSVColumnName annotation on a field declared directly in the runtime class
	 * overrides the mapped name; every header, the last included, is followed by the separator.
	 */
	public void saveHeaderToFile(Context context, DatabaseHelper dbHelper, PrintWriter file, ArrayList<BZObject> objects)  {		
		LinkedHashMap<String, String> editableFields = getEditableFields(context, "edit");
		if (editableFields.isEmpty())
			editableFields = getEditableFields(context, "export");
		
		String separ = AppPreferences.getExportCSVSeparator(context);
		
        Iterator<Entry<String, String>> entries = editableFields.entrySet().iterator();
        while (entries.hasNext()) {
            Entry<String, String> entry = entries.next();
            
            if(isPasswordField(entry.getKey())){
            	continue;
            }            
            
			Field field = null;
			try {
				field = getClass().getDeclaredField(entry.getKey());
			} catch (NoSuchFieldException e) {}
            if(field != null){
                CSVColumnName an = field.getAnnotation(CSVColumnName.class);
				if(an != null){
 					file.print(an.name());
 				} else {
 					file.print(entry.getValue());					
 				}
            }else{
				file.print(entry.getValue());
 			}	            
 			
            file.print(separ);
        }
        
		file.println("");		        
    }
	
	/**
	 * Every non-null value is written as quoted text, with Calendar in the device's numeric
	 * date-time format; null values are skipped along with their comma, and the running index
	 * carries over so a second call continues the same list.
	 */
	private int fieldsSetToJSON(LinkedHashMap<String, String> fieldsMap, 
			Context context, DatabaseHelper dbHelper, StringBuilder jsonString, int fieldIndex) {
        Iterator<Entry<String, String>> entries = fieldsMap.entrySet().iterator();
        while (entries.hasNext()) {
            Entry<String, String> entry = entries.next();
            
            String fieldName = entry.getKey();
			
			Object fieldValue = getFieldValue(fieldName);
			Class<?> fieldType = getFieldType(fieldName);	
			
			if(fieldValue != null){
				
				if(fieldIndex != 0){
					jsonString.append(", ");
				}
				
				fieldIndex++;
				if(String.class.isAssignableFrom(fieldType)){
					jsonString.append("\"");
					jsonString.append(fieldValue);
					jsonString.append("\"");
				} else if(Integer.class.isAssignableFrom(fieldType) || fieldType.equals(int.class)){
					jsonString.append("\"");
					jsonString.append(fieldValue);
					jsonString.append("\"");
				} else if(Double.class.isAssignableFrom(fieldType) || fieldType.equals(double.class)){
					jsonString.append( "\"");
					jsonString.append(fieldValue);
					jsonString.append( "\"");
				} else if(Boolean.class.isAssignableFrom(fieldType)){
					jsonString.append( "\"");
					jsonString.append(fieldValue);
					jsonString.append( "\"");
				} else if(Calendar.class.isAssignableFrom(fieldType)){
					jsonString.append( "\"");
					jsonString.append(DateUtils.formatDateTime(
							context, 
							((Calendar)fieldValue).getTimeInMillis(), 
							DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME
						) 
					);
					jsonString.append( "\"");
				} else {
					jsonString.append("\"");
					jsonString.append(fieldValue.toString());
					jsonString.append("\"");
				}
				
			}
        }
        
        return fieldIndex;
	}
	
	public void getSimpleJSON(Context context, DatabaseHelper dbHelper, StringBuilder jsonString){
        jsonString.append("{ ");
        jsonString.append("\"id\": ");
        jsonString.append(getID());
        jsonString.append("}");
	}
    
	/**
	 * Output has the form {"id": N, "cell": [values...]}, editable fields first and read-only
	 * fields after.
	 */
	public void getJSON(Context context, DatabaseHelper dbHelper, StringBuilder jsonString){

        if(mReadOnlyFieldsMap.isEmpty()){
        	initDBReadOnlyFieldsMap(mReadOnlyFieldsMap);
        }
        
        jsonString.append("{ ");
        jsonString.append("\"id\": ");
        jsonString.append(getID());
        jsonString.append(", ");
        jsonString.append("\"cell\": [");

		int fieldIndex = fieldsSetToJSON(getEditableFields(context, "edit"), context, dbHelper, jsonString, 0);

		fieldIndex = fieldsSetToJSON(mReadOnlyFieldsMap, context, dbHelper, jsonString, fieldIndex);

        jsonString.append("]}");
	}	
	
	/**
	 * 
	 * @param context - app's context
	 * @param dbHelper - DatabaseHelper instance
	 * @param mapping - self mapping listenner
	 * @param file - the stream to write to
	 */	
	
	public void saveToFile(Context context, DatabaseHelper dbHelper, BZObjectMappingListener mapping, 
			PrintWriter file, boolean forExcel, DecimalFormat europeanDecimalFormat, ArrayList<BZObject> objects) {
        // Delegates with a null time format, so dates use the device's format.
        saveToFile(context, dbHelper, mapping, file, null, forExcel, europeanDecimalFormat, objects);
	}

	/**
	 * Reloads an unloaded record with the given mapping listener installed, then restores the
	 * previous listener so the swap does not outlive the load.
	 */
	public void prepareForSavingToFile(DatabaseHelper dbHelper, BZObjectMappingListener mapping) {

		//reload fields from DB if not
		if (!mSelectedFromDB) {
			BZObjectMappingListener currentMapping = null;
			currentMapping = mObjectMappingListener;
			mObjectMappingListener = mapping;
			selectForSavingToFile(dbHelper);
			mObjectMappingListener = currentMapping; 		
		}		
	}

	/**
	 * Subclasses can load a different or smaller set of data for export.
	 */
	protected void selectForSavingToFile(DatabaseHelper dbHelper) {
		selectID(dbHelper, getID());
	}	
	
	/**
	 * 
	 * @param context - app's context
	 * @param dbHelper - DatabaseHelper instance
	 * @param mapping - self mapping listenner
	 * @param file - the stream to write to
	 * @param timeFormat - format for date fields, the system date and time format is used if null
	 * @param europeanDecimalFormat - format for decimal fields, written as is if null
	 */
	
    public void saveToFile(Context context, DatabaseHelper dbHelper, BZObjectMappingListener mapping, 
    		PrintWriter file, SimpleDateFormat timeFormat,
    		boolean forExcel, DecimalFormat europeanDecimalFormat, ArrayList<BZObject> objects) {
            
		//reload fields from DB if not
		if (!mSelectedFromDB) {
			// Loads the record with the export mapping when needed, using the same temporary
			// listener swap as prepareForSavingToFile.
			BZObjectMappingListener currentMapping = null;
			currentMapping = mObjectMappingListener;
			mObjectMappingListener = mapping;
			selectForSavingToFile(dbHelper);
			mObjectMappingListener = currentMapping; 		
		}
		
		// Hook for subclasses to prepare derived values before the fields are printed.
		beforeSaveToFile(context, dbHelper);
		
		LinkedHashMap<String, String> editableFields = getEditableFields(context, "edit");
		if (editableFields.isEmpty())
			editableFields = getEditableFields(context, "export");

		String separ = AppPreferences.getExportCSVSeparator(context);
		
		Iterator<Entry<String, String>> entries = editableFields.entrySet().iterator();
		while (entries.hasNext()) {
			Entry<String, String> entry = entries.next();

			String fieldName = entry.getKey();

			Object fieldValue = getFieldValue(fieldName);
			Class<?> fieldType = getFieldType(fieldName);

			// Null and password fields print nothing but still get the separator below, so columns
			// stay aligned with the header.
			if (fieldValue != null) 
				if(!isPasswordField(fieldName)){

					if (String.class.isAssignableFrom(fieldType)) {
						file.print("\"");
						file.print(fieldValue);
						file.print("\"");
					} else {
						if (Integer.class.isAssignableFrom(fieldType)
								|| fieldType.equals(int.class)) {
							file.print(fieldValue);
						} else {
							if (Double.class.isAssignableFrom(fieldType)
									|| fieldType.equals(double.class)) {
								// localization
								if (europeanDecimalFormat == null) {
									// Without a decimal format the number is printed with Java's
									// default text.
									file.print(fieldValue);
								} else {
									file.print(europeanDecimalFormat
											.format(fieldValue));
								}
							} else {
								if (Boolean.class.isAssignableFrom(fieldType)) {
									file.print(fieldValue);
								} else {
									if (Calendar.class
											.isAssignableFrom(fieldType)) {
										file.print("\"");
										// A null format falls back to the device's numeric
										// date-time format.
										if (timeFormat == null) {
											file.print(DateUtils
													.formatDateTime(
															context,
															((Calendar) fieldValue)
																	.getTimeInMillis(),
															DateUtils.FORMAT_NUMERIC_DATE
																	| DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_SHOW_YEAR
																	| DateUtils.FORMAT_SHOW_TIME));
										} else {
											file.print(timeFormat.format(((Calendar) fieldValue).getTime()));
										}										
										
										file.print("\"");
									} else {
										file.print("\"");
										file.print(fieldValue.toString());
										file.print("\"");
									}
								}
							}
						}
					}					
				}

			// Printed after every field, including the last, matching saveHeaderToFile.
			file.print(separ);
		}
        
		file.println("");		
    }	
    
	protected void beforeSaveToFile(Context context, DatabaseHelper dbHelper){}
    	
	/**
	 * Needs a public no-arg constructor; a null class or a construction failure gives null.
	 */
	public static BZObject getInstance(Class<? extends BZObject> objectClass) {
		if (objectClass != null) {
			try {
				return objectClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * An empty or unknown class name ends with a null class, which the overload above turns into
	 * null.
	 */
	public static BZObject getInstance(String objectClassName) {
		Class<?> objectClass = null;
		if (objectClassName != null && !objectClassName.isEmpty()) {
			try {
				objectClass = Class.forName(objectClassName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return getInstance((Class<? extends BZObject>)objectClass);
	}	
	
	/**
	 * Compare current instance with AObject
	 * @param object - object to compare with
	 * @return - true if objects are of the same class and have the same ID, false - otherwise
	 */
	@Override
	public boolean equals(Object object){
		boolean result = object != null && getClass() == object.getClass(); 
		if(result){
			result = getID() == ((BZObject)object).getID();
		}
		return result;
	}	
	
	/**
	 * Joins mapped columns with an alias prefix, e.g. alias "t" with columns Name and Sum gives
	 * "t.Name, t.Sum".
	 */
	public String getDatabaseFields(String tableAlias){
		StringBuilder result = new StringBuilder();
		
		if(mFieldsMap.isEmpty()){
        	initDBFieldsMap(mFieldsMap);
        }
		
		Iterator<Entry<String, String>> entries = mFieldsMap.entrySet().iterator();
        while (entries.hasNext()) {
            Entry<String, String> entry = entries.next();	            
            final String dbFieldName = entry.getValue();
            
            if(result.length() > 0){
				result.append(", ");
			}	
            
            result.append(tableAlias).append(".").append(dbFieldName);
        }	
        
		return result.toString();
	}

	/**
	 * The base type never matches a list filter; subclasses supply the test.
	 */
	@Override
	public boolean filter(Serializable AFilter) {
		return false;
	}
	
	public void setObjectMappingListener(BZObjectMappingListener value) {
		mObjectMappingListener = value;
	}

	public BZObjectMappingListener getObjectMappingListener() {
		return mObjectMappingListener;
	}

	public void setIsNested(boolean value){
		mIsNested = value;
	}
	
	public boolean getIsNested(){
		return mIsNested;
	}
	
	//for XML serialisation
	protected Object replaceNestedObjectWithXMLObject(){
		return new XMLObject(getClass().getName(), mID);
	}
	
	/**
	 * Called by Simple XML before writing; nested objects are swapped for a compact XMLObject,
	 * others are written in full.
	 */
	@Replace	
	public Object replace(){
		if(mIsNested){
			return replaceNestedObjectWithXMLObject();						
		}
		return this;
		
	}	
	
	
	/**
	 * Called by Simple XML after reading, so the next save writes every mapped column.
	 */
	@Commit
	public void commit() {
	    mIsAllFieldsModified = true;
	}	
	    
	public void fromJSON(JSONObject object) throws JSONException{}
	
	protected void fillJSONObject(JSONObject Data) throws JSONException{}
	
	/**
	 * Copies just the ID and checked state.
	 */
	public void copyAsNamedObject(BZObject ACopiedItem){
		mID = ACopiedItem.getID();
		mChecked = ACopiedItem.getChecked();		
	}
	
	public void setParentBundle(Bundle bundle){
		mParentBundle = bundle;		
	}
	
	public Bundle getParentBundle(){
		return mParentBundle;
	}
	
	/**
	 * Row mapping stays the default, but nested references only receive their ID, so loading
	 * triggers no extra queries.
	 */
	private BZObjectMappingListener getFastMappingListenner(){
		return new BZObjectMappingListener() {

			@Override
			public void onMapNested(final BZObject object, DatabaseHelper dbHelper, final String fieldName, final BZObject objectToMap,
					final long value, boolean isNested) {
				objectToMap.setID(value);
			}

			@Override
			public void onMap(final BZObject object, Cursor cursor, DatabaseHelper dbHelper, boolean isNested) {
				object.setAsObjectFromResultSet(cursor, dbHelper, isNested);
			}			
		};		
	}
	
    /**
     * Installs the fast listener on the given object and leaves it there after the load.
     */
    public void fastSelect(final BZObject object, DatabaseHelper dbHelper) {
		object.setObjectMappingListener(getFastMappingListenner());
		object.selectID(dbHelper, object.getID());   	
    }
    
    protected void initNestedObjectsOnDemand(){}

	/**
	 * Resets the ID to -1 on this object and on every detail so saving a template inserts new
	 * rows.
	 */
	public void afterTemplateRead(BZObjectAdapter adapter, DatabaseHelper dbHelper) {
		mID = -1;
		
		BZDetails details = getDetails(false);
		if (details != null) {
			for (final BZObject	detail : details.getObjects()) {
				detail.afterTemplateRead(adapter, dbHelper);
			}			
		}		
	}
	
	public void setIsTemplate(boolean value){
		mIsTemplate = value;
	}
	
	public boolean getIsTemplate(){
		return mIsTemplate;
	}
	
	public void setIsCopy(boolean value){
		mIsCopy = value;
	}
	
	public boolean getIsCopy(){
		return mIsCopy;
	}
	
	/**
	 * Marks the object as a copy after the base copy.
	 */
	@Override
	public void copyFrom(BZEditable editable, Context context, String mode) {
		super.copyFrom(editable, context, mode);
		mIsCopy = true;
	}
	
	protected void itemCheckChanged(BZFlexibleAdapter adapter){}
	
	/**
	 * Joins with commas, e.g. ["3","5"] gives "3,5".
	 */
	public String formatIds(ArrayList<String> AIds) {
        StringBuilder result = new StringBuilder();

        Iterator<String> idsIter = AIds.iterator();
        while (idsIter.hasNext()) {
            final String cuur = idsIter.next();
            if(result.length() > 0){
                result.append(",");
            }
            result.append(cuur);
        }

        return result.toString();
	}	
	
	/**
	 * Orders by ID ascending, consistent with equals only among objects of one class.
	 */
	public int compareTo(BZObject o) {
		if(mID == o.getID()){
			return 0;
		} else if(mID < o.getID()){
			return -1;
		} else {
			return 1;
		}
	}
	
	/**
	 * fillJSONObject is empty here, so the base type yields an empty JSON object.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jObjectDetail = new JSONObject();
		fillJSONObject(jObjectDetail);
		return jObjectDetail;
	}	
	
	/**
	 * Subclasses without a stored row return false.
	 */
	public boolean hasPersistedId(){
		return true;
	}

	public boolean addReadOnlyFieldsOnFilterInitialization(){
		return false;
	}
	
	public boolean getContextHelpSupported(){return false;}

	/**
	 * By default every selected row passes.
	 */
	public boolean matchAfterSelectFilter(BZFilters aFilters){
		return true;
	}		
	
	public boolean setupAdditionalFilter(Context context, BZFilter Invoker, BZFilters AFilters, BZObjects AData) {return false;}

	/**
	 * Both closeDatabase hooks are empty here; the select paths call the helper variant after
	 * closing each cursor.
	 */
	protected void closeDatabase(DatabaseHelper dbHelper) {}

	protected void closeDatabase(Context context) {}
}
