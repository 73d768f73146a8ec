/*
 * Represents a single text file as a named object with a modification time and an address string.
 * initDBFieldsMap maps both extra fields to the TextFiles_Date and TextFiles_Address columns. When
 * a row is read outside the nested path, their values come through column indexes cached in a
 * ShortMessageIndexes object. getLongName combines the formatted date with the address.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ShortMessageIndexes;
import bme.database.sqlbase.BZNamedObject;

import java.util.LinkedHashMap;

public class TextFile extends BZNamedObject
{
    /**
     * Milliseconds since the epoch, the unit DateUtils.formatDateTime expects in getDate(Context).
     */
    private long mDate;
    private String mAddress;

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap)
    {
        super.initDBFieldsMap(fieldsMap);
        fieldsMap.put("mDate", "TextFiles_Date");
        fieldsMap.put("mAddress", "TextFiles_Address");
    }

    public TextFile()
    {
        super();
        setTableName("TextFiles");
    }

    @Override
    protected String getSelectQuery(long _id) {
        return String.valueOf(_id);
    }

    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String parameter, String [] parameters)
    {
        return null;
    }

    @Override
    protected String getSelectQuery(String IDs)
    {
        return IDs;
    }

    public long getDate()
    {
        return mDate;
    }

    public String getAddress()
    {
        return mAddress;
    }

    public String getDate(Context context)
    {
        // Produces a numeric date with the year, an abbreviated weekday and the time, in the
        // formatting of the device locale.
        return DateUtils.formatDateTime(context, mDate, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance()
    {
        // TextFile and TextFiles both use ShortMessageIndexes, whose Time and Address slots hold
        // the date and address column indexes.
        return new ShortMessageIndexes();
    }

    @Override
    public void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes currentIndexes)
    {
        super.setCacheForColumnsIndexes(cursor, currentIndexes);
        // The column lookups run only while the cache is not yet initialized; getColumnIndex
        // returns -1 for a column the cursor lacks.
        if (!currentIndexes.getInitialized())
        {
            ShortMessageIndexes shortMessageIndexes = (ShortMessageIndexes)currentIndexes;
            shortMessageIndexes.Time = cursor.getColumnIndex("TextFiles_Date");
            shortMessageIndexes.Address = cursor.getColumnIndex("TextFiles_Address");
        }
    }

    @Override
    public void setObjectFromResultSet(Cursor cursor, DatabaseHelper dbHelper, Boolean isNested)
    {
        // With isNested the base class does all reading. Otherwise the named fields, date
        // and address are read through the cached indexes, which must already be set.
        if (isNested)
        {
            super.setObjectFromResultSet(cursor, dbHelper, isNested);
        }
        else
        {
            setAsNamedObjectFromResultSet(cursor, dbHelper);
            ShortMessageIndexes shortMessageIndexes = (ShortMessageIndexes)getCursorColumnsIndexes();
            mDate = cursor.getLong(shortMessageIndexes.Time);
            mAddress = cursor.getString(shortMessageIndexes.Address);
        }
    }

    @Override
    public String getLongName(Context context)
    {
        String result = getDate(context);
        // The address must be non-null here, because concat with a null argument throws
        // NullPointerException.
        result = result.concat(", ").concat(getAddress());
        return result;
    }
}
