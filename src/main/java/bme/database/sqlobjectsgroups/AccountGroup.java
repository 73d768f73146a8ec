/*
 * Expandable reference group for AccountGroups whose children are loaded as an Accounts
 * collection.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableReferenceGroup;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.Accounts;

public class AccountGroup extends BZExpandableReferenceGroup{

    // Constructors
    public AccountGroup() {
	super("AccountGroups");
    }
	
    @Override
    protected BZNamedObjects instaniateChildren() {
	return new Accounts();
    }
	
}
