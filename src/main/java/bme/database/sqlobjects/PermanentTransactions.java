/*
 * Defines the table and the queries for recurring transaction templates, each of which has detail
 * rows in PermanentTransactionDetails and a repeat pattern from PermanentTypes. Its select query
 * returns either a short name-only shape or one row per detail with account, budget, currency,
 * type and node columns filled in. Its database triggers turn a template into ordinary
 * Transactions rows: each date waiting in the PermanentValues table becomes one transaction, and
 * each trigger empties that table when it is done. That table therefore has to be filled, for
 * instance by PermanentValues.generate, before a template is inserted or updated with
 * PermanentTransactions_TriggersOn set to 1.
 */
package bme.database.sqlobjects;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.PermanentTransactionIndexes;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;

public class PermanentTransactions extends Transactions {

	public PermanentTransactions() {
		super();
		setTableName("PermanentTransactions");
	}
	
	@Override
	protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
		return new PermanentTransactionIndexes();
	}
	
	/**
	 * Dates are stored as integers in yyyymmdd form and times as HHMMSS, both defaulting to the
	 * current local time, so ordering by date and then by time is chronological.
	 * PermanentTransactions_TriggersOn gates both triggers created in createTriggers, and rows
	 * where it is not 1 never produce Transactions through them.
	 */
	@Override
	public String getCreateTableQuery() {
		return "CREATE TABLE `"+mTableName+"`"+
			"("+mTableName+"_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
			" PermanentTransactions_Date       INTEGER NOT NULL DEFAULT (strftime('%Y%m%d','now', 'localtime')) , "+
			" PermanentTransactions_Time  	 INTEGER NOT NULL DEFAULT (strftime('%H%M%S','now', 'localtime')) , "+
			" PermanentTransactions_EndDate    INTEGER NOT NULL DEFAULT (strftime('%Y%m%d','now', 'localtime')) , "+
			" PermanentTransactions_Value REAL NOT NULL,  "+
			" PermanentTransactions_Note VARCHAR(250), "+
			" PermanentTransactions_Planned INTEGER NOT NULL DEFAULT 1, "+
			" Accounts_ID INTEGER NOT NULL REFERENCES Accounts, "+
			" Projects_ID INTEGER REFERENCES Projects, "+
			" Contractors_ID INTEGER REFERENCES Contractors, "+
			" BudgetItems_ID INTEGER REFERENCES BudgetItems,"+
			" Currencies_ID INTEGER REFERENCES Currencies, "+
			" PermanentTransactions_CurrencyValue REAL NOT NULL DEFAULT PermanentTransactions_Value,  "+	
			" PermanentTransactions_CurrencyRate  REAL NOT NULL DEFAULT 1, "+
			" PermanentTypes_ID INTEGER NOT NULL REFERENCES PermanentTypes, "+
			" PermanentTransactions_TriggersOn INTEGER "+
			");";
	}
	
	/**
	 * Projects, budget items and units are joined through the detail row in getSelectQuery, so
	 * conditions on those three fields must use the PTD alias; every other field is read from the
	 * template itself under PT.
	 */
	@Override
	protected String getTableAliasForField(String fieldName) {		
		return  !fieldName.equals("BudgetItems_ID") &&
				!fieldName.equals("Projects_ID") &&
				!fieldName.equals("Units_ID")
		?"PT"
		:"PTD";
	}
	
	/**
	 * When queryMask is QUERY_NAMEDOBJECTS the query builds the short shape; any other value, null
	 * included, builds the full column list. Both shapes share one FROM clause, and a non-empty
	 * whereCondition is inserted verbatim between the joins and the ORDER BY, so it may refer to
	 * any alias joined here.
	 */
	@Override
	protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable tableContolObject, String queryMask, String whereCondition) {
		String selectQuery;
		// In the short shape the name is the currency name, left empty when it matches the
		// account's currency, followed by the detail count in brackets when HasDetails is 1. For
		// example, a template in USD on an account in another currency with three details is named
		// "USD(3)", while one in the account's currency without details gets an empty name. In the
		// full shape Total is always 0, and Value is the detail's currency value times the
		// template rate: 50 at rate 2.0 gives 100.
		if(
			queryMask!=null &&
			queryMask.equals(QUERY_NAMEDOBJECTS)
		)
			selectQuery = "SELECT " +
				" PT.PermanentTransactions_ID, " +
				" PT.PermanentTransactions_Planned,  "+
				" PT.PermanentTransactions_CurrencyValue,"+
				"	CASE "+ 
					"		WHEN C.Currencies_ID = A.Currencies_ID"+
					"		THEN ''"+
					"		ELSE C.Currencies_Name"+
					"	END "+
					" || "+ 
					"	CASE"+
						"		WHEN PT.PermanentTransactions_HasDetails = 1"+ 
						"		THEN"+
						"			'(' ||"+
									"(SELECT COUNT(_ROWID_)" +
									"   FROM PermanentTransactionDetails TD1 "+
									"  WHERE TD1.PermanentTransactions_ID = PT.PermanentTransactions_ID" +
									")" 	+
						"   		|| ')'"+
						"		ELSE ''"+
						"	END  AS PermanentTransactions_Name ";

		else 
			selectQuery = "SELECT PT.PermanentTransactions_ID, "+

					" PT.PermanentTransactions_Date, "+
					" PT.PermanentTransactions_Time, "+
					" PT.PermanentTransactions_EndDate, "+
					" 0 AS PermanentTransactions_Total, "+
					" PT.PermanentTransactions_Note, "+
					" PT.PermanentTransactions_Planned, "+
					" PT.Accounts_ID, "+
					" A.Accounts_Name, A.Accounts_Icon AS AccountIcon, A.Accounts_IconColor AS AccountIconColor, "+
					" PT.Projects_ID, "+
					" P.Projects_Name,  "+
					" PT.Contractors_ID, "+
					" CS.Contractors_Name, "+ 
					" PT.BudgetItems_ID, "+
					" BI.BudgetItems_Name,  "+
					" PT.Units_ID, "+
					" U.Units_Name,  "+
					" L.Locations_ID,  "+
					" PT.Currencies_ID, "+
					" C.Currencies_Presentation,  "+
					" C.Currencies_Name,  "+
					" PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate AS PermanentTransactions_Value, "+
					" PTD.PermanentTransactionDetails_CurrencyValue AS PermanentTransactions_CurrencyValue, "+
					" PT.PermanentTransactions_CurrencyRate, " +
					" BI.BudgetItems_Eliminable AS PermanentTransactions_Eliminable, "+
					" B.Budgets_ID, "+
					" B.Budgets_Name,  "+
					" PT.PermanentTypes_ID, "+
					" PTS.PermanentTypes_Name, "+
					" PT.PermanentTransactions_Notify, "+ 		
					"	NDO.Nodes_ID, "+			
					"	NDO.Nodes_Name ";
		
		// The inner join on PermanentTransactionDetails gives one row per detail, so a template
		// with three details appears three times in either shape, and a template without detail
		// rows does not appear at all. Contractors, Locations and PermanentTypes are inner joins
		// too, so a template whose Contractors_ID is null is also left out. Projects, budget items
		// and units are left joins, and a missing one only yields null names.
		selectQuery += 
			 " FROM PermanentTransactions PT  "+ 
			 " JOIN Accounts A "+ 
				" ON (A.Accounts_ID = PT.Accounts_ID) "+
			 " JOIN Budgets B "+
				" ON (B.Budgets_ID = A.Budgets_ID) "+
			 " JOIN Currencies C "+
				" ON (C.Currencies_ID = PT.Currencies_ID)"+
			 " JOIN PermanentTransactionDetails PTD "+
				" ON (PTD.PermanentTransactions_ID = PT.PermanentTransactions_ID)"+
			 " LEFT JOIN Projects P "+
				" ON (P.Projects_ID = PTD.Projects_ID)"+
			 " LEFT JOIN BudgetItems BI "+
				" ON (BI.BudgetItems_ID = PTD.BudgetItems_ID)"+
			 " LEFT JOIN Units U "+
				" ON (U.Units_ID = PTD.Units_ID)"+
			 " JOIN Contractors CS"+
				" ON (CS.Contractors_ID = PT.Contractors_ID) "+
			" JOIN Locations L"+
				" ON (L.Locations_ID = PT.Locations_ID) "+
			" JOIN PermanentTypes PTS"+
				" ON (PTS.PermanentTypes_ID = PT.PermanentTypes_ID)";
		
			// only the full query selects node columns
			if(
				queryMask==null ||
				!queryMask.equals(QUERY_NAMEDOBJECTS)
			)
				selectQuery +=
					" LEFT JOIN Nodes NDO "+
						" ON (PT.Nodes_ID = NDO.Nodes_ID "+
									" AND COALESCE(NDO.Nodes_IsLocal, 0) = 0" +
						"     )";
			
		// A null or empty condition adds no WHERE clause, so every template is returned.
		if(whereCondition!=null && !whereCondition.isEmpty()) selectQuery += " WHERE "+whereCondition;
		
		// The short list runs oldest first by date and time. The full list puts the types with the
		// longest month period first, then the longest day period, and within each type the latest
		// template first.
		if(
			queryMask!=null &&
			queryMask.equals(QUERY_NAMEDOBJECTS)
		)
			selectQuery +=
				" ORDER BY " +
				" PT.PermanentTransactions_Date ASC, " +
				" PT.PermanentTransactions_Time ASC";
		else 
			selectQuery +=
				" ORDER BY " +
				" PTS.PermanentTypes_Months DESC,   " +
				" PTS.PermanentTypes_Days DESC, " +
				" PT.PermanentTransactions_Date DESC, " +
				" PT.PermanentTransactions_Time DESC";
		return selectQuery;
	}

	/**
	 * The condition is returned unchanged, so a delete applies exactly the filter the caller
	 * passed.
	 */
	@Override
	protected String beforeDeleteObjects(DatabaseHelper databaseHelper, String whereCondition, int queryMask) {
		return whereCondition;
	}

	@Override
	protected void afterSetObjectFromResultSet(DatabaseHelper databaseHelper, BZObject bzObject) {
	}
	
	@Override
	protected void beforeAddEmptyObject(BZObject targetObject, Bundle extData) {
	}
	
	/**
	 * The parent's triggers are created first. Each trigger here is dropped before it is created,
	 * so calling this again on an existing database replaces the trigger instead of failing on a
	 * name that already exists.
	 */
	@Override
	public void createTriggers(SQLiteDatabase db) {
		super.createTriggers(db);
		db.execSQL(" DROP TRIGGER IF EXISTS PermanentTransactionsAfterInsert_01");
        // The insert trigger joins the new template to every PermanentValues row with ON (1 = 1).
        // N waiting dates therefore produce N transactions, each taking its date and time from the
        // PermanentValues row and every other field from the template; with no waiting rows
        // nothing is inserted. The closing DELETE empties PermanentValues, so a later insert or
        // update cannot reuse these dates.
        db.execSQL(
        	"CREATE TRIGGER PermanentTransactionsAfterInsert_01 AFTER INSERT ON PermanentTransactions "+
				"WHEN NEW.PermanentTransactions_TriggersOn = 1 "+
        	"BEGIN "+
				"\t\tINSERT INTO Transactions "+
				"\t\t\t( "+
				"\t\t\t\tTransactions_Date,    "+
				"\t\t\t\tTransactions_Time,  "+
				"\t\t\t\tTransactions_Value,   "+
				"\t\t\t\tTransactions_Note,   "+
				"\t\t\t\tTransactions_Planned,   "+
				"\t\t\t\tAccounts_ID,  "+
				"\t\t\t\tProjects_ID,  "+
				"\t\t\t\tContractors_ID,  "+
				"\t\t\t\tBudgetItems_ID, "+
				"\t\t\t\tUnits_ID, "+
				"\t\t\t\tLocations_ID, "+
				"\t\t\t\tCurrencies_ID,  "+
				"\t\t\t\tTransactions_CurrencyValue,   "+
				"\t\t\t\tTransactions_CurrencyRate,  "+
				"\t\t\t\tPermanentTransactions_ID "+
				"\t\t\t)"+
				"\t\t\tSELECT  "+
				"\t\t\t\tPV.PermanentValues_Date,    "+
				"\t\t\t\tPV.PermanentValues_Time,  "+
				"\t\t\t\tPT.PermanentTransactions_Value,   "+
				"\t\t\t\tPT.PermanentTransactions_Note,   "+
				"\t\t\t\tPT.PermanentTransactions_Planned,   "+
				"\t\t\t\tPT.Accounts_ID,  "+
				"\t\t\t\tPT.Projects_ID,  "+
				"\t\t\t\tPT.Contractors_ID,  "+
				"\t\t\t\tPT.BudgetItems_ID, "+
				"\t\t\t\tPT.Units_ID, "+
				"\t\t\t\tPT.Locations_ID, "+
				"\t\t\t\tPT.Currencies_ID,  "+
				"\t\t\t\tPT.PermanentTransactions_CurrencyValue,   "+
				"\t\t\t\tPT.PermanentTransactions_CurrencyRate,  "+
				"\t\t\t\tPT.PermanentTransactions_ID "+
				"\t\t\tFROM PermanentTransactions PT "+
				"\t\t\t\t\tJOIN PermanentValues PV "+
				"\t\t\t\t\t\tON (1 = 1) "+

				"\t\t   WHERE PT.PermanentTransactions_ID = NEW.PermanentTransactions_ID "+
				"\t\t; "+
				"\t\t\tDELETE FROM PermanentValues;"+
			  "END; "
         );    

		db.execSQL(" DROP TRIGGER IF EXISTS PermanentTransactionsAfterUpdate_01");
        // Fires only when TriggersOn is 1 and the old row already has a UUID. It deletes the
        // template's transactions dated today or later while keeping past ones, inserts one
        // transaction for each waiting date that is today or later, and copies every template
        // detail into every transaction of this template dated today or later. It then empties
        // PermanentValues. The detail insert finds its targets by date, so it must run after the
        // transaction insert. For example, waiting dates of yesterday, today and next week with
        // two details give two transactions and four detail rows.
        db.execSQL(
			"CREATE TRIGGER PermanentTransactionsAfterUpdate_01 AFTER UPDATE ON PermanentTransactions "+
				" WHEN NEW.PermanentTransactions_TriggersOn = 1"+
				"			AND OLD.PermanentTransactions_UUID IS NOT NULL "+
				"BEGIN \n"+
				"\t\tDELETE FROM Transactions \n"+ 
				"\t\t WHERE PermanentTransactions_ID = OLD.PermanentTransactions_ID \n"+
				"\t\t\t\tAND Transactions_Date >= strftime('%Y%m%d','now', 'localtime') "+
				"\t\t;\n "+
				"\t\tINSERT INTO Transactions \n"+
				"\t\t\t(\n"+ 
				"\t\t\t\tTransactions_Date,    \n"+
				"\t\t\t\tTransactions_Time,  \n"+
				"\t\t\t\tTransactions_Value,   \n"+
				"\t\t\t\tTransactions_Note,   \n"+
				"\t\t\t\tTransactions_Planned,   \n"+
				"\t\t\t\tAccounts_ID,  \n"+
				"\t\t\t\tProjects_ID,  \n"+
				"\t\t\t\tContractors_ID,  \n"+
				"\t\t\t\tBudgetItems_ID, \n"+
				"\t\t\t\tUnits_ID, \n"+
				"\t\t\t\tLocations_ID, \n"+
				"\t\t\t\tCurrencies_ID,  \n"+
				"\t\t\t\tTransactions_CurrencyValue,   \n"+
				"\t\t\t\tTransactions_CurrencyRate,  \n"+
				"\t\t\t\tPermanentTransactions_ID \n"+
				"\t\t\t)\n"+
				"\t\t\tSELECT  \n"+
				"\t\t\t\tPV.PermanentValues_Date,    \n"+
				"\t\t\t\tPV.PermanentValues_Time,  \n"+
				"\t\t\t\tPT.PermanentTransactions_Value,   \n"+
				"\t\t\t\tPT.PermanentTransactions_Note,   \n"+
				"\t\t\t\tPT.PermanentTransactions_Planned,   \n"+
				"\t\t\t\tPT.Accounts_ID,  \n"+
				"\t\t\t\tPT.Projects_ID,  \n"+
				"\t\t\t\tPT.Contractors_ID,  \n"+
				"\t\t\t\tPT.BudgetItems_ID, \n"+
				"\t\t\t\tPT.Units_ID, \n"+
				"\t\t\t\tPT.Locations_ID, \n"+
				"\t\t\t\tPT.Currencies_ID,  \n"+
				"\t\t\t\tPT.PermanentTransactions_CurrencyValue,   \n"+
				"\t\t\t\tPT.PermanentTransactions_CurrencyRate,  \n"+
				"\t\t\t\tPT.PermanentTransactions_ID \n"+
				"\t\t\tFROM PermanentTransactions PT \n"+
				"\t\t\t\t\tJOIN PermanentValues PV \n"+
				"\t\t\t\t\t\tON (PV.PermanentValues_Date >= strftime('%Y%m%d','now', 'localtime') )"+

				"\t\t   WHERE PT.PermanentTransactions_ID = OLD.PermanentTransactions_ID \n"+
				"\t\t; \n"+

				"\t\tINSERT INTO TransactionDetails  \n"+
				"\t\t\t(\n"+
				"                 Transactions_ID,  \n"+
				"\t\t\t\tTransactionDetails_CurrencyValue,   \n"+
				"\t\t\t\tProjects_ID,  \n"+
				"\t\t\t\tBudgetItems_ID,  \n"+
				"\t\t\t\tUnits_ID, \n"+
				"\t\t\t\tTransactionDetails_Note, \n"+
                "                 PermanentTransactionDetails_ID \n"+
				"\t\t\t)\n"+
				"\t\t\tSELECT  \n"+
				"\t\t\t\tT.Transactions_ID,   \n"+
				"\t\t\t\tPTD.PermanentTransactionDetails_CurrencyValue,   \n"+
				"\t\t\t\tPTD.Projects_ID,  \n"+
				"\t\t\t\tPTD.BudgetItems_ID, \n"+
				"\t\t\t\tPTD.Units_ID, \n"+
				"\t\t\t\tPTD.PermanentTransactionDetails_Note,   \n"+
				"\t\t\t\tPTD.PermanentTransactionDetails_ID  \n"+
				"\t\t\tFROM PermanentTransactionDetails PTD \n"+
				"\t\t\t\t JOIN Transactions T ON (T.PermanentTransactions_ID = PTD.PermanentTransactions_ID \n"+
				"\t\t\t\t\t\t\t\t\t\t\tAND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') )"+

				"\t\t   WHERE PTD.PermanentTransactions_ID = OLD.PermanentTransactions_ID \n"+
				"\t\t;"+

				"\t\tDELETE FROM PermanentValues; \n"+
			  "END;"
        );
    }	
	
	/**
	 * The parent's triggers are dropped first, then both triggers made in createTriggers; IF
	 * EXISTS lets this run even where they were never created, and a further trigger is removed
	 * through dropTrigger.
	 */
	@Override
	public void dropTriggers(SQLiteDatabase db) {
		super.dropTriggers(db);
		db.execSQL(" DROP TRIGGER IF EXISTS PermanentTransactionsAfterInsert_01");
		db.execSQL(" DROP TRIGGER IF EXISTS PermanentTransactionsAfterUpdate_01");
        dropTrigger(db, "AfterDelete_90");		
	}
	
	@Override
	public boolean isMassEditable() {
		return false;
	}
	@Override
	public int getTitleId() {
		return R.string.bz_permanent_transactions;
	}	
}
