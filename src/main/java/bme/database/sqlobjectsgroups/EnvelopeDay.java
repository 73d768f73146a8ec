/*
 * Expandable day group for EnvelopeDays whose children are loaded as an Envelopes collection.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableDayGroup;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlexchange.Envelopes;

public class EnvelopeDay extends BZExpandableDayGroup {

    // Constructors
    public EnvelopeDay() {
        super("EnvelopeDays");
    }

    @Override
    protected BZNamedObjects instaniateChildren() {
        return new Envelopes();
    }
}
