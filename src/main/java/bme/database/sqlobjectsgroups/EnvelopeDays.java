/*
 * Expandable day-group collection constructed for EnvelopeDays.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableDayGroups;

public class EnvelopeDays extends BZExpandableDayGroups {

    public EnvelopeDays() {
        super("EnvelopeDays");
    }

}
