/*
 * Defines the PermanentTransactionDetails table and the SQLite triggers that copy its rows into
 * the TransactionDetails of transactions belonging to the same permanent transaction. Only rows
 * written with TriggersOn set to 1 propagate. An insert adds a matching detail to every such
 * transaction. An update rewrites the linked details of transactions dated today or later and
 * leaves earlier ones unchanged. getSelectQuery lists rows in ID order, with an optional filter.
 */
package bme.database.sqlobjects;

import android.database.sqlite.SQLiteDatabase;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;

/**
 * Class for PermanentTransactionDetails 
 *
 */
public class PermanentTransactionDetails extends TransactionDetails
{
	
	public PermanentTransactionDetails()
	{
		super();
		setTableName("PermanentTransactionDetails");
	}
	
	/**
	 * return query that creates the table
	 */
	public String getCreateTableQuery()
	{
		// Detail rows go with their permanent transaction through ON DELETE CASCADE when SQLite
		// foreign keys are enabled; the TriggersOn column holds the flag both triggers test.
		return "CREATE TABLE `"+mTableName+"`(" + 
				 mTableName+"_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
                 " PermanentTransactions_ID INTEGER REFERENCES PermanentTransactions ON DELETE CASCADE," + 
                 " Projects_ID INTEGER REFERENCES Projects, " + 
                 " BudgetItems_ID INTEGER REFERENCES BudgetItems," +
				 mTableName+"_CurrencyValue REAL NOT NULL DEFAULT 0,  "+
				 mTableName+"_Note VARCHAR(250),  "+
                 mTableName+"_TriggersOn INTEGER);";
	}
    
        	
	/**
	 * Create triggers
	 * @param db
	 */
    public void createTriggers(SQLiteDatabase db)
    {
    	// Each trigger is dropped before it is created, so running this again does not fail on an
    	// existing trigger name.
    	super.createTriggers(db);
    	// UpdateTrigger
        db.execSQL(" DROP TRIGGER IF EXISTS PermanentTransactionDetailsAfterUpdate_01");
        // Updates only the TransactionDetails rows that carry this detail's ID and whose
        // transaction date, compared as yyyyMMdd text with today's local date, is today or later.
        // A change made on the 15th leaves details of transactions on the 14th untouched.
        db.execSQL("CREATE TRIGGER PermanentTransactionDetailsAfterUpdate_01" +
                   " AFTER UPDATE ON PermanentTransactionDetails" +
        		   " WHEN NEW.PermanentTransactionDetails_TriggersOn = 1" +
        		   " BEGIN " + 
        		   "		UPDATE TransactionDetails SET " +  
        		   "		TransactionDetails_CurrencyValue = NEW.PermanentTransactionDetails_CurrencyValue, " +   
                   "		Projects_ID = NEW.Projects_ID," +
                   "		BudgetItems_ID = NEW.BudgetItems_ID," +
                   "		Units_ID = NEW.Units_ID," +
                   "		TransactionDetails_Note = NEW.PermanentTransactionDetails_Note " +
                   "	WHERE PermanentTransactionDetails_ID = OLD.PermanentTransactionDetails_ID" +
                   "		        AND TransactionDetails.Transactions_ID IN " +               
                   "                ( " + 
                   "                  SELECT T.Transactions_ID  " +
        		   "			           FROM Transactions T " +
        		   "			          WHERE T.Transactions_ID = TransactionDetails.Transactions_ID " +  
        		   "                         AND T.Transactions_Date >= strftime('%Y%m%d','now', 'localtime') " +			                                                                                            
                   "                ); " +
           		   "END;"
        		   );
				
        // InsertTrigger
        db.execSQL(" DROP TRIGGER IF EXISTS PermanentTransactionDetailsAfterInsert_01");
        // Inserts one copy of the new detail for each Transactions row whose
        // PermanentTransactions_ID matches the detail's master, storing the detail ID so the
        // update trigger can find the copies; when there are no such transactions, nothing is
        // inserted.
        db.execSQL("CREATE TRIGGER PermanentTransactionDetailsAfterInsert_01" +
                   " AFTER INSERT ON PermanentTransactionDetails" +
        		   " WHEN NEW.PermanentTransactionDetails_TriggersOn = 1" +
        		   " BEGIN " + 
		    			" INSERT INTO TransactionDetails " + 
        		   		" 			(" + 
						" 				Transactions_ID, " + 
        		   		"				TransactionDetails_CurrencyValue, " +  
						"				Projects_ID," +
						"				BudgetItems_ID," +
						"				Units_ID," +
        		   		"				TransactionDetails_Note,  " + 
        		   		" 				PermanentTransactionDetails_ID" +   
        		   		"			)" +  
						"			SELECT  " +
						"				T.Transactions_ID,  " +
						"				PTD.PermanentTransactionDetails_CurrencyValue,  " +
						"				PTD.Projects_ID," +
						"				PTD.BudgetItems_ID, " +
						"				PTD.Units_ID, " +
						"				PTD.PermanentTransactionDetails_Note,  " +
						"				PTD.PermanentTransactionDetails_ID " + 
						"			FROM PermanentTransactionDetails PTD " +
						" 				 JOIN Transactions T ON (T.PermanentTransactions_ID = PTD.PermanentTransactions_ID " + 
						"									 ) " +
						"		   WHERE PTD.PermanentTransactionDetails_ID = NEW.PermanentTransactionDetails_ID " +
						"		;" +   
           		   "END;"
        		   );
	}


    /**
	 * drop triggers
	 * @param db
	 */
    public void dropTriggers(SQLiteDatabase db)
	{
		// Drops both triggers after the parent's, matching what createTriggers creates.
		super.dropTriggers(db);
		db.execSQL(" DROP TRIGGER IF EXISTS PermanentTransactionDetailsAfterUpdate_01");
        db.execSQL(" DROP TRIGGER IF EXISTS PermanentTransactionDetailsAfterInsert_01");
	}

	/**
	 * Every field maps to the PTD alias used in the queries below.
	 */
	@Override
	protected String getTableAliasForField(String sFieldName) {
		return "PTD";
	}
	
	/**
	 * Returns title resource id
	 * @return
	 */
	public int getTitleId()
	{
		return R.string.bz_permanent_transactions;
	}
	
	protected String getSelectQuery(DatabaseHelper db, BZEditable editableMasterOrNull, String sDatabaseGroupByCriteria, String sInnerFilter)
	{
        String sqlQueryQuery = null;
        // A null or empty filter selects all rows; otherwise the filter text is appended unchanged
        // after WHERE.
        if ((sInnerFilter != null) && (!sInnerFilter.isEmpty())) {
            sqlQueryQuery = "SELECT " +
            				" PTD.PermanentTransactions_ID," +
                            "  PTD.PermanentTransactionDetails_ID," +
                            "  PTD.PermanentTransactionDetails_UUID," +
                            "  PTD.PermanentTransactionDetails_CurrencyValue," +
                            " PTD.PermanentTransactionDetails_Note," +
                            " PTD.BudgetItems_ID," +
                            " PTD.Projects_ID, " +
			                " PTD.Units_ID " +
                            " FROM PermanentTransactionDetails PTD " +
                			" WHERE " + sInnerFilter;
        } else {
        	sqlQueryQuery = "SELECT " +
        					" PTD.PermanentTransactions_ID," +
                            "  PTD.PermanentTransactionDetails_ID," +
                            "  PTD.PermanentTransactionDetails_UUID," +
                            "  PTD.PermanentTransactionDetails_CurrencyValue," +
                            " PTD.PermanentTransactionDetails_Note," +
                            " PTD.BudgetItems_ID," +
                            " PTD.Projects_ID, " +
			                " PTD.Units_ID " +
                            " FROM PermanentTransactionDetails PTD ";
        }
		// AUTOINCREMENT IDs only grow, so ordering by ID returns details in creation order.
		sqlQueryQuery += " ORDER BY  PTD.PermanentTransactionDetails_ID ASC";  
		return sqlQueryQuery;
	}


}
