/*
 * Expandable reference-group collection constructed for AccountGroups.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableReferenceGroups;

public class AccountGroups extends BZExpandableReferenceGroups {

    public AccountGroups() {
	super("AccountGroups");
    }
}
