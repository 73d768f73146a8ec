/*
 * Expandable reference group for BudgetGroups whose children are loaded as a Budgets collection.
 */
package bme.database.sqlobjectsgroups;

import bme.database.sqlbase.BZExpandableReferenceGroup;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.Budgets;

public class BudgetGroup extends BZExpandableReferenceGroup {

    // Constructors
    public BudgetGroup() {
        super("BudgetGroups");
    }


    @Override
    protected BZNamedObjects instaniateChildren() {
        return new Budgets();
    }

}
