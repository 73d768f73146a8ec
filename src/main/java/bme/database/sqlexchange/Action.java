/*
 * Represents one logged change to a record, identified by table name and record id, with a time
 * and a type code shown as a one-symbol marker. Times are written to the database as 14-digit
 * yyyyMMddHHmmss text and read back through the database helper's date-time format. Loading a row
 * first caches the cursor column positions, then fills the named-object fields and the type, then
 * the time. getMasterUUID follows a Transactions action to its PermanentTransactions row so that
 * callers can relate actions to their master record.
 */
package bme.database.sqlexchange;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.ActionIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZObject;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.simpleframework.xml.Attribute;

public class Action extends BZNamedObject{

    private Calendar mDateTime;
    private int mType;
    @Attribute
    private String	mTablesName;
    private long	mRecordsID;

    /**
     * Type codes stored in Actions_Type. The value 0, set by the no-argument constructor, matches
     * none of them.
     */
    public static int ACTION_INSERT    = 1;
    public static int ACTION_UPDATE    = 2;
    public static int ACTION_DELETE    = 3;
    public static int ACTION_SHARE     = 4;

    public Action()
    {
        setTableName("Actions");
        mDateTime       = Calendar.getInstance();
        mType	    	= 0;
        mTablesName	    = "";
        mRecordsID		= 0;
    }

    /**
     * Builds a share action that points at the given object's table and id and is stamped with the
     * current time.
     */
    public Action(BZObject object)
    {
        setTableName("Actions");
        mDateTime       = Calendar.getInstance();
        mType	    	= ACTION_SHARE;
        mTablesName	    = object.getTableName();
        mRecordsID		= object.getID();
    }

    protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap) {
        fieldsMap.put("mDateTime", "Actions_Time");
        fieldsMap.put("mType", "Actions_Type");
        fieldsMap.put("mTablesName", "Actions_TablesName");
        fieldsMap.put("mRecordsID", "Actions_RecordsID");
    }

    /**
     * Only the edit context exposes a field, the date and time; every other context gets an empty
     * map.
     */
    protected void initFields(Context context, String uiContext, LinkedHashMap<String, String> fieldsArray) {

        fieldsArray.clear();

        if (uiContext.equals("edit"))
        {
            fieldsArray.put("mDateTime", context.getString(R.string.datetime));
        }
    }

    protected void getContentValues(ContentValues cv) {
        // Locale.US keeps the digits ASCII whatever the device locale. The time is put after the
        // superclass values, so it replaces any value those wrote under the same key.
        SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        super.getContentValues(cv);
        cv.put(mTableName + "_Time", apiDateFormat.format(mDateTime.getTime()));
    }

    protected void getContentValues(ContentValues cv, ArrayList<String> modifiedFieldsNames) {
        SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        super.getContentValues(cv, modifiedFieldsNames);
        // Writes the time only when it was modified or all fields are flagged as modified, so a
        // partial update leaves the stored time untouched.
        if (modifiedFieldsNames.indexOf("mDateTime") != -1 || isAllFieldsModified())
            cv.put(mTableName + "_Time", apiDateFormat.format(mDateTime.getTime()));
    }

    protected String getSelectQuery(long id)
    {
        String query = null;

        // Returns null when no table name is set; otherwise the id is written straight into the
        // query text.
        if (!mTableName.isEmpty())
            query = "SELECT A.Actions_ID, " +
                    "          A.Actions_Time, " +
                    "        A.Actions_Type, " +
                    " 		A.Actions_TablesName, " +
                    " 		A.Actions_RecordsID, " +
                    " 		A.Nodes_ID " +
                    "  FROM Actions A" +
                    " WHERE A.Actions_ID = " + String.valueOf(id);

        return query;
    }


    public String getDateTime(Context context)
    {
        if (mDateTime != null)
            return DateUtils.formatDateTime(context, mDateTime.getTimeInMillis(), 163863);
        else
            return "";
    }

    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new ActionIndexes();
    }

    public void setCacheForColumnsIndexes(Cursor cur, BZCursorColumnsIndexes indexes)
    {
        super.setCacheForColumnsIndexes(cur, indexes);

        // Column positions are looked up only while the indexes are uninitialized; later rows
        // reuse the cached positions.
        if (! indexes.getInitialized())
        {
            ((ActionIndexes)indexes).Time		    = cur.getColumnIndex(	"Actions_Time");
            ((ActionIndexes)indexes).Type		    = cur.getColumnIndex(	"Actions_Type");
        }
    }

    public void setAsNamedObjectFromResultSet(Cursor cur, DatabaseHelper dbHelper)
    {
        super.setAsNamedObjectFromResultSet(cur, dbHelper);

        mType = cur.getInt(((ActionIndexes)getCursorColumnsIndexes()).Type);
    }

    public void setObjectFromResultSet(Cursor cur, DatabaseHelper dbHelper, Boolean isNested)
    {
        super.setObjectFromResultSet(cur, dbHelper, isNested);

        String timeStr = cur.getString(((ActionIndexes)getCursorColumnsIndexes()).Time);
        Date actionDate = new Date();
        // If the stored text does not parse, the stack trace is printed and the action gets the
        // current time from new Date().
        try {
            actionDate = dbHelper.getDatabaseDateTimeFormat().parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mDateTime.setTime(actionDate);
    }

    int getType()
    {
        return mType;
    }

    String getTable()
    {
        return mTablesName;
    }

    long getRecord()
    {
        return mRecordsID;
    }

    public String getTypeName()
    {
        // Maps the type code to a marker: 1 gives "+", 2 gives "*", 3 gives "X", 4 gives ">", and
        // any other value gives an empty string.
        return mType == ACTION_INSERT ? "+" :
                mType == ACTION_UPDATE ? "*" :
                        mType == ACTION_DELETE ? "X" :
                                mType == ACTION_SHARE ? ">" : "";
    }

    public String getMasterUUID(DatabaseHelper dbHelper)
    {
        String masterObjectUUID = "";
        String sql = null;
        // Only Transactions actions have a master. The transaction is found by this action's UUID,
        // and its PermanentTransactions UUID is returned. Other tables, no matching row or a null
        // cursor all give an empty string.
        if (mTablesName.equals("Transactions"))
            sql = " SELECT PT.PermanentTransactions_UUID " +
                    "   FROM Transactions T " +
                    " 	  JOIN PermanentTransactions PT ON (PT.PermanentTransactions_ID = T.PermanentTransactions_ID)" +
                    " WHERE T.Transactions_UUID = ?";

        if (sql != null)
        {
            Cursor dbCur = getCursor(dbHelper, sql, new String[] { getUUID() });
            // The cursor and the database are closed only when a cursor was obtained.
            if (dbCur != null) {
                if (dbCur.moveToFirst()) {
                    masterObjectUUID = dbCur.getString(0);
                }
                dbCur.close();
                closeDatabase(dbHelper);
            }
        }

        return masterObjectUUID;
    }

    protected String getFlexSummary(Context context, FlexibleAdapter adapter)
    {
        return String.valueOf(getTypeName());
    }

    public String getLongName(Context context)
    {
        // Shows only the time of day, followed by the name, which the list query fills from the
        // node name.
        return DateUtils.formatDateTime(context, mDateTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME).concat(", ").concat(getName());
    }

    public static void write(ContentResolver resolver, int type, String tablesName, long	recordsID)
    {
    }

    public int getTypeTitleId() { return R.string.bz_action; }
}
