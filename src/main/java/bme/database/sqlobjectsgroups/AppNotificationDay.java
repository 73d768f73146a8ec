/*
 * Expandable day group for AppNotificationDays whose children are an AppNotifications collection.
 * Its display name is its ID formatted as a date.
 */
package bme.database.sqlobjectsgroups;

import android.content.Context;
import android.text.format.DateUtils;

import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.sqlbase.BZExpandableDayGroup;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.AppNotifications;

public class AppNotificationDay extends BZExpandableDayGroup {
    // Constructors
    public AppNotificationDay() {
        super("AppNotificationDays");
    }

    @Override
    protected BZNamedObjects instaniateChildren() {
        return new AppNotifications();
    }

    @Override
    public String getLongName(Context context, DatabaseHelper database, BZExpandableItems list,
                              int groupPosition, BZPeriodFormatter periodFormatter) {
        // The group ID is used directly as epoch milliseconds. The label shows the abbreviated
        // weekday, the date and the year in the device locale. The list, position and period
        // formatter arguments are not used.
        return DateUtils.formatDateTime(context, getID(),
            DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

}
