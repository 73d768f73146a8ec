/*
 * Represents one detail line of a recurring transaction in PermanentTransactionDetails, reusing
 * TransactionDetail's loading and saving while setting the column that turns the detail table's
 * triggers on or off.
 */
package bme.database.sqlobjects;

import android.content.ContentValues;

import bme.database.sqlbase.BZExchangeable;

import java.util.ArrayList;

public class PermanentTransactionDetail extends TransactionDetail {
	
	public PermanentTransactionDetail()
	{
		super();
		setTableName("PermanentTransactionDetails");
	}
	
	/**
     * Create SELECT query for PermanentTransactionDetail
     * @return String select query    
     */
    protected String getSelectQuery(long selectedID)
    {
        // Reads one row by ID, with selectedID concatenated directly into the WHERE clause.
        return "SELECT " + 
        		" PTD.PermanentTransactions_ID," +
                "  PTD.PermanentTransactionDetails_ID," +
                "  PTD.PermanentTransactionDetails_CurrencyValue," +
                " PTD.PermanentTransactionDetails_Note," +
                " PTD.BudgetItems_ID," +
                " PTD.Projects_ID " +
                " FROM PermanentTransactionDetails PTD " +
                " WHERE PTD." + mIdFieldName + " = " + selectedID;
    }
    
	
	/**
	 * TriggersOn follows the master transaction's node ID: a positive one gives 0, so the detail
	 * table's triggers skip the change, and any other gives 1. The master must be a
	 * BZExchangeable.
	 */
	protected void getContentValues(ContentValues values)
	{
		super.getContentValues(values);
        if (values.size() > 0) {
	        BZExchangeable masterObject = (BZExchangeable) getMasterObject();
			if ( masterObject.getNodeID() > 0 )
	        	values.put("PermanentTransactionDetails_TriggersOn", 0);
	        else 
	        	values.put("PermanentTransactionDetails_TriggersOn", 1); 
        }
	}
	
	
	/**
	 * Same TriggersOn rule as the one-argument overload, applied after the parent version that
	 * takes the lock-field list.
	 */
	protected void getContentValues(ContentValues values, ArrayList<String> arLockFieldsToExchange)
	{
		super.getContentValues(values, arLockFieldsToExchange);
        if (values.size() > 0) {
	        BZExchangeable masterObject = (BZExchangeable) getMasterObject();
			if ( masterObject.getNodeID() > 0 )
	        	values.put("PermanentTransactionDetails_TriggersOn", 0);
	        else 
	        	values.put("PermanentTransactionDetails_TriggersOn", 1); 
        }
	}
	

}
