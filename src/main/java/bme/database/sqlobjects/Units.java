/*
 * Collection of units backed by the Units table. It builds the create-table SQL and the list
 * query, which joins each unit to its budget type and exposes that type as a section (Sections_ID,
 * Sections_Name). Budget types are declared as the master list, and units are filtered by the
 * selected budget type. Field names resolve to the U alias the queries use.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNotableObjects;
import bme.database.sqlbase.BZObject;

public class Units extends BZNotableObjects {

    public Units() {
	setTableName("Units");
    }

    @Override
    public String getCreateTableQuery() {

	// Name and code column names come from getNameFieldName and getCodeFieldName. Parent_ID
	// references this same table, which forms the unit tree.
	return  "CREATE TABLE `" + mTableName + "`(" + mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
	    + getNameFieldName() + " VARCHAR(50) NOT NULL, "
	    + getCodeFieldName() + " VARCHAR(400) "
	    +", BudgetTypes_ID INTEGER REFERENCES BudgetTypes "
	    +", Parent_ID INTEGER REFERENCES " + mTableName + ")";
    }

    @Override
    public int getTitleId() {
 	return R.string.bz_units;
    }

    @Override
    protected String getSelectQuery(DatabaseHelper database, BZEditable filterHost, String rootQuery,
                                    String where) {

	// The inner JOIN leaves out any unit whose budget type row is missing. WHERE 1 = 1 lets the
	// optional where text be appended the same way as AND (...), and the parentheses keep an OR
	// inside it from widening the query. Rows are ordered by budget type name, then budget type
	// ID, then parents first, then ascending Units_Archived, then name.
	String query = ((where != null && !where.isEmpty()) ?
			"SELECT U.Units_ID,\tU.Units_UUID,    U.Parent_ID,    U." +
			"Units_IsParent,  \tU.Units_Name, \tU.Units_Code, \tU." +
			"Units_Archived, \tU.Units_IsHidden, \tU.Units_Note, \tU.BudgetTypes_ID,    " +
			"BT.BudgetTypes_ID As Sections_ID,   BT.BudgetTypes_Name As Sections_Name " +
			"FROM Units U" +
			"\t\tJOIN BudgetTypes BT ON (BT.BudgetTypes_ID = U.BudgetTypes_ID)  " +
			"WHERE 1 = 1 "
			+ " AND (" + where + ")"
			:
			"SELECT U.Units_ID,\tU.Units_UUID,    U.Parent_ID,    U." +
			"Units_IsParent,  \tU.Units_Name, \tU.Units_Code, \tU." +
			"Units_Archived, \tU.Units_IsHidden, \tU.Units_Note, \tU.BudgetTypes_ID,    " +
			"BT.BudgetTypes_ID As Sections_ID,   BT.BudgetTypes_Name As Sections_Name " +
			"FROM Units U" +
			"\t\tJOIN BudgetTypes BT ON (BT.BudgetTypes_ID = U.BudgetTypes_ID)  " +
			"WHERE 1 = 1 ")
	    + " ORDER BY BT.BudgetTypes_Name, BT.BudgetTypes_ID, U.Units_IsParent DESC, U."
					 + "Units_Archived, " + getNameFieldName();
	return query;
    }

    @Override
    public BZFilters getMasterFilters(BZObject objectToSelect, BZFilters filters) {
        // Adds an equality filter on BudgetTypes_ID against the selected master object on top of
        // the superclass filters.
        BZFilters result = super.getMasterFilters(objectToSelect, filters);

        result.addFilter("mBudgetType", "", "BudgetTypes_ID", "", true, BZConditions.EQUAL, objectToSelect);

        return result;
    }

    @Override
    public String getMastersClassName() {
        // BudgetTypes is the master list, which matches the BudgetTypes_ID filter above.
        return BudgetTypes.class.getName();
    }

    @Override
    protected String getTableAliasForField(String fieldName) {
        return "U";
    }
    
}
