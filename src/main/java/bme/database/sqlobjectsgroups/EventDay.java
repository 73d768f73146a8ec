/*
 * Expandable day group for EventDays whose children are loaded as an Events collection.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableDayGroup;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.Events;

public class EventDay extends BZExpandableDayGroup {

    // Constructors
    public EventDay() {
        super("EventDays");
    }

    @Override
    protected BZNamedObjects instaniateChildren() {
        return new Events();
    }

}
