package bme.database.contentobjects;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import bme.database.adapters.DatabaseHelper;
import bme.database.contentbase.BZContentObject;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ShortMessageIndexes;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZObjects;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.Calendar;
import java.util.LinkedHashMap;

public class ShortMessage extends BZContentObject {

    private String mAddress;
    private long mDate;

    public ShortMessage() {
        setTableName("content://sms/inbox");
        setIdFieldName("_id");
        setNameFieldName("body");

    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> dbFieldsMap) {
        super.initDBFieldsMap(dbFieldsMap);
        // Keys are member names and values are provider column names; the values become the
        // projection.
        dbFieldsMap.put("mAddress", "address");
        dbFieldsMap.put("mDate", "date");
    }

    public String getAddress() {
        return mAddress;
    }

    public long getDate() {
        return mDate;
    }

    public String getDate(Context context) {
        return DateUtils.formatDateTime(context, mDate, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE);
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new ShortMessageIndexes();
    }

    @Override
    public void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes columnsIndexes) {
        super.setCacheForColumnsIndexes(cursor, columnsIndexes);

        // Runs only while the index object is not yet initialized, so the column lookups happen
        // once rather than for every row.
        if (!columnsIndexes.getInitialized()) {
            ShortMessageIndexes smColumnsIndexes = (ShortMessageIndexes)columnsIndexes;
            smColumnsIndexes.Time = cursor.getColumnIndex("date");
            smColumnsIndexes.Address = cursor.getColumnIndex("address");
            // Section id and section name both point at the date column, so a message's section
            // starts from its timestamp before being truncated to the day.
            smColumnsIndexes.SectionId = cursor.getColumnIndex("date");
            smColumnsIndexes.SectionName = cursor.getColumnIndex("date");
        }

    }

    @Override
    public void setObjectFromResultSet(Cursor cursor, DatabaseHelper db, Boolean isNested) {

        // Nested reads use the generic path; a top-level row reads the id and name, then the
        // timestamp and address through the cached indexes.
        if(isNested){
            super.setObjectFromResultSet(cursor, db, isNested);
        }else {
            setAsNamedObjectFromResultSet(cursor, db);
            ShortMessageIndexes rsi = (ShortMessageIndexes)getCursorColumnsIndexes();
            mDate = cursor.getLong(rsi.Time);
            setAddress(cursor.getString(rsi.Address));
        }

    }

    public void setDate(long date) {
        mDate = date;
    }

    public void setAddress(String Address) {
        // A null address becomes an empty string so the display helpers can concatenate and
        // measure it.
        if (Address == null) {
            mAddress = "";
        } else {
            mAddress = Address;
        }
    }

    @Override
    public String getLongName(Context context) {
        return getDate(context).concat(", ").concat(getAddress());
    }

    @Override
    public String getFirstLetterOfName(Context context, String ColorsEntities) {
        String s = getAddress();
        // Strings shorter than two characters, including an empty address, are returned whole;
        // longer ones give their first character, e.g. "Bank" gives "B".
        if (s.length() < 2)
            return s;
        return s.substring(0, 1);
    }

    @Override
    protected String getFlexSummary(Context context, FlexibleAdapter adapter) {
        return getName();
    }

    @Override
    protected void setSectionFromResultSet(Cursor cursor) {
        super.setSectionFromResultSet(cursor);
        // Sections group messages by day
        Calendar day = Calendar.getInstance();
        // At this point the section id holds the raw millisecond timestamp. Zeroing hour through
        // millisecond in the default time zone maps, for example, 14:35:10.250 of a day to
        // 00:00:00.000 of that day, so all of that day's messages share one id.
        day.setTimeInMillis(getSectionId());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        setSectionId(day.getTimeInMillis());
    }

    @Override
    public String getSectionName(Context context) {
        return DateUtils.formatDateTime(context, getSectionId(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    @Override
    public boolean setupAdditionalFilter(Context context, BZFilter filter, BZFilters mFilters, BZObjects dependentObjects) {
        // Only the two date-time filter keys return true; every other key returns false.
        if(filter.getKey().equals("mDateTime")){
            return true;
        }else {
            return filter.getKey().equals("mDateTime_01");
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
