/*
 * Models a recurring transaction template stored in the PermanentTransactions table, extending
 * Transaction with an end date, a permanent type that supplies a period in days, months and a week
 * day, and a notify flag. New instances get a start rounded up to the next whole hour and an end
 * date at the end of the current year. They are then loaded from a cursor, edited through
 * BZEditableAdapter callbacks, and saved through getContentValues and beforeInsertORUpdate, which
 * passes the start, end and period to PermanentValues.generate. The TriggersOn value written here
 * is 1 only for rows whose node ID is not positive. An options menu item turns the template into a
 * calendar event with a recurrence rule.
 */
package bme.database.sqlobjects;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.PermanentTransactionIndexes;
import bme.database.sqlexchange.Node;
import bme.database.xmlbase.XMLNamedObject;
import bme.utils.android.BZTheme;
import bme.utils.datetime.BZCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.simpleframework.xml.Element;

public class PermanentTransaction extends Transaction 
{
    /**
     * Last day the recurrence runs to. It is optional in the XML form and is refilled with the end
     * of the current year by the constructors and by initNestedObjectsOnDemand when missing.
     */
    @Element(required = false)
    private Calendar mEndDate;
    
    /**
     * Supplies the recurrence period in days, months and week day; it is serialized as an
     * XMLNamedObject and stored as PermanentTypes_ID.
     */
    @Element(required = false, type = XMLNamedObject.class)
    private PermanentType mPermanentType;

    /**
     * Stored in PermanentTransactions_Notify; every constructor starts it at false, and
     * isUnavailableField reports it unavailable for server 1.
     */
    @Element(required = false)
    private Boolean mNotify;
    
    public PermanentType getPermanentType() {
    	return mPermanentType;
    }
    
    public Boolean getNotify() {
    	return mNotify;
    }

    /**
     * Rounds the inherited start up to the next whole hour: 14:37 becomes 15:37 after adding one
     * hour, then 15:00 once minutes, seconds and milliseconds are cleared.
     */
    public PermanentTransaction()
    {
        super();
        setTableName("PermanentTransactions");
        getDateTime().add(Calendar.HOUR_OF_DAY, 1);
        getDateTime().set(Calendar.MINUTE, 0);
        getDateTime().set(Calendar.SECOND, 0);
        getDateTime().set(Calendar.MILLISECOND, 0);
        mEndDate = BZCalendar.getEndOfCurrentYear(); 
        mPermanentType = new PermanentType(); 
        mNotify = false;
    }
     
    /**
     * Only a new object (flag true) gets the rounded start and a fresh permanent type; otherwise
     * mPermanentType stays null until initNestedObjectsOnDemand or loading fills it, while end
     * date and notify are set either way.
     */
    public PermanentTransaction(boolean createNewObjectFlag)
    {
        super(createNewObjectFlag);
        setTableName("PermanentTransactions");
        if (createNewObjectFlag) {
        	getDateTime().add(Calendar.HOUR_OF_DAY, 1);
            getDateTime().set(Calendar.MINUTE, 0);
            getDateTime().set(Calendar.SECOND, 0);
            getDateTime().set(Calendar.MILLISECOND, 0);
        	mPermanentType = new PermanentType(); 
        }
        mEndDate = BZCalendar.getEndOfCurrentYear(); 
        mNotify = false;
    }

    
    /**
     * Fills a null permanent type or end date after the parent fills its own nested objects, so
     * later code that dereferences them does not fail.
     */
    @Override
    protected void initNestedObjectsOnDemand() {
    	super.initNestedObjectsOnDemand();
    	if (mPermanentType == null) {
    		mPermanentType = new PermanentType();
    	}
        if (mEndDate == null) 
        	mEndDate = BZCalendar.getEndOfCurrentYear(); 
    }
    
    
    /**
     * Takes the start, end date and permanent type exactly as given, without hour rounding; notify
     * always starts false.
     */
    public PermanentTransaction( Calendar dateTime, Calendar endDate,  Account object, 
    							 BudgetItem budgetItem, Project project,  Contractor contractor, 
    							 Unit unit, Location location, double value,  Boolean planned,  
    							 String note,  PermanentType permanentType) {
        super(dateTime, object,  budgetItem,  project,  contractor,   unit,  location,   value, planned, note);
        setTableName("PermanentTransactions");
        mEndDate = endDate;
        mPermanentType = permanentType;
        mNotify = false;
    }
        
    @Override
    protected TransactionDetails createTransactionDetails()
    {
        return new PermanentTransactionDetails();
    }

    /**
     * Adds the end date as eight-digit yyyyMMdd text, so mEndDate must not be null here, then
     * writes TriggersOn as 0 for a row with a positive node ID and as 1 otherwise.
     */
    protected void getContentValues(ContentValues values)
    {
        super.getContentValues(values);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        values.put(mTableName+"_EndDate", dateFormat.format(mEndDate.getTime()));
        if (values.size() > 0) {
	        if ( this.getNodeID() > 0 )
	        	values.put("PermanentTransactions_TriggersOn", 0);
	        else 
	        	values.put("PermanentTransactions_TriggersOn", 1); 
        }
    }
    
    /**
     * Same end-date and TriggersOn handling as the one-argument overload, applied after the parent
     * version that also takes the lock-field list.
     */
    protected void getContentValues(ContentValues contentValues,  ArrayList<String> arLockFieldsToExchange)
    {
        super.getContentValues(contentValues, arLockFieldsToExchange);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        contentValues.put(mTableName+"_EndDate", dateFormat.format(mEndDate.getTime()));
        if (contentValues.size() > 0) {
	        if ( this.getNodeID() > 0 )
	        	contentValues.put("PermanentTransactions_TriggersOn", 0);
	        else 
	        	contentValues.put("PermanentTransactions_TriggersOn", 1); 
	    }
    }
    
    /**
     * Initialize class fields for future work
     * @param context
     * @param sAction
     */
    @Override
    protected void initFields(Context context, String sAction, LinkedHashMap<String, String> mFields)
    {
        // Because the map is cleared first, any action other than edit, editObjects or transfer
        // leaves it empty; the LinkedHashMap keeps the insertion order used below.
        mFields.clear();
        if (sAction.equals("edit")) {
	        mFields.put("mDateTime", context.getString(R.string.start_date) );
	        mFields.put("mEndDate", context.getString(R.string.end_date) );
	        mFields.put("mCurrencyValue", context.getString(R.string.transaction_currency_value) );
	        mFields.put("mNote", context.getString(R.string.note) );
	        mFields.put("mPermanentType", context.getString(R.string.bz_permanent_type) );
	        mFields.put("mAccount", context.getString(R.string.bz_account) );
	        mFields.put("mBudgetItem", context.getString(R.string.bz_budget_item) );
	        mFields.put("mContractor", context.getString(R.string.bz_contractor) );
	        mFields.put("mProject", context.getString(R.string.bz_project) );
	        mFields.put("mUnit", context.getString(R.string.bz_unit) );
	        mFields.put("mLocation", context.getString(R.string.bz_location) );
            mFields.put("mNotify", context.getString(R.string.permanent_transaction_notify) );
	        mFields.put("mCurrency", context.getString(R.string.transaction_currency) );
	        mFields.put("mValue", context.getString(R.string.transaction_value) );
	        mFields.put("mCurrencyRate", context.getString(R.string.transaction_currency_rate) );
            mFields.put("mPlanned", context.getString(R.string.transaction_planned) );
        } else if (sAction.equals("editObjects")) {
	        // Bulk object editing offers only the reference fields plus notify and planned, with
	        // no dates or amounts.
	        mFields.put("mPermanentType", context.getString(R.string.bz_permanent_type) );
	        mFields.put("mAccount", context.getString(R.string.bz_account) );
	        mFields.put("mContractor", context.getString(R.string.bz_contractor) );
            mFields.put("mNotify", context.getString(R.string.permanent_transaction_notify) );
            mFields.put("mPlanned", context.getString(R.string.transaction_planned) );
        } else if (sAction.equals("transfer")) {
	        // Transfer offers no value, currency value or location fields, unlike edit.
	        mFields.put("mDateTime", context.getString(R.string.start_date) );
	        mFields.put("mEndDate", context.getString(R.string.end_date) );
	        mFields.put("mNote", context.getString(R.string.note) );
	        mFields.put("mPermanentType", context.getString(R.string.bz_permanent_type) );
	        mFields.put("mAccount", context.getString(R.string.bz_account) );
	        mFields.put("mBudgetItem", context.getString(R.string.bz_budget_item) );
	        mFields.put("mProject", context.getString(R.string.bz_project) );
	        mFields.put("mContractor", context.getString(R.string.bz_contractor) );
	        mFields.put("mUnit", context.getString(R.string.bz_unit) );
            mFields.put("mNotify", context.getString(R.string.permanent_transaction_notify) );
	        mFields.put("mCurrency", context.getString(R.string.transaction_currency) );
            mFields.put("mCurrencyRate", context.getString(R.string.transaction_currency_rate) );
            mFields.put("mPlanned", context.getString(R.string.transaction_planned) );
        }
    }
    
    /**
     * Map for relative fields in the database
     */
    protected void initDBFieldsMap(LinkedHashMap<String, String> mDBFieldsMap)
    {
        // Starts from the parent's field-to-column mapping, drops the two short-message fields
        // that the select query here does not return, and adds the three columns specific to this
        // table.
        super.initDBFieldsMap(mDBFieldsMap);

        // remove from ancestor
        mDBFieldsMap.remove("mShortMessage");
        mDBFieldsMap.remove("mShortMessageAddress");
        
        mDBFieldsMap.put("mEndDate", "PermanentTransactions_EndDate");
        mDBFieldsMap.put("mPermanentType", "PermanentTypes_ID");
        mDBFieldsMap.put("mNotify", "PermanentTransactions_Notify");
    }
    
    protected String getSelectQuery(long selectedID)
    {
        // Returns one row by ID, with Total and Eliminable selected as constant 0 columns;
        // selectedID is concatenated directly into the WHERE clause.
        return "SELECT PT.PermanentTransactions_ID," + 
                "  PT.PermanentTransactions_UUID," + 
                "  PT.PermanentTransactions_Date," +
        		" PT.PermanentTransactions_Time," +
        		" PT.PermanentTransactions_EndDate," +
                " PT.PermanentTransactions_Value," + 
                " 0 AS PermanentTransactions_Total," + 
                " PT.PermanentTransactions_Note," +
                " PT.PermanentTransactions_Planned," +
                " PT.Accounts_ID," +
                " PT.Projects_ID," +
                " PT.Contractors_ID," +
                " PT.Units_ID," +
                " PT.BudgetItems_ID," +
                " PT.Locations_ID," +
                " PT.Currencies_ID," +
                " PT.PermanentTransactions_CurrencyValue," + 
                " PT.PermanentTransactions_CurrencyRate," +
                " 0 AS PermanentTransactions_Eliminable," +
                " PT.PermanentTypes_ID," +
                " PT.PermanentTransactions_Notify" +
                " FROM PermanentTransactions PT " +
                " WHERE PT." + mIdFieldName + " = " + selectedID;
    }

    /**
     * After the parent's pre-save step, passes the start, the end date and the permanent type's
     * days and months to PermanentValues.generate on the raw database; mPermanentType must be
     * non-null.
     */
    protected void beforeInsertORUpdate(SQLiteDatabase db, ArrayList<String> parameters) 
    {
    	super.beforeInsertORUpdate(db, parameters);
        PermanentValues pv = new PermanentValues();
        pv.generate(db, getDateTime(), mEndDate, mPermanentType.getDays(), mPermanentType.getMonths());
    }
        
    /**
     * Reloads the permanent type by its ID first, so the period comes from the stored row, then
     * generates through the ContentResolver, this time also passing the week day.
     */
    protected void beforeInsertORUpdate(DatabaseHelper db, ContentResolver cr, ArrayList<String> parameters) 
    {
    	super.beforeInsertORUpdate(db, cr, parameters);
		mPermanentType.selectID(db, mPermanentType.getID());
        PermanentValues pv = new PermanentValues();
        pv.generate(cr, getDateTime(), mEndDate, mPermanentType.getDays(), mPermanentType.getWeekDay(), mPermanentType.getMonths());
    }
    
    public Calendar getEndDate()
    {
        return mEndDate;
    }
    
    /**
     * When the start moves past the end date, the end date becomes one month after the new start;
     * a start on the 10th of one month gives an end on the 10th of the next. The view is then
     * refreshed and the field is marked as user-modified.
     */
    public void afterFieldChanged(BZEditableAdapter bzEditableAdapter, String sFieldName) 
	{
		super.afterFieldChanged(bzEditableAdapter, sFieldName);
		if (sFieldName.equals("mDateTime")) {
			if (mEndDate.before(getDateTime())) {
				mEndDate.setTimeInMillis(getDateTime().getTimeInMillis());
				mEndDate.add(Calendar.MONTH, 1);
		        bzEditableAdapter.updateFieldsView("mEndDate", mEndDate);
		        bzEditableAdapter.addUserModifiedFieldName("mEndDate");
			}
		}
    }
    
    
    /**
     * Builds "start - end", showing a weekday on the start only; either part is dropped when null,
     * and if both are null the result is an empty string.
     */
    public String getName(Context context)
    {
        String sName = "";
        if (getDateTime() != null) {
        	sName = DateUtils.formatDateTime(context, getDateTime().getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE);
        }
        if (mEndDate != null) {
		    if (!sName.isEmpty()) sName = sName + " - ";
		    sName = sName + DateUtils.formatDateTime(context, mEndDate.getTimeInMillis(),
		            DateUtils.FORMAT_SHOW_YEAR
		            | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
        }
	    return sName;
    }
    
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new PermanentTransactionIndexes();
	}
    
    /**
     * Looks up the end-date column only when the index cache is not yet initialized; the cast
     * assumes the cache came from getColumnsIndexesInstance.
     */
    public void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes columnsIndexes)
    {
        super.setCacheForColumnsIndexes(cursor, columnsIndexes);
        if (!columnsIndexes.getInitialized()) {
        	PermanentTransactionIndexes columnsIndexesLocal = (PermanentTransactionIndexes)columnsIndexes;
	        columnsIndexesLocal.EndDate = cursor.getColumnIndex(mTableName+"_EndDate");
        }
    }
    
    /**
     * A negative index means the cursor has no end-date column, and the current end date is kept.
     */
    @Override
	public void setObjectFromResultSet(Cursor cursor, DatabaseHelper dbHelper, Boolean isNested)
	{
		super.setObjectFromResultSet(cursor, dbHelper, isNested);
		PermanentTransactionIndexes columnsIndexes = (PermanentTransactionIndexes)getCursorColumnsIndexes();
		if (columnsIndexes.EndDate >= 0) {
			// End Date
			String databaseEndDate = cursor.getString(columnsIndexes.EndDate);
			Date dEndDate = new Date();
			// If the text fails to parse, the stack trace is printed and the end date takes the
			// current time from the new Date above.
			try {
				dEndDate = dbHelper.getDatabaseDateFormat().parse(databaseEndDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			mEndDate.setTime(dEndDate);
		}
	}
    
    /**
     * A negative permanent-type ID means none was chosen, so the node's default type is used.
     */
    protected void setDefaultValues(DatabaseHelper sDb, Node sNode)
    {
    	if (mPermanentType.getID() < 0) {
    		mPermanentType.setID(sNode.getDefaultPermanentType().getID());
    	}
    }
    

	@Override
	protected PermanentTransaction getPermanentTransactionInstance() {
		return null;
	}


	@Override
	protected void beforeDelete(DatabaseHelper dbHelper) {
	}
	
	@Override
	protected String beforeDeleteObjects(Context context,  String selectQuery)
    {
	   return selectQuery;
    }
	
	@Override
	public int getTypeTitleId()
    {
        return R.string.bz_permanent_transaction;
    }

	@Override
	public boolean isLinked() {
		return false;
	}

	@Override
	protected void updateDateSummary(BZEditableAdapter bzEditableAdapter) {
		// do nothing
	}

	/**
	 * The secondary summary of both value fields shows only whether the transaction is planned or
	 * actual.
	 */
	@Override
	protected void updateBalanceSummary(BZEditableAdapter bzEditableAdapter) {
		String sSummary = "";
		if (getPlanned()) {
			sSummary = bzEditableAdapter.getContext().getString(R.string.summary_plan);
		} else {
			sSummary = bzEditableAdapter.getContext().getString(R.string.summary_actual);
		}
		bzEditableAdapter.showSummary("mCurrencyValue", R.id.field_secondary_summary , null, sSummary);
		bzEditableAdapter.showSummary("mValue", R.id.field_secondary_summary , null, sSummary);
	}
	
	/**
	 * Only mNotify is ever unavailable, and only when server equals 1.
	 */
	@Override
    public boolean isUnavailableField(int server, String sFieldName)
    {
        if ((server == 1) && (sFieldName.equals("mNotify"))) return true;
        return false;
    }
	
	@Override
	public void onCreateOptionsMenu(Context context, Menu menu, int matchID) {
		// Uses the notify string resource as the item ID, which onOptionsItemSelected matches; the
		// item has order 190 and always stays in the overflow.
		MenuItem item = menu.add(Menu.NONE, R.string.permanent_transaction_notify, 190, R.string.permanent_transaction_notify); 
        BZTheme.setIcon( item, context,
                         R.attr.ic_action_action_alarm_add,
                         R.drawable.ic_action_action_alarm_add);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
	}
	
	/**
	 * Returns true only for the notify item, after opening the calendar editor; every other item
	 * is left to the caller.
	 */
	@Override
	public boolean onOptionsItemSelected(Activity activity, MenuItem item, BZEditableAdapter bzEditableAdapter) 
	{
		boolean processed = false;
    	int itemId = item.getItemId();
        if (itemId == R.string.permanent_transaction_notify) {
        	addCalendarEvent(activity);
        	processed = true;
        } 
		return processed;
	}

	/**
	 * Maps the period to a FREQ value, loading the permanent type from the database first if it
	 * was not loaded. Zero months with 1 day gives DAILY, zero months with 7 days gives WEEKLY,
	 * and 12 months with 0 days gives YEARLY; anything else, such as zero months with 3 days,
	 * falls back to MONTHLY.
	 */
	private String getCalendarFreq(Context context) {
		String freq;
		if (!mPermanentType.getSelectedFromDB()) {
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			mPermanentType.selectID(dbHelper, mPermanentType.getID());
		}
    	int days = mPermanentType.getDays();
    	int months = mPermanentType.getMonths();
    	freq = "MONTHLY";
    	if (months == 0) {
    		if (days == 1) {
    			freq = "DAILY";
    		} else if (days == 7) {
    			freq = "WEEKLY";
    		}
    	} else if ((days == 0) && (months == 1)) {
    		freq = "MONTHLY";
    	} else if ((days == 0) && (months == 12)) {
    		freq = "YEARLY";
    	}
		return freq;
	}

	private void addCalendarEvent(Activity activity) {
        // The last occurrence takes its date from mEndDate and its clock time from the start. For
        // example, a start at 15:00 and an end date on day 20 give day 20, 15:00.
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(mEndDate.getTimeInMillis());
        endTime.set(Calendar.HOUR_OF_DAY, getDateTime().get(Calendar.HOUR_OF_DAY) );
        endTime.set(Calendar.MINUTE, getDateTime().get(Calendar.MINUTE) );
        endTime.set(Calendar.SECOND, getDateTime().get(Calendar.SECOND) );
        endTime.set(Calendar.MILLISECOND, getDateTime().get(Calendar.MILLISECOND) );
		
        // Formats the UNTIL time in UTC to match the literal Z suffix in the pattern.
        SimpleDateFormat untilFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        untilFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Opens the calendar event editor, prefilled with the start as the begin and end of the
        // first occurrence, a recurrence rule of FREQ=… with UNTIL at the last occurrence, and
        // toString() as the title.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // Begin and end are the same instant, so the first occurrence has zero length.
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("beginTime", getDateTime().getTimeInMillis());
        intent.putExtra("allDay", false);
        intent.putExtra("rrule", "FREQ=" + getCalendarFreq(activity) + ";UNTIL=" + untilFormat.format(endTime.getTime()));
        intent.putExtra("endTime", getDateTime().getTimeInMillis());
        intent.putExtra("title", toString() );
        
		activity.startActivity(intent);
	}

	/**
	 * End date and permanent type are required in addition to whatever the parent requires.
	 */
	@Override
	public boolean getEditableFieldRequired(String sFieldName) 
	{
	    return super.getEditableFieldRequired(sFieldName) ||
	 		   sFieldName.equals("mEndDate") || 
	 		   sFieldName.equals("mPermanentType"); 
	}
	
	/**
	 * Only the two amount fields are shown as buttons.
	 */
	public boolean isButtonField(String sFieldName)
	{
	    return (sFieldName.equals("mValue") || 
	    		sFieldName.equals("mCurrencyValue"));
	}
	
    
    /**
     * The end date is edited without a time part, unlike the start.
     */
    public boolean isDateOnlyField(String sFieldName)
    {
        return (sFieldName.equals("mEndDate"));
    }
    
    @Override
	public String getDefaultEditableField() 
	{
		return null;
	}
	
	@Override
	public boolean isReadOnly() {
		return false;
	}	
    
	/**
	 * Reads the permanent type's name through a join on this row's ID. It returns an empty string
	 * when the cursor is null or has no row, and closes both the cursor and the database after
	 * reading.
	 */
	public String getPermanentTypeCaption(Context context)
    {
    	String sPermanentType = "";
    	String searchQuery;
    	
	    searchQuery = "SELECT PTT.PermanentTypes_Name   FROM " + 
                getTableName() + " T" +
	            "        JOIN PermanentTypes PTT ON (PTT.PermanentTypes_ID = T.PermanentTypes_ID)";

	    searchQuery += " WHERE T." + getIdFieldName() + " = " + getID();
		
		Cursor dbCursor = getCursor(context, searchQuery, new String[0]);
		if (dbCursor != null) {
		    if (dbCursor.moveToFirst()) {
	    		sPermanentType = dbCursor.getString(0);
		    }
		    dbCursor.close();
		    closeDatabase(context);
		}
		return sPermanentType;
    }
    
    
    /**
     * Appends ", " and the permanent-type name to the parent's long name; when no name is found,
     * the result ends in ", ".
     */
    @Override
	public String getLongName(Context context) 
    {
        String sName = super.getLongName(context);
        sName = sName.concat(", ").concat(getPermanentTypeCaption(context));
    	return sName;
    }

}
