/*
 * Represents the Contractors table as a collection: it supplies the table DDL, the list query, and
 * the master-detail link to budget types. The list query joins each contractor to its budget type
 * and exposes that type as Sections_ID and Sections_Name, and its ORDER BY keeps the rows of one
 * type together. getMasterFilters narrows the list to the selected budget type, and CS is the
 * alias used to qualify field filters.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNotableObjects;
import bme.database.sqlbase.BZObject;

public class Contractors extends BZNotableObjects {

	public Contractors() {
		setTableName(Contractors.class.getSimpleName());
	}

	@Override
	public String getCreateTableQuery() {
		// Name and code columns take their names from the base-class helpers; the default
		// reference columns declare foreign keys to Projects, BudgetItems and Units.
		return "CREATE TABLE `" + mTableName + "`("
				+ mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ getNameFieldName() + " VARCHAR(150) NOT NULL, "
				+ getCodeFieldName() + " VARCHAR(400) NOT NULL, "
				+
				" DefaultProjects_ID INTEGER REFERENCES Projects,"
				+ " DefaultIncomeBudgetItems_ID  INTEGER REFERENCES BudgetItems,"
				+ " DefaultOutcomeBudgetItems_ID INTEGER REFERENCES BudgetItems,"
				+ "DefaultIncomeUnits_ID INTEGER REFERENCES Units,"
				+ "DefaultOutcomeUnits_ID INTEGER REFERENCES Units)";
	}

	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable bzObject, String selection, String filterSection) {
		final String result;
		// Only filter
		if (filterSection != null && !filterSection.isEmpty()) {
			result = "SELECT " +
					"\tCS.Contractors_ID, " +
					"\tCS.Contractors_UUID, " +
					"  CS.Parent_ID, " +
					"   CS.Contractors_IsParent,  " +
					"\tCS.Contractors_Name, " +
					"\tCS.Contractors_Code, " +
					"\tCS.Contractors_Archived, " +
					"\tCS.Contractors_IsHidden, " +
					"\tCS.BudgetTypes_ID, " +

					"\tCS.DefaultProjects_ID," +
					"\tCS.DefaultLocations_ID," +

					"\tCS.DefaultIncomeBudgetItems_ID," +
					"\tCS.DefaultOutcomeBudgetItems_ID," +

					"\tCS.DefaultIncomeUnits_ID," +
					"\tCS.DefaultOutcomeUnits_ID, " +
					"\tCS.Contractors_Note, " +
					" BT.BudgetTypes_ID As Sections_ID, " +
					"BT.BudgetTypes_Name As Sections_Name " +

					"FROM Contractors CS" +
					"\t\tJOIN BudgetTypes BT ON (BT.BudgetTypes_ID = CS.BudgetTypes_ID)  " +

					"WHERE 1 = 1 " +

					" AND (" + filterSection + ")";
		} else {
			result = "SELECT " +
					"\tCS.Contractors_ID, " +
					"\tCS.Contractors_UUID, " +
					"  CS.Parent_ID, " +
					"   CS.Contractors_IsParent,  " +
					"\tCS.Contractors_Name, " +
					"\tCS.Contractors_Code, " +
					"\tCS.Contractors_Archived, " +
					"\tCS.Contractors_IsHidden, " +
					"\tCS.BudgetTypes_ID, " +

					"\tCS.DefaultProjects_ID," +
					"\tCS.DefaultLocations_ID," +

					"\tCS.DefaultIncomeBudgetItems_ID," +
					"\tCS.DefaultOutcomeBudgetItems_ID," +

					"\tCS.DefaultIncomeUnits_ID," +
					"\tCS.DefaultOutcomeUnits_ID, " +
					"\tCS.Contractors_Note, " +
					" BT.BudgetTypes_ID As Sections_ID, " +
					"BT.BudgetTypes_Name As Sections_Name " +

					"FROM Contractors CS" +
					"\t\tJOIN BudgetTypes BT ON (BT.BudgetTypes_ID = CS.BudgetTypes_ID)  " +

					"WHERE 1 = 1 ";
		}

		// Sorts by type name, then type ID so two types with the same name stay apart, then
		// parents before children, unarchived before archived, then by contractor name.
		return result + " ORDER BY BT.BudgetTypes_Name, " +
				"BT.BudgetTypes_ID, " +
				"CS.Contractors_IsParent DESC, " +
				"CS.Contractors_Archived ASC, " +
				getNameFieldName();
	}

	@Override
	public BZFilters getMasterFilters(BZObject master, BZFilters filters) {
		// Adds an equality filter on BudgetTypes_ID against the master object, which
		// getMastersClassName names as the budget types collection.
		BZFilters result = super.getMasterFilters(master, filters);
		// Budget Type is defined
		result.addFilter("mBudgetType", "", "BudgetTypes_ID", "", Boolean.valueOf(true), BZConditions.EQUAL, master);
		return result;
	}

	@Override
	public String getMastersClassName() {
		return "bme.database.sqlobjects.BudgetTypes";
	}

	@Override
	protected String getTableAliasForField(String fieldName) {
		// Every field is qualified with CS, the alias both list queries give the Contractors
		// table.
		return "CS";
	}

	@Override
	public int getTitleId() {
		return R.string.bz_contractors;
	}
}
