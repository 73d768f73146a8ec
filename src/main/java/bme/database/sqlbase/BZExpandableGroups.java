package bme.database.sqlbase;

import bme.database.adapters.DatabaseHelper;

/**
 * Groups built from one flat query of the children: every row is a child, and rows with the same
 * group key (<Table>_ID) go under one group, in the order the query returns them.
 */
public class BZExpandableGroups extends BZExpandableItems {

    public BZExpandableGroups(String tableName) {
        // the no-argument chain, which also creates the sections list
        super();
        setTableName(tableName);
        // one group per key; the children are read from the same rows, as named objects (their
        // setAsNamedObjectFromResultSet reads what their rows show)
        setUseDistinctIds(true);
        setTreeBuilder(TreeBuilder.OnSelectAtOnce);
    }

    /**
     * The children's own query; it already projects the group columns.
     */
    @Override
    protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable filterObject,
                                    String queryName, String conditionSQLWhere) {
        return getDummyChildsObject().getSelectQuery(databaseHelper, filterObject, queryName, conditionSQLWhere);
    }

    /**
     * The list shows the children's records, so it is titled (and its page identified) as theirs.
     */
    @Override
    public int getTitleId() {
        return getDummyChildsObject().getTitleId();
    }

    /**
     * Groups keep their own table, so their key stays <Table>_ID.
     */
    @Override
    protected void afterNewObjectWhenReadingFromResultSet(BZObject object) {
    }
}
