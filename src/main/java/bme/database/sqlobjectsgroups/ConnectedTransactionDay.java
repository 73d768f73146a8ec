/*
 * Expandable day group for ConnectedTransactionDays whose children are loaded as a
 * ConnectedTransactions collection.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableDayGroup;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.ConnectedTransactions;

public class ConnectedTransactionDay  extends BZExpandableDayGroup {

    // Constructors
    public ConnectedTransactionDay() {
        super("ConnectedTransactionDays");
    }

    @Override
    protected BZNamedObjects instaniateChildren() {
        return new ConnectedTransactions();
    }
}
