/*
 * Expandable day-group collection using the same ActionDays name as ActionDay.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableDayGroups;

public class ActionDays extends BZExpandableDayGroups {

    public ActionDays() {
	super ("ActionDays");
    }

}
