/*
 * Stores log entries (message, time, type and level) in the Events table and reads them back for
 * display. The static write overloads build a message from a string resource, extra text, or an
 * exception's class name, message and stack trace, then save a new Event: the DatabaseHelper
 * variants use the caller's helper, while the Context variants open and close a helper of their
 * own. The two-argument constructor derives the level from the type, giving error for the
 * exception type and information for every other type. Loading reads the stored time, type and
 * level through cached column positions and then sets the icon colour from the level.
 */
package bme.database.sqlobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.EventIndexes;
import bme.database.sqlbase.BZNamedObject;
import bme.database.virtualobjects.EventLevel;
import bme.database.virtualobjects.EventLevels;
import bme.database.virtualobjects.EventType;
import bme.database.virtualobjects.EventTypes;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public class Event extends BZNamedObject {
	public static String EVENT_EXCEPTION = "Exception";
	public static String EVENT_NOTIFICATION = "Notification";
	public static String EVENT_ALARM = "Alarm";
	public static String EVENT_SMS = "SMS";
	public static String EVENT_CSV = "CSV";
	public static String EVENT_OFX = "OFX";
	public static String EVENT_BACKUP = "Backup";
	public static String EVENT_APPWIDGET = "App widget";
	public static String EVENT_EXCHANGE = "Exchange";
	public static String EVENT_RATES_READER = "Rates reader";
    public static String EVENT_DROPBOX = "Dropbox";
	public static String EVENT_TRUNCATE_LOG = "Truncate log";
	public static String EVENT_CHECK_TUNES_UPDATES = "Checking SMS tunes updates";
	public static String EVENT_PAYMENT_NOTIFICATIONS = "Payment notifications";
	public static String EVENT_MEDIA = "Media";
	public static String REPORT_REMINDERS = "Reminding service";

	/**
	 * Every constructor sets this to the moment of construction, so a new event is stamped with
	 * its creation time.
	 */
	private Date mDateTime;
	private EventType mEventType;
	private EventLevel mEventLevel;
	
	/**
	 * Returns true only if save did not throw; any exception is printed and swallowed rather than
	 * passed to the caller.
	 */
	public static boolean write(DatabaseHelper dh, String errorMessage, long eventTypeId){
		boolean rWritingSuccess;
		Event event = new Event(errorMessage, eventTypeId);
		try {
			event.save(dh);
			rWritingSuccess = true;
		} 
		catch (Exception e1) {
			e1.printStackTrace();
			rWritingSuccess = false;
		} 
		return rWritingSuccess;
	}

	public static void write(DatabaseHelper dh, int resourceStringId, long eventTypeId){
		write(dh, dh.getContext().getText(resourceStringId).toString(), eventTypeId);
	}

	/**
	 * The message takes the form "resource text: additionalMessage".
	 */
	public static boolean write(DatabaseHelper dh, int resourceStringId, String additionalMessage, long eventTypeId){
		return write(dh, dh.getContext().getText(resourceStringId).toString().concat(": ").concat(additionalMessage), eventTypeId);
	}

	public static void write(Context context, int resourceStringId, String additionalMessage, long eventTypeId){
		write(context, context.getText(resourceStringId).toString().concat(": ").concat(additionalMessage), eventTypeId);
	}

	/**
	 * The integer is appended to the message after " / ", and eventLevelId is passed on as the
	 * event type id of the written entry.
	 */
	public static void write(Context context, int resourceStringId, String additionalMessage, int eventTypeId, long eventLevelId){
		write(context, context.getText(resourceStringId).toString().concat(": ").concat(additionalMessage).concat(" / ").concat(String.valueOf(eventTypeId)), eventLevelId);
	}

	public static void write(Context context, int resourceStringId, String additionalMessage, String additionalMessage2, long eventLevelId){
		write(context, context.getText(resourceStringId).toString().concat(": ").concat(additionalMessage).concat(" / ").concat(additionalMessage2), eventLevelId);
	}

	/**
	 * Same message layout as the Context variant above, but saved with the caller's helper, whose
	 * lifetime the caller keeps managing.
	 */
	public static void write(DatabaseHelper dh, int resourceStringId, String additionalMessage, int eventTypeId, long eventLevelId){
		write(dh, dh.getContext().getText(resourceStringId).toString().concat(": ").concat(additionalMessage).concat(" / ").concat(String.valueOf(eventTypeId)), eventLevelId);
	}

	public static void write(Context context, int resourceStringId, long eventLevelId){
		write(context, context.getText(resourceStringId).toString(), eventLevelId);
	}

	private static String stackTrace2String(Exception exception){
		StringWriter stackTraceWriter = new StringWriter();
		// Captures the exact printStackTrace output, with every frame and cause, as a string.
		exception.printStackTrace(new PrintWriter(stackTraceWriter));
		return stackTraceWriter.toString();
	}
	
	public static void write(Context context, Exception exceptionToProcess){
		// The message is the class name, ": ", the exception message (the text "null" when
		// absent), a line separator, then the full stack trace; the exception type makes the
		// constructor choose the error level.
		write(
				context, 
				exceptionToProcess.getClass().getName() + ": " + exceptionToProcess.getMessage()+ System.getProperty("line.separator")+ stackTrace2String(exceptionToProcess), 
				EventTypes.EVENTTYPE_EXCEPTION
			);
	}

	public static void write(DatabaseHelper dh, Exception exceptionToProcess){
		write(
				dh, 
				exceptionToProcess.getClass().getName() + ": " + exceptionToProcess.getMessage()+ System.getProperty("line.separator")+ stackTrace2String(exceptionToProcess), 
				EventTypes.EVENTTYPE_EXCEPTION
			);
	}

	public static void write(Context context, String errorMessage, long eventTypeId){
		// A fresh helper is created for each call and closed even when saving fails; failures are
		// only printed, and nothing is returned to the caller.
		DatabaseHelper dh = new DatabaseHelper(context);
		Event event = new Event(errorMessage, eventTypeId);
		try {
			event.save(dh);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		dh.close();		
	}
	
	/**
	 * Used for loading, so the type and level objects exist before setObjectFromResultSet sets
	 * their IDs.
	 */
	public Event(){
		setTableName("Events");
		mDateTime = new Date();
		mEventType = new EventType();
		mEventLevel = new EventLevel();
	}
	public Event(String phName, long eventType){
		super(phName);
		setTableName("Events");
		mDateTime = new Date();
		mEventType = new EventType();
		mEventType.setID(eventType);
		mEventLevel = new EventLevel();
		// Only the exception type maps to the error level; every other type id, including unknown
		// ones, maps to information.
		if (eventType == EventTypes.EVENTTYPE_EXCEPTION)
			mEventLevel.setID(EventLevels.EVENTLEVEL_ERROR);
		else
			mEventLevel.setID(EventLevels.EVENTLEVEL_INFORMATION);
	}
    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> dbFieldsMap) {    	
        super.initDBFieldsMap(dbFieldsMap);
        dbFieldsMap.put("mDateTime", "Events_Time");
        dbFieldsMap.put("mEventType", "EventTypes_ID");
        dbFieldsMap.put("mEventLevel", "EventLevels_ID");
    }
    @Override
    protected void initFields(@NonNull Context context, @NonNull String purpose, @NonNull LinkedHashMap<String, String> rValues) {
    	rValues.clear();
    	if (purpose.equals("edit")){
	    	rValues.put("mDateTime", context.getString(R.string.datetime));
	        rValues.put("mEventType", context.getString(R.string.bz_event_type));
	        rValues.put("mEventLevel", context.getString(R.string.bz_event_level));
	        rValues.put("mName", context.getString(R.string.name));
    	}
    }
    @Override
    protected String getSelectQuery(@NonNull long objectID)
    {
		if (!mTableName.isEmpty())
		return  "SELECT Events_ID," +
				  "       Events_Name," +
				  "\t\tEvents_Time," +
				  "\t\tEventTypes_ID," +
				  "\t\tEventLevels_ID  " +
				  "FROM Events " +
				  "WHERE Events_ID = "	+ objectID;
		else return null;
    }
    @Override
    protected void getContentValues(ContentValues rValues, ArrayList<String> userModifiedFieldsNames){
    	
    	// The fixed pattern with Locale.US keeps the stored digits ASCII and in the order the time
    	// column uses, whatever the device locale.
    	SimpleDateFormat databaseDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    	
    	super.getContentValues(rValues, userModifiedFieldsNames);
    	// The time is written only when mDateTime is among the user-modified fields or all fields
    	// count as modified.
    	if (userModifiedFieldsNames.indexOf("mDateTime") != -1 || isAllFieldsModified())
    		rValues.put(mTableName + "_Time", databaseDateTimeFormat.format(mDateTime.getTime()));
    }
    @Override 
    protected void getContentValues(ContentValues rValues){
    	
    	SimpleDateFormat databaseDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    	
    	super.getContentValues(rValues);
    	// This overload always writes the time.
    	rValues.put(mTableName + "_Time", databaseDateTimeFormat.format(mDateTime));
    }
	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new EventIndexes();
	}
    @Override
	public void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes cursorColumnsIndexes){
        super.setCacheForColumnsIndexes(cursor, cursorColumnsIndexes);
    	// Type and level columns are looked up by fixed names rather than names derived from
    	// mTableName.
    	if (!cursorColumnsIndexes.getInitialized())
        {
    		EventIndexes namedIDCursorColumnsIndexes = (EventIndexes)cursorColumnsIndexes;
    		namedIDCursorColumnsIndexes.Time = cursor.getColumnIndex(mTableName.concat("_Time"));        	
    		namedIDCursorColumnsIndexes.Type = cursor.getColumnIndex("EventTypes_ID");
    		namedIDCursorColumnsIndexes.Level = cursor.getColumnIndex("EventLevels_ID");
		}
	}
    @Override 
    public void setObjectFromResultSet(@NonNull Cursor cursor, DatabaseHelper dh, Boolean isNested)    
    {
		super.setObjectFromResultSet(cursor, dh, isNested);

		EventIndexes cursorColumnsIndexes = (EventIndexes) getCursorColumnsIndexes();
	  	// Each column is read only when its index is above zero; a failed time parse is printed
	  	// and leaves mDateTime unchanged. Unlike Currency, there is no date-only branch.
	  	if (cursorColumnsIndexes.Time > 0)
		{
			String timeStr = cursor.getString(cursorColumnsIndexes.Time);
	        try {
				mDateTime = dh.getDatabaseDateTimeFormat().parse(timeStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}   
		}
	  	if (cursorColumnsIndexes.Type > 0)
	  	{
	  		mEventType.setID(cursor.getLong(cursorColumnsIndexes.Type));
	  	}
	  	if (cursorColumnsIndexes.Level > 0)
	  	{
	  		mEventLevel.setID(cursor.getLong(cursorColumnsIndexes.Level));
	  	}
		// Runs after the level ID is set, so the icon colour always reflects the level just
		// loaded.
		setIconColor(EventLevels.getColor(mEventLevel.getID()));
    }
    
	@Override
	public String getLongName(@NonNull Context context){
    	// Shows only the time of day, then ", " and the type name, e.g. a time followed by ", "
    	// and "Exception". Unlike getDateTime it assumes mDateTime is not null.
    	return   DateUtils.formatDateTime(context, mDateTime.getTime(), DateUtils.FORMAT_SHOW_TIME).concat(", ").concat(getCode(context));
	}

	public String getDateTime(Context context){
    	if (mDateTime != null)
    	{
    		return DateUtils.formatDateTime(context, mDateTime.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);    		    	    		
    	}
    	else
    	{
    		return "";
    	}
	}

	@NonNull
	@Override
	protected String getFlexSummary(Context context, FlexibleAdapter flexibleAdapter) {
		// Calls the superclass getLongName rather than the time-and-type form defined above.
		return super.getLongName(context);
	}

	@NonNull
	public String getCode(Context context){
		// The code shown is the type's name, looked up from the type ID.
		return EventTypes.getName(context, mEventType.getID());
	}

	@NonNull
	@Override
	public String getFirstLetterOfName(Context context, @NonNull String preferenceKey) {
		String code = getCode(context);
		// Codes shorter than two characters are returned whole; longer ones give their first
		// character, so "SMS" gives "S".
		if (code.length() < 2) {
			return code;
		}
		else {
			return code.substring(0, 1);
		}
	}

	@Override
	public int getTypeTitleId() {
		return R.string.bz_event;
	}

}
