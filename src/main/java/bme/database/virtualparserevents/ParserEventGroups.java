/*
 * Expandable collection of ParserEventGroup entries, keyed by the same group name.
 */
package bme.database.virtualparserevents;

import bme.database.sqlbase.BZExpandableGroups;

public class ParserEventGroups extends BZExpandableGroups {
    public ParserEventGroups() {
        super("ParserEventGroup");
    }
}
