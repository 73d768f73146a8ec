/*
 * Describes the budget items table for the list framework: its table definition, the SELECT used
 * for dropdowns and for full lists, and how the list is narrowed under a budget-type master.
 * Parent_ID points back into the same table, so items nest under one another, and each item joins
 * to its budget type, which is reported as the section. Callers pass an optional WHERE fragment
 * and, through a BZFilters object, an optional custom sort that is spliced into a fixed ordering.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZTreeObjects;

public class BudgetItems extends BZTreeObjects {

	// Конструктор
	public BudgetItems() {
		setTableName( "BudgetItems" );
	}

	@Override
	public int getTitleId() {
		return R.string.bz_budget_items;
	}
	
	@Override
	public String getCreateTableQuery() {
		// Parent_ID references this same table, which is how one item nests under another.
		return "CREATE TABLE `" + mTableName + "`("
				+ mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ getNameFieldName()+ " VARCHAR(50) NOT NULL, "
				+ getCodeFieldName()+ " VARCHAR(400), "
				+ "Parent_ID INTEGER REFERENCES " + mTableName + ", "
				+ "BudgetItems_Eliminable  INTEGER DEFAULT 0,"
				+ "BudgetItems_IsIncome, "
				+ "BudgetItems_IsOutcome, "
				+ "BudgetItems_IsSummary "
				+ ")";
	}
	
	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable editable, String queryType, String where){
		
		BZFilters filters = null;
		// Only a BZFilters editable can carry a custom sort; any other editable, or null, leaves
		// orderByUser null and the fixed order is used unchanged.
		if(editable != null && BZFilters.class.isAssignableFrom(editable.getClass()))
			filters = (BZFilters)editable;
		String orderByUser = ((filters != null) ? filters.getCustomOrder() : null);
		
		// Both variants build BudgetItems_Icon the same way: the both-flags-set and
		// both-flags-clear tests come before the single-flag tests, so an item with IsIncome = 1
		// and IsOutcome = 1 gets the first glyph, not the income one, and IsSummary = 1 appends a
		// space and another glyph. If no branch matches, as with both flags NULL, the CASE yields
		// NULL and so does the whole concatenated icon.
		String query;
		
		// The dropdown variant returns only what a picker row needs and leaves out the UUID, code
		// and raw flag columns that the full variant returns.
		if(queryType.equals(QUERY_DROPDOWN))
			query = "SELECT BI.BudgetItems_ID, "
					+ "	BI.Parent_ID, "
					+ "	BI.BudgetItems_IsParent, "
					+ "	CASE "
					+ "		WHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1"
					+ "		THEN '\uf10c'"
					+ "		WHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0"
					+ "		THEN '\uf0ad'"
					+ "		WHEN BI.BudgetItems_IsIncome = 1 "
					+ "		THEN '\uf055'"
					+ "		WHEN BI.BudgetItems_IsOutcome = 1"
					+ "		THEN '\uf056'"
					+ "	END"
					+ "    ||"
					+ "	CASE "
					+ "		WHEN BI.BudgetItems_IsSummary = 1"
					+ "		THEN ' '" + " || " + "'\uf012'"
					+ "		ELSE ''"
					+ " 	END"
					+ "    AS BudgetItems_Icon, "
					+ " 	BI.BudgetItems_Archived, "
					+ " 	BI.BudgetItems_Name,  "
					+ " 	BT.BudgetTypes_ID   AS Sections_ID,  "
					+ " 	BT.BudgetTypes_Name AS Sections_Name"
					+ " FROM BudgetItems BI"
					+ "		JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = BI.BudgetTypes_ID) "
					+ " WHERE 1 = 1 ";
		else
			query = "SELECT BI.BudgetItems_ID,"
					+ "	BI.BudgetItems_UUID, "
					+ "	BI.Parent_ID, "
					+ "	BI.BudgetItems_IsParent, "
					+ "	CASE "
					+ "		WHEN BI.BudgetItems_IsIncome = 1 AND BI.BudgetItems_IsOutcome = 1"
					+ "		THEN '\uf10c'"
					+ "		WHEN BI.BudgetItems_IsIncome = 0 AND BI.BudgetItems_IsOutcome = 0"
					+ "		THEN '\uf0ad'"
					+ "		WHEN BI.BudgetItems_IsIncome = 1 "
					+ "		THEN '\uf055'"
					+ "		WHEN BI.BudgetItems_IsOutcome = 1"
					+ "		THEN '\uf056'"
					+ "	END"
					+ "    ||"
					+ "	CASE "
					+ "		WHEN BI.BudgetItems_IsSummary = 1"
					+ "		THEN ' '" + " || " + "'\uf012'"
					+ "		ELSE ''"
					+ " 	END"
					+ "    AS BudgetItems_Icon, "
					+ " 	BI.BudgetItems_Name, "
					+ " 	BI.BudgetItems_Code, "
					+ " 	BI.BudgetItems_Archived, "
					+ " 	BI.BudgetItems_Eliminable, "
					+ " 	BI.BudgetItems_IsIncome, "
					+ " 	BI.BudgetItems_IsOutcome, "
					+ " 	BI.BudgetItems_IsSummary, "
					+ " 	BI.BudgetItems_IsHidden, "
					+ " 	BI.BudgetTypes_ID,  "
					+ " 	BT.BudgetTypes_ID   AS Sections_ID,  "
					+ " 	BT.BudgetTypes_Name AS Sections_Name"
					+ " FROM BudgetItems BI"
					+ "		JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = BI.BudgetTypes_ID) "
					+ " WHERE 1 = 1 ";
		
		// WHERE 1 = 1 lets the caller's condition be appended with AND, and the parentheses keep
		// an OR inside it from escaping; a null or empty where adds nothing.
		String finalQuery = where != null && !where.isEmpty() ? query + " AND (" + where + ")" : query;
		
		// Rows sort by type name, then type id, then parents before children, then the custom
		// order, then Archived ascending, then name. For example, a custom order of
		// BI.BudgetItems_Code gives "... BI.BudgetItems_IsParent DESC, BI.BudgetItems_Code,
		// BI.BudgetItems_Archived, <name field>".
		finalQuery = finalQuery.concat(" ORDER BY ");
		finalQuery = finalQuery.concat(" BT.BudgetTypes_Name, " );
    	finalQuery = finalQuery.concat(" BT.BudgetTypes_ID, ");
		finalQuery = finalQuery.concat(" BI.BudgetItems_IsParent DESC, ");
		if( orderByUser != null && !orderByUser.isEmpty() )
			finalQuery = finalQuery.concat( orderByUser ).concat( ", " );
		finalQuery = finalQuery.concat( "BI.BudgetItems_Archived, " ).concat( getNameFieldName() );
		
		return finalQuery;
	}

	@Override
	public BZFilters
		getMasterFilters( BZObject master, BZFilters defaultMasterFilters ){
		// Base filters are built first, then an equality filter on BudgetTypes_ID against the
		// master is added, so items opened under a budget type show only that type's items.
		defaultMasterFilters = super.getMasterFilters(master, defaultMasterFilters);
		defaultMasterFilters.addFilter("mBudgetType", "",  
				"BudgetTypes_ID", "", Boolean.TRUE, 
				BZConditions.EQUAL, master);
		return defaultMasterFilters;
	}
	
	@Override
	protected String getTableAliasForField(String fieldID){
		// Every field is qualified with the BI alias used in the SELECT, whatever fieldID is.
		return "BI";
	}

	@Override
	public String getMastersClassName(){
		// Given as a string, so renaming or moving BudgetTypes is not caught by the compiler.
		return "bme.database.sqlobjects.BudgetTypes";
	}
}
