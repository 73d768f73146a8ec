/*
 * Abstract expandable group bound to a table name, adding no behaviour.
 */
package bme.database.sqlbase;

public abstract class BZExpandableReferenceGroup extends BZExpandableGroup {

    public BZExpandableReferenceGroup(String tableName) {
        super(tableName);
    }
}
