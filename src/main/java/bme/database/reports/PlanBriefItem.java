/*
 * Reads one aggregate row of planned income and planned outcome, converted into the currency held
 * in mCurrency. initDBReadOnlyFieldsMap ties the two totals to the query's column aliases. Because
 * getIsSelectQueryWithCustomConditionsExists returns true, getSelectQueryWithCustomConditions
 * supplies the query, with the caller's conditions as its WHERE clause.
 */
package bme.database.reports;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlobjects.Currency;

import java.util.LinkedHashMap;

public class PlanBriefItem extends BZNamedObject
{

	private double mIncomePlannedValue;
	private double mOutcomePlannedValue;

	private Currency mCurrency;

	public PlanBriefItem()
	{
		super();

		setTableName("Transactions");

		mCurrency = new Currency();
		mIncomePlannedValue = 0;
		mOutcomePlannedValue = 0;

	}
	
	@Override
	protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> result)
	{
		super.initDBReadOnlyFieldsMap(result);
		result.put("mIncomePlannedValue", "Transactions_IncomePlannedValue");
		result.put("mOutcomePlannedValue", "Transactions_OutcomePlannedValue");
	}

	/**
	 * Only planned transactions count. Positive converted amounts go to income and the rest to
	 * outcome, each scaled by the account rate over the report rate with missing rates as 1, so
	 * -10 at rate 3 over 1.5 adds -20 to outcome. The inner joins drop transactions that have no
	 * permanent transaction or no budget item with Eliminable 0, and they drop every row if
	 * mCurrency's ID matches no currency. The same join makes the (1 - Eliminable) factor equal 1.
	 */
	@Override
	protected String getSelectQueryWithCustomConditions(String conditions)
	{
	    String query = "SELECT " + 
				" MAX(T.Transactions_ID) AS Transactions_ID, " +
				" 1 AS Transactions_Name, " +
				" SUM( " +
				" \tCASE " + 
				"\t\t\tWHEN T.Transactions_Planned = 0 " + 
				"\t\t\tTHEN 0 " + 
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
				"\t\t\t\t\tTHEN (1 - BI.BudgetItems_Eliminable) * T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
				"\t\t\t\t\tELSE 0 " +
				"\t\t\t\tEND " + 
				"\t\tEND " + 
				") AS Transactions_IncomePlannedValue, " +
				" SUM( " +  
				"\tCASE " + 
				"\t\t\tWHEN T.Transactions_Planned = 0 " + 
				"\t\t\tTHEN 0 " + 
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
				"\t\t\t\t\tTHEN 0 " +
				"\t\t\t\t\tELSE (1 - BI.BudgetItems_Eliminable) * T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
				"\t\t\t\tEND " + 
				"\t\tEND " +
				") AS Transactions_OutcomePlannedValue " +
				" FROM Transactions T" + 
				"\t\tJOIN PermanentTransactions PT ON (PT.PermanentTransactions_ID = T.PermanentTransactions_ID) " + 
				"\t\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " + 
				"\t\tJOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " + 
				"\t\tJOIN Currencies CB ON (CB.Currencies_ID = " + mCurrency.getID() + ") " +
				"\t\tJOIN BudgetItems BI ON (BI.BudgetItems_ID = T.BudgetItems_ID AND BudgetItems_Eliminable = 0)";
		
		// Null or empty conditions leave the query without a WHERE clause.
		if (conditions != null && !conditions.isEmpty())
			query = query + " WHERE " + conditions;
		
		return query;
	}

	@Override
	protected boolean getIsSelectQueryWithCustomConditionsExists()
	{
		return true;
	}

	public Currency getCurrency()
	{
		return mCurrency;
	}
	
	/**
	 * Reads the currency row by its stored ID on first use.
	 */
	public Currency	getCurrency(DatabaseHelper dbHelper)
	{
		if (!mCurrency.getSelectedFromDB())
			mCurrency.selectID(dbHelper, mCurrency.getID());
		
		return mCurrency;
	}

	public void setCurrency(Currency mCurrency)
	{
		this.mCurrency.setID(mCurrency.getID());
	}
	
	public double getIncomePlannedValue()
	{
		return mIncomePlannedValue;
	}

	public double getOutcomePlannedValue()
	{
		return mOutcomePlannedValue;
	}


}
