package bme.database.sqlbase;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * A day of children whose query projects the day as a yyyyMMdd key, e.g.
 * SUBSTR(A.Actions_Time, 1, 8) AS ActionDays_ID.
 */
public abstract class BZExpandableDayGroup extends BZExpandableGroup {

    public static final int DAY_FORMAT = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY;

    public BZExpandableDayGroup(String tableName) {
        super(tableName);
    }

    /**
     * The day as the device shows dates, e.g. 20240105 gives "Fri, Jan 5, 2024" in English. A key
     * that is not a yyyyMMdd date shows the group's name.
     */
    @Override
    public String getLongName(Context context) {
        Calendar day = getDay();
        if (day == null) return super.getLongName(context);
        return DateUtils.formatDateTime(context, day.getTimeInMillis(), DAY_FORMAT);
    }

    /**
     * Local midnight of the key's day, or null when the key is not a valid yyyyMMdd date.
     */
    public Calendar getDay() {
        long key = getID();
        int year = (int) (key / 10000);
        int month = (int) (key / 100 % 100);
        int dayOfMonth = (int) (key % 100);
        if (year < 1000 || year > 9999 || month < 1 || month > 12 || dayOfMonth < 1) return null;
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(year, month - 1, 1);
        if (dayOfMonth > day.getActualMaximum(Calendar.DAY_OF_MONTH)) return null;
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return day;
    }
}
