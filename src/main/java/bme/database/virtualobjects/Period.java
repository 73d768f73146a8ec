/*
 * Represents one selectable reporting period as a named object with no backing table. Its rows
 * come from the in-memory id-to-name map kept by Periods, and getCursor filters that map down to
 * the selected id. The static getPeriodStart and getPeriodEnd turn the same ids into calendar
 * bounds through BZCalendar, so a caller picks an id and then asks for both ends to get the range.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.utils.datetime.BZCalendar;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Period extends BZNamedObject {

    /**
     * The table name matches the "Periods_" prefix of the columns that getCursor builds.
     */
    public Period() {
        super();
        setTableName("Periods");
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> dbFields) {
        super.initDBFieldsMap(dbFields);
    }

    /**
     * Only "edit" mode gets a field, the name, labelled with the localized name string.
     * "editObjects" and any other mode leave the map empty because it is cleared first.
     */
    @Override
    protected void initFields(Context context, String mode, LinkedHashMap<String, String> mFields) {
        mFields.clear();

        if (mode.equals("edit")) {
            mFields.put("mName", context.getString(R.string.name));
        }

        else if (mode.equals("editObjects")) {

        }
    }

    /**
     * Left empty because getCursor builds its rows in memory from Periods, so there is nothing to
     * close.
     */
    @Override
    protected void closeDatabase(DatabaseHelper databaseHelper) {

    }

    /**
     * selection carries the selected period id as text, such as "3". Null and "-1" return a null
     * cursor. Any other value gives zero or one row: the Periods entry whose key prints the same.
     * So "3" matches key 3L, but "03" matches nothing.
     */
    @Override
    protected Cursor getCursor(DatabaseHelper databaseHelper, String selection, String[] selectionArgs) {
        MatrixCursor cursor = null;

        if (selection == null) {
            ;
        }
        else if (selection.equals("-1")) {
            ;
        }
        else {
            String[] columns = new String[] {
                    "Periods_ID"
                    , "Periods_Name"
            };

            cursor = new MatrixCursor(columns);

            // getPeriods fills the shared map on first use with this helper's context, so the
            // names come from whichever context first reached it.
            for(Map.Entry<Long, String> item: Periods.getPeriods(databaseHelper.getContext()).entrySet()) {
                if (selection.equals(String.valueOf(item.getKey())))
                    cursor.addRow(new Object[] { item.getKey(), item.getValue() });
            }
        }

        return cursor;
    }

    /**
     * Returns the id as plain decimal text, the same form getCursor compares against each map key,
     * so 13 becomes "13".
     */
    @Override
    protected String getSelectQuery(long id) {
        return String.valueOf(id);
    }

    /**
     * Passes the text through untouched, so it must already match a key exactly.
     */
    @Override
    protected String getSelectQuery(String IDs) {
        return IDs;
    }



    @Override
    public int getTypeTitleId() {
        return R.string.bz_dayofweek;
    }

    // period ids: 1..6 current day..year, 11..16 previous day..year
    public static Calendar getPeriodStart(int period) {
        Calendar start;

        switch (period) {
            case 1:
                start = BZCalendar.getStartOfCurrentDay();
                break;

            case 2:
                start = BZCalendar.getStartOfCurrentWeek();
                break;

            case 3:
                start = BZCalendar.getStartOfCurrentMonth();
                break;

            case 4:
                start = BZCalendar.getStartOfCurrentQuarter();
                break;

            case 5:
                start = BZCalendar.getStartOfCurrentHalfYear();
                break;

            case 6:
                start = BZCalendar.getStartOfCurrentYear();
                break;

            case 11:
                start = BZCalendar.getStartOfPreviousDay();
                break;

            case 12:
                start = BZCalendar.getStartOfPreviousWeek();
                break;

            case 13:
                start = BZCalendar.getStartOfPreviousMonth();
                break;

            case 14:
                start = BZCalendar.getStartOfPreviousQuarter();
                break;

            case 15:
                start = BZCalendar.getStartOfPreviousHalfYear();
                break;

            case 16:
                start = BZCalendar.getStartOfPreviousYear();
                break;

            // Any id outside the twelve listed, such as 0 or 7, falls here and gives the start of
            // the current day, the same as id 1.
            default:
                start = BZCalendar.getStartOfCurrentDay();
                break;
        }

        return start;
    }

    /**
     * Mirrors getPeriodStart case by case, so getPeriodStart(p) and getPeriodEnd(p) bound one
     * range; for example, 13 gives the start and end of the previous month.
     */
    public static Calendar getPeriodEnd(int period) {
        Calendar start;

        switch (period) {
            case 1:
                start = BZCalendar.getEndOfCurrentDay();
                break;

            case 2:
                start = BZCalendar.getEndOfCurrentWeek();
                break;

            case 3:
                start = BZCalendar.getEndOfCurrentMonth();
                break;

            case 4:
                start = BZCalendar.getEndOfCurrentQuarter();
                break;

            case 5:
                start = BZCalendar.getEndOfCurrentHalfYear();
                break;

            case 6:
                start = BZCalendar.getEndOfCurrentYear();
                break;

            case 11:
                start = BZCalendar.getEndOfPreviousDay();
                break;

            case 12:
                start = BZCalendar.getEndOfPreviousWeek();
                break;

            case 13:
                start = BZCalendar.getEndOfPreviousMonth();
                break;

            case 14:
                start = BZCalendar.getEndOfPreviousQuarter();
                break;

            case 15:
                start = BZCalendar.getEndOfPreviousHalfYear();
                break;

            case 16:
                start = BZCalendar.getEndOfPreviousYear();
                break;

            // Unknown ids end at the close of the current day, matching the default in
            // getPeriodStart, so the pair still forms today's range.
            default:
                start = BZCalendar.getEndOfCurrentDay();
                break;
        }

        return start;
    }
}
