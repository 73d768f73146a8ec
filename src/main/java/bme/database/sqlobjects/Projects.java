/*
 * Lists rows of the Projects table, each joined to its budget type, which is exposed as the
 * section ID and name. An optional caller filter is ANDed into the WHERE clause. getMasterFilters
 * narrows the list to one budget type taken from a BudgetTypes master. Every field maps to alias
 * P.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNotableObjects;
import bme.database.sqlbase.BZObject;

// Проекты
public class Projects extends BZNotableObjects {
	public Projects() {
		setTableName("Projects");
	}
	
	@Override 
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable parentItem, String purpose, String parentFilter) {
		// Both branches select the same columns in the same order. The inner JOIN drops projects
		// whose BudgetTypes_ID matches no budget type. Rows sort by section name, then by section
		// ID to keep same-named sections apart, then higher IsParent first, then lower Archived
		// first, then by name.
		if (parentFilter == null || parentFilter.isEmpty()) {
			return (
						"SELECT P.Projects_ID, P.Projects_UUID, " +
						"	P.Parent_ID,  " + 
						"	P.Projects_IsParent,  " +
						"	P.Projects_Name, " +
						"	P.Projects_Code, " +
						"	P.Projects_Archived," +
						"	P.Projects_IsHidden," +
						"	P.BudgetTypes_ID, " +
						" 	P.Projects_Note, " +
						"	BT.BudgetTypes_ID As Sections_ID, " +
						"	BT.BudgetTypes_Name As Sections_Name" +  
						" FROM Projects P " +
						"		JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = P.BudgetTypes_ID) " +
						" WHERE 1 = 1 "
					) + " ORDER BY BT.BudgetTypes_Name, BT.BudgetTypes_ID, " +
						"P.Projects_IsParent DESC, " +
						"P.Projects_Archived, " + getNameFieldName();
		} else {
			return (
					"SELECT P.Projects_ID, P.Projects_UUID, " +
					"	P.Parent_ID,  " + 
					"	P.Projects_IsParent,  " +
					"	P.Projects_Name, " +
					"	P.Projects_Code, " +
					"	P.Projects_Archived," +
					"	P.Projects_IsHidden," +
					"	P.BudgetTypes_ID, " +
					" 	P.Projects_Note, " +
					"	BT.BudgetTypes_ID As Sections_ID, " +
					"	BT.BudgetTypes_Name As Sections_Name" +  
					" FROM Projects P " +
					"		JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = P.BudgetTypes_ID) " +
					" WHERE 1 = 1 " +
					" AND (" + parentFilter + ")"
				) + " ORDER BY BT.BudgetTypes_Name, BT.BudgetTypes_ID, P.Projects_IsParent DESC, " +
					"P.Projects_Archived, " + getNameFieldName();
		}
	}
	
	@Override
	public BZFilters getMasterFilters(BZObject master, BZFilters ownerFilters) {
		BZFilters filters = super.getMasterFilters(master, ownerFilters);
		// Adds an equality condition linking mBudgetType to the BudgetTypes_ID column, with its
		// value taken from the master object.
		filters.addFilter("mBudgetType", "", "BudgetTypes_ID", "", true, BZConditions.EQUAL, master);
		return filters;
	}
	
	@Override 
	public String getMastersClassName() {
		// This must be the fully qualified name of the master list class, because it is given as a
		// plain string and no compiler check ties it to the class.
		return "bme.database.sqlobjects.BudgetTypes";
	}

	// Методы настройки редактирования древовидных списков
	@Override
	protected String getTableAliasForField(String fieldName) {
		return "P";
	}
	
	@Override
	public int getTitleId() {
		return R.string.bz_projects;
	}
}
