/*
 * Expandable day-group collection using the same AppNotificationDays name as AppNotificationDay.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableDayGroups;

public class AppNotificationDays extends BZExpandableDayGroups{

    public AppNotificationDays() {
        super("AppNotificationDays");
    }

}
