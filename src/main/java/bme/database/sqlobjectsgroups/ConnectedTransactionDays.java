/*
 * Expandable day-group collection using the same ConnectedTransactionDays name as
 * ConnectedTransactionDay.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableDayGroups;

public class ConnectedTransactionDays extends BZExpandableDayGroups {

    public ConnectedTransactionDays() {
        super("ConnectedTransactionDays");
    }

}
