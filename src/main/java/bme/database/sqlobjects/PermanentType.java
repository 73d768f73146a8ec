/*
 * Models one repeat pattern: a period in days and in months plus an optional set of week days,
 * stored in PermanentTypes and serialized as Simple XML elements. When week days are chosen,
 * editing keeps the day count a whole number of weeks and disables the month field.
 */
package bme.database.sqlobjects;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.sqlbase.BZNamedObject;
import bme.database.virtualobjects.WeekDay;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;

public class PermanentType extends BZNamedObject {

    /**
     * The week-day selection is written to PermanentTypes_Weekdays as its ID list by
     * getContentValues. It is never null after construction because both constructors create it.
     * All three elements are optional, so XML that lacks any of them still loads.
     */
    @Element( required = false )
    private WeekDay mWeekDay;
    @Element( required = false )
    private int mDays;
    @Element( required = false )
    private int mMonths;

    public PermanentType() {
        super();
        setTableName("PermanentTypes");
        mWeekDay = new WeekDay();
    }

    public PermanentType(
        String title,
        int days,
        int months
    ) {
        super(title);
        mDays = days;
        mMonths = months;
        mWeekDay = new WeekDay();
        setTableName("PermanentTypes");
    }

    /**
     * Maps each field to its column; the week-day column is also written explicitly in both
     * getContentValues overloads.
     */
    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap) {
        super.initDBFieldsMap(fieldsMap);
        fieldsMap.put("mDays", "PermanentTypes_Days");
        fieldsMap.put("mMonths", "PermanentTypes_Months");
        fieldsMap.put("mWeekDay", "PermanentTypes_WeekDays");
    }

    @Override
    protected void initFields(
        Context context,
        String fieldsSetName,
        LinkedHashMap<String, String> fields
    ) {
        // The map is cleared first, so only the "edit" set yields fields and any other set name
        // leaves it empty. A LinkedHashMap keeps insertion order: name, week days, days, months.
        fields.clear();
        if (fieldsSetName.equals("edit")) {
            fields.put("mName", context.getString(R.string.name));
            fields.put("mWeekDay", context.getString(R.string.permanent_type_every_weekdays));
            fields.put("mDays", context.getString(R.string.permanent_type_every_days));
            fields.put("mMonths", context.getString(R.string.permanent_type_every_months));
        }
    }

    /**
     * Loads a single type by its numeric ID, which is concatenated straight into the WHERE clause.
     */
    @Override
    protected String getSelectQuery(long objectId) {

        return
            mTableName != "" ?
                    "SELECT PT.PermanentTypes_ID, " +
                        " PT.PermanentTypes_UUID, " +
                        " PT.PermanentTypes_Name,  " +
                        "  PT.PermanentTypes_Days,  " +
                        "  PT.PermanentTypes_Weekdays,  " +
                        "  PT.PermanentTypes_Months" +
                    " FROM PermanentTypes PT" +
                    " WHERE PT.PermanentTypes_ID = " + objectId
                    : null;
    }

    @Override
    protected void getContentValues(ContentValues values) {
        super.getContentValues(values);
        // Both overloads add the week-day IDs after the parent's values, so this column is written
        // even when fieldToChangeList does not name it.
        values.put("PermanentTypes_Weekdays", mWeekDay.getIDs());
    }

    @Override
    protected void getContentValues(ContentValues values, ArrayList<String> fieldToChangeList) {
        super.getContentValues(values, fieldToChangeList);
        values.put("PermanentTypes_Weekdays", mWeekDay.getIDs());
    }

    /**
     * Only mWeekDay counts as a multi-object field; saveMultiObject does nothing, and its IDs
     * reach the table through getContentValues instead.
     */
    @Override
    public boolean isMultiObjectField(String fieldName) {
        return fieldName.equals("mWeekDay");
    }

    @Override
    protected void saveMultiObject(ContentResolver contentResolver, String fieldName) {
    }

    public int getDays() {
        return mDays;
    }

    public int getMonths() {
        return mMonths;
    }

    /**
     * A day is 86,400,000 ms, and the long literal keeps the product in long arithmetic. For
     * example, 30 days gives 2,592,000,000, which is above the int maximum of 2,147,483,647.
     */
    public long getDaysTimeInMillis() {return mDays*86400000L;}

    public WeekDay getWeekDay() {
        return mWeekDay;
    }

    @Override
    public void afterFieldChanged(
        BZEditableAdapter adapter,
        String fieldName
    ) {
        // Once any week day is chosen, days are rounded up to whole weeks: 10 becomes ceil(1.43)
        // times 7, which is 14, while 7 stays 7 and 0 stays 0. The rounded value is recorded as
        // user-modified, and months stay disabled until the week-day selection is cleared.
        if(fieldName.equals("mWeekDay")) {
            if(mWeekDay.getIDsAsArrayList().size()>0) {
                mDays = (int)(Math.ceil(mDays/7.0))* 7;
                adapter.updateFieldsView("mDays", mDays);
                adapter.addUserModifiedFieldName("mDays");
                adapter.setFieldViewEnabled("mMonths", false);
            } else
                adapter.setFieldViewEnabled("mMonths", true);
        }
        else if(fieldName.equals("mDays")) {
            // Editing days while week days are set rounds the value the same way, but leaves the
            // month field and the user-modified mark alone.
            if(mWeekDay.getIDsAsArrayList().size()>0) {
                mDays = (int) (Math.ceil(mDays / 7.0)) * 7;
                adapter.updateFieldsView("mDays", mDays);
            }
        }
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_permanent_type;
    }
}
