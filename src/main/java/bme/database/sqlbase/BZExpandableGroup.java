package bme.database.sqlbase;

/**
 * A group made from a flat child query: each child row projects the group's key and name as
 * <Table>_ID and <Table>_Name (e.g. "B.Budgets_ID As AccountGroups_ID"), where Table is the name
 * given to the constructor. Subclasses say which children they hold.
 */
public abstract class BZExpandableGroup extends BZExpandableItem<BZNamedObjects> {

    public BZExpandableGroup(String tableName) {
        super();
        setTableName(tableName);
    }

    /**
     * The children of this group: the child query's rows whose key column holds this group's ID.
     * The key is compared as a number, because day keys are SUBSTR texts such as '20240105'.
     */
    @Override
    protected String getChildrenCondition(BZExpandableItems parentList, String sql) {
        String condition = "CAST(" + getIdFieldName() + " AS INTEGER) = " + getID();
        if (sql != null && !sql.isEmpty()) {
            condition = "(" + sql + ") AND " + condition;
        }
        return condition;
    }
}
