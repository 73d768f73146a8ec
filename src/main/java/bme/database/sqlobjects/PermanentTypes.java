/*
 * Creates the PermanentTypes table and lists its repeat patterns, shortest month period first and
 * then shortest day period, under the single alias PT.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;

public class PermanentTypes extends BZNamedObjects {

	public PermanentTypes() {
		super();
		setTableName("PermanentTypes");
	}
	
	@Override
	public String getCreateTableQuery() {
		// Days and months default to 1. WeekDays holds the week-day ID list as text of up to 10
		// characters, or null when none is chosen.
		return "CREATE TABLE `"+mTableName+"`"+
			"("+mTableName+"_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			mTableName+"_Name VARCHAR(50) NOT NULL, "+
			mTableName+"_Days   INTEGER NOT NULL DEFAULT 1,  "+
			mTableName+"_Months INTEGER NOT NULL DEFAULT 1,  "+
			mTableName+"_WeekDays VARCHAR(10) "+
			")";
	}
	@Override
	protected String getSelectQuery(
		DatabaseHelper databaseHelper,
		BZEditable tableContolObject,
		String queryType,
		String whereCondition
	) {
		String selectQuery;

		selectQuery =
				"SELECT PT.PermanentTypes_ID, " +
						" PT.PermanentTypes_Name,    "+
						"  PT.PermanentTypes_Days,    "+
						"  PT.PermanentTypes_Months,  "+
						" PT.PermanentTypes_WeekDays " +
				" FROM PermanentTypes PT ";
		// A non-empty condition is inserted verbatim; null or empty returns every type.
		if(whereCondition!=null && !whereCondition.isEmpty()) selectQuery += " WHERE "+whereCondition;
		selectQuery +=
				" ORDER BY " +
				"  PT.PermanentTypes_Months, " +
				"   PT.PermanentTypes_Days ";
		return selectQuery;
	}

	@Override
	protected String getTableAliasForField(String fieldName) {
		return "PT";
	}

	@Override
	public int getTitleId() {
		return R.string.bz_permanent_types;
	}
}
