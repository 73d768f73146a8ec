/*
 * Lists budgets, each tied to a budget type that is joined in and reported both as the section and
 * as the budget group. Lists opened under a budget-type master show only that type's budgets, and
 * sections are enabled for every query type.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;

public class Budgets extends BZNamedObjects {
	// Конструктор
	public Budgets() {
		super();
		
		setTableName( "Budgets" );
	}

	@Override
	public int getTitleId() {
		return R.string.bz_budgets;
	}
	
	@Override
	public String getCreateTableQuery() {
		// PlanningHorizon defaults to 45 when an insert omits it, and Currencies_ID references the
		// Currencies table.
		return "CREATE TABLE `" + mTableName + "`("
		+ mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
		+ mTableName +  "_Name VARCHAR(50) NOT NULL, "
		+ mTableName +  "_Icon VARCHAR(1), "
		+ " " + mTableName + "_PlanningHorizon INTEGER NOT NULL DEFAULT 45, "
		+ "Currencies_ID INTEGER REFERENCES Currencies )";
	}

	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable list, String queryType, String where){
		// The type's id and name are each selected under two aliases, Sections_* and
		// BudgetGroups_*, so code reading either name finds them. Ordering by type name, then type
		// id, then budget name keeps each type's budgets together, even when two types share a
		// name.
		String query = "SELECT "
				+ " B.Budgets_ID, "
				+ " B.Budgets_UUID, "
				+ " B.Budgets_Name, "
				+ " B.Budgets_Icon,"
				+ " B.Budgets_IconColor,"
				+ " B.Currencies_ID, "
				+ " B.BudgetTypes_ID, "
				+ " B.Budgets_PlanningHorizon, "
				+ " BT.BudgetTypes_ID As Sections_ID,"
				+ " BT.BudgetTypes_Name As Sections_Name,"
				+ " BT.BudgetTypes_ID 	As BudgetGroups_ID,"
				+ " BT.BudgetTypes_Name As BudgetGroups_Name"
				+ " FROM Budgets B"
				+ " 		JOIN BudgetTypes BT ON (BT.BudgetTypes_ID = B.BudgetTypes_ID) ";

		// формируем условие отбора
       	query = (where != null && !where.isEmpty()) ? 
       				query + " WHERE " + where : query;

       	// формируем запрос
		query = query + " ORDER BY BT.BudgetTypes_Name, BT.BudgetTypes_ID, B.Budgets_Name";

		return query;
	}
	
	@Override
	public BZFilters getMasterFilters(
			BZObject master, BZFilters defaultMasterFilters){
		// Base filters are built first, then an equality filter on BudgetTypes_ID against the
		// master is added.
		defaultMasterFilters = super.getMasterFilters(master, defaultMasterFilters);
		defaultMasterFilters.addFilter("mBudgetType", "",  
				"BudgetTypes_ID", "", Boolean.TRUE, 
				BZConditions.EQUAL, master);
		return defaultMasterFilters;
	}
	
	@Override
	protected String getTableAliasForField(String fieldID){
		return "B";
	}

	@Override
	public String getMastersClassName(){
		return "bme.database.sqlobjects.BudgetTypes";
	}
	
	@Override
	public boolean isSectionsSupportedForFlexAdapter( String queryType ){
		// Sections are enabled whatever queryType is; getSelectQuery returns Sections_ID and
		// Sections_Name for every query type.
		return true;
	}
}
