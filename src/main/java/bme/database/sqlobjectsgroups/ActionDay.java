/*
 * Expandable day group for ActionDays whose children are loaded as an Actions collection.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableDayGroup;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlexchange.Actions;

public class ActionDay extends BZExpandableDayGroup {

    // Constructors
    public ActionDay() {
	super("ActionDays");
    }

    @Override
    protected BZNamedObjects instaniateChildren() {
	return new Actions();
    }
}
