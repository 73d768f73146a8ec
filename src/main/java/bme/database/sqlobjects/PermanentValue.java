/*
 * Holds one occurrence date for the PermanentValues table and writes it as a yyyyMMdd date plus a
 * yyyyMMddHHmmss time taken from its Calendar.
 */
package bme.database.sqlobjects;

import android.content.ContentValues;

import bme.database.sqlbase.BZObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PermanentValue extends BZObject {
    private int mUID;
    /**
     * The Calendar reference is kept, not copied, so a caller that keeps advancing the same
     * Calendar changes this object's date as well.
     */
    private Calendar mDateTime;

    public PermanentValue() {
        super();
        setTableName("PermanentValues");
    }

    public PermanentValue(
        int uid,
        Calendar dateTime
    ) {
        super();
        mUID = uid;
        mDateTime = dateTime;
        setTableName("PermanentValues");
    }

    @Override
    protected void getContentValues(ContentValues values)
    {
        // Both formats use the default time zone. getContentValues needs mDateTime to be set,
        // which only the two-argument constructor does.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdt = new SimpleDateFormat("yyyyMMddHHmmss");
        super.getContentValues(values);
        values.put(mTableName+"_Date", sdf.format(mDateTime.getTime()));
        values.put(mTableName+"_Time", sdt.format(mDateTime.getTime()));
    }


    public int getUID() {
        return mUID;
    }

    public Calendar getDateTime() {
        return mDateTime;
    }
}
