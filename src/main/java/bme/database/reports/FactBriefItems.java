/*
 * Lists every non-archived account with its balance, and its income and outcome for a chosen
 * period, all converted into one report currency, and sums these figures across the rows it reads.
 * getSelectQuery zeroes the running totals and builds the SQL. Each result row passed to
 * getObjectFromResultSet then adds that account's figures and icon to the totals. The currency,
 * period, type list and credit-limit flag are written into the SQL text, so they must be set
 * before the query is built.
 */
package bme.database.reports;

import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Currency;
import bme.database.virtualobjects.Period;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FactBriefItems extends BZNamedObjects
{
	/**
	 * Quoted SQL literal used in place of an empty Accounts_Icon, both in the column list and in
	 * GROUP BY.
	 */
	public static String DEFAULT_ICON = "'\uF09D'";
	
	private Currency mCurrency;
	
	private Calendar mPeriodStart;
	private Calendar mPeriodEnd;
	private SimpleDateFormat mDateFormat;
	private double mIncomeActualValue;
	private double mOutcomeActualValue;
	private double mBalance;
	private String mIcons;
	private String mTransactionTypeIds;
	
	/**
	 * When false, which is the default, the WHERE clause keeps only rows whose budget item is
	 * flagged as income or outcome.
	 */
	boolean mBalanceContainsCreditLimit;

	public FactBriefItems()
	{

		super();

		setTableName("Accounts");
		mCurrency = new Currency();
		
	}
	
	/**
	 * Adds each row's balance, income and outcome to the totals and appends its icon, so after a
	 * full read the totals cover every returned account. It needs getSelectQuery to have run
	 * first: that resets the totals and turns mIcons from null into an empty string, which concat
	 * needs on the first row.
	 */
	@Override
	protected BZObject getObjectFromResultSet(Cursor resultSet, DatabaseHelper helper, String queryName, Boolean full)
	{
		FactBriefItem item = (FactBriefItem) super.getObjectFromResultSet(resultSet, helper, queryName, full);
		mBalance += item.getBalance();
		mIncomeActualValue += item.getIncomeActualValue();
		mOutcomeActualValue += item.getOutcomeActualValue();
		if (!item.getIcon().isEmpty())
			mIcons = mIcons.concat(item.getIcon());
		
		return item;
	}

	/**
	 * Income and outcome use the same currency cases as the balance, without rounding. They count
	 * only transactions timed between PeriodStart and PeriodEnd and, when a type list is set,
	 * matching that list. Income keeps positive amounts and outcome keeps negative ones, so
	 * outcome is zero or below. The Dates row joins only when a transaction's time is not later
	 * than now, so later transactions fail the period test and add 0.
	 */
	@Override
	protected String getSelectQuery(DatabaseHelper helper, BZEditable filter, String filterCondition,
			String filterConditionHaving)
	{
		// итоги заново накапливаются при чтении строк
		mBalance = 0; 
		mIncomeActualValue = 0;
		mOutcomeActualValue = 0;
		mIcons = "";

		// Accounts_Balance sums each actual transaction detail. When the transaction currency
		// equals both the account and report currency, the query uses round(detail × rate, 2) only
		// if it differs from Transactions_Value by 0.02 or more; otherwise it uses the stored
		// value, so 10.005 against 10.00 keeps 10.00. When only the report currency matches, it
		// uses the rounded detail value. Otherwise the amount is scaled by the account rate over
		// the report rate, with a missing rate counting as 1.
		String result = "SELECT " + 
				" A.Accounts_ID, " +
				" A.Accounts_Name, " +
				" CASE "  +  
				"\t\tWHEN A.Accounts_Icon = '' \tTHEN " + DEFAULT_ICON + " " + 
				"\tELSE A.Accounts_Icon END AS Accounts_Icon," +
				" A.Accounts_IconColor, " +
				" SUM( " + 
				"\t\tCASE " + 
				"\t\t\tWHEN T.Currencies_ID = CB.Currencies_ID AND T.Currencies_ID = C.Currencies_ID" +
				"\t\t\t\tTHEN CASE  " +  
				"\t\t\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " + 
				"\t\t\t\t\t\t - T.Transactions_Value >= 0.02 " + 
				"\t\t\t\t  OR TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " + 
				"\t\t\t\t\t\t - T.Transactions_Value <= - 0.02 " + 
				"\t\t\t\tTHEN round(TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate, 2) " + 
				"\t\t\t\tELSE T.Transactions_Value  " + 
				"\t\t\tEND" + 
				"\t\t\tWHEN T.Currencies_ID = CB.Currencies_ID " + 
				"\t\t\tTHEN round(TD.TransactionDetails_CurrencyValue, 2) " + 
				"\t\t\tELSE " + 
				"\t\t\t\tCASE  " +  
				"\t\t\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " + 
				"\t\t\t\t\t\t - T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) >= 0.02 " + 
				"\t\t\t\tOR TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " + 
				"\t\t\t\t\t\t - T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) <= - 0.02 " + 
				"\t\t\t\tTHEN round(TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate,2) * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " + 
				"\t\t\t\tELSE T.Transactions_Value * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  " + 
				"\t\t\tEND"+ 
				"\t\tEND " + 
				") AS Accounts_Balance, " +  
				" SUM(  " + 
				"\tCASE " + 
				"\t\t\tWHEN T.Transactions_Time >= Dates.PeriodStart AND T.Transactions_Time <= Dates.PeriodEnd" + addBudgetItemsConstraint() + 
				"\t\t\tTHEN  " + 
				"\t\t\t\tCASE " + 
				"\t\t\t\t\tWHEN T.Currencies_ID = CB.Currencies_ID AND T.Currencies_ID = C.Currencies_ID" + 
				"\t\t\t\t\tTHEN " + 
				"\t\t\t\t\t\tCASE " + 
				"\t\t\t\t\t\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate > 0 " + 
				"\t\t\t\t\t\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " + 
				"\t\t\t\t\t\t\tELSE 0 " + 
				"\t\t\t\t\t\tEND " + 
				"\t\t\t\t\tWHEN T.Currencies_ID = CB.Currencies_ID " + 
				"\t\t\t\t\tTHEN " + 
				"\t\t\t\t\t\tCASE " + 
				"\t\t\t\t\t\t\tWHEN TD.TransactionDetails_CurrencyValue > 0 " + 
				"\t\t\t\t\t\t\tTHEN TD.TransactionDetails_CurrencyValue " + 
				"\t\t\t\t\t\t\tELSE 0 " + 
				"\t\t\t\t\t\tEND " + 
				"\t\t\t\t\tELSE  " + 
				"\t\t\t\t\t\tCASE " + 
				"\t\t\t\t\t\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " + 
				"\t\t\t\t\t\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " + 
				"\t\t\t\t\t\t\tELSE 0 " + 
				"\t\t\t\t\t\tEND " + 
				"\t\t\t\tEND " + 
				"\t\t\tELSE 0" +   
				"\t\tEND " + 
				") AS Accounts_IncomeActualValue, " +  
				" SUM( " + 
				"\tCASE " + 
				"\t\t\tWHEN T.Transactions_Time >= Dates.PeriodStart AND T.Transactions_Time <= Dates.PeriodEnd" + addBudgetItemsConstraint() + 
				"\t\t\tTHEN " + 
				"\t\t\t\tCASE " + 
				"\t\t\t\t\tWHEN T.Currencies_ID = CB.Currencies_ID AND T.Currencies_ID = C.Currencies_ID" + 
				"\t\t\t\t\tTHEN " + 
				"\t\t\t\t\t\tCASE " + 
				"\t\t\t\t\t\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate > 0 " + 
				"\t\t\t\t\t\t\tTHEN 0 " + 
				"\t\t\t\t\t\t\tELSE TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " + 
				"\t\t\t\t\t\tEND " + 
				"\t\t\t\t\tWHEN T.Currencies_ID = CB.Currencies_ID " + 
				"\t\t\t\t\tTHEN " + 
				"\t\t\t\t\t\tCASE " + 
				"\t\t\t\t\t\t\tWHEN TD.TransactionDetails_CurrencyValue > 0 " + 
				"\t\t\t\t\t\t\tTHEN 0 " + 
				"\t\t\t\t\t\t\tELSE TD.TransactionDetails_CurrencyValue " + 
				"\t\t\t\t\t\tEND " + 
				"\t\t\t\t\tELSE  " + 
				"\t\t\t\t\t\tCASE " + 
				"\t\t\t\t\t\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " + 
				"\t\t\t\t\t\t\tTHEN 0 " + 
				"\t\t\t\t\t\t\tELSE TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " + 
				"\t\t\t\t\t\tEND " + 
				"\t\t\t\tEND " + 
				"\t\t\tELSE 0" +   
				"\t\tEND " + 
				") AS Accounts_OutcomeActualValue " +
				" FROM Accounts A" + 
				"\t\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID)" +
				"\t\tLEFT JOIN Transactions T ON (A.Accounts_ID = T.Accounts_ID AND T.Transactions_Planned = 0) " + 
				" \tLEFT JOIN" + 
				"     ( SELECT " + formatCalendar(mPeriodStart) + " AS PeriodStart, " + formatCalendar(mPeriodEnd) + " AS PeriodEnd, " +
				"      \tCAST ( strftime( '%Y%m%d%H%M%S', 'now', 'localtime' )  AS INTEGER) AS CurrentTime " +
				"  ) AS Dates ON (T.Transactions_Time <= Dates.CurrentTime) " + 
				"\t\tLEFT JOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " +
				"\t\tLEFT JOIN Currencies CB ON (CB.Currencies_ID = " + mCurrency.getID() + ") " +
				"\t\tLEFT JOIN TransactionDetails TD ON (T.Transactions_ID = TD.Transactions_ID)" + addBudgetItemsJoin() + 
				" WHERE A.Accounts_Archived = 0 ";
		
		// BudgetItems is left-joined, so this test also drops rows that have no budget item, and
		// an account with no flagged rows returns no row.
		if (!mBalanceContainsCreditLimit)
			result += "\t\tAND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1) ";
		
		// The condition is appended to WHERE, so it filters single rows before grouping.
		if (filterConditionHaving != null && !filterConditionHaving.isEmpty())
			result += " AND " + filterConditionHaving; 
		
		result += " GROUP BY " + 
				" A.Accounts_ID, " +
				" A.Accounts_Name, " +
				" CASE "  +  
				"\t\tWHEN A.Accounts_Icon = '' \tTHEN " + DEFAULT_ICON + " " + 
				"\tELSE A.Accounts_Icon END, A.Accounts_IconColor ";
		
		result += " ORDER BY A.Accounts_Name";
		
		return result;
	}
	

	
	/**
	 * The constraint goes into both period tests, so it narrows income and outcome but never the
	 * balance. The ids are compared with Eliminable plus one, so a list of 1 keeps only items
	 * whose Eliminable is 0.
	 */
	private String addBudgetItemsConstraint()
	{
		String result = "";
		if (mTransactionTypeIds != null)
			result += " AND BI.BudgetItems_Eliminable + 1 IN (" + mTransactionTypeIds + ")";
		
		return result;
		
	}

	private String addBudgetItemsJoin()
	{
		String result = " LEFT JOIN BudgetItems BI ON (BI.BudgetItems_ID = TD.BudgetItems_ID )";
		
		return result;
		
	}
	
	@Override
	protected String getTableAliasForField(String field)
	{
		return "A";
	}

	public Currency getCurrency()
	{
		return mCurrency;
	}
	
	/**
	 * Reads the currency row by its stored ID on first use, because setCurrency copies only the
	 * ID.
	 */
	public Currency getCurrency(DatabaseHelper dbHelper)
	{
		if (!mCurrency.getSelectedFromDB())
			mCurrency.selectID(dbHelper, mCurrency.getID());
		
		return mCurrency;
	}

	public void setCurrency(Currency mCurrency)
	{
		this.mCurrency.setID(mCurrency.getID());
	}
	
	public double getIncomeActualValue()
	{
		return mIncomeActualValue;
	}

	
	public double getOutcomeActualValue()
	{
		return mOutcomeActualValue;
	}
	
	public double getBalance()
	{
		return mBalance;
	}
	
	public String getIcons()
	{
		return mIcons;
	}
	
	/**
	 * Unlike getIcons, this keeps only accounts with nonzero income or outcome in the period, and
	 * it skips empty icons.
	 */
	public String getIncomeOutcomeIcons()
	{
		String result = "";
		for (int i = 0; i < this.getCount(); i++)
		{
			FactBriefItem item = (FactBriefItem) this.getObject(i);
			if (item.getIncomeActualValue() != 0 || item.getOutcomeActualValue() != 0)
				if (!item.getIcon().isEmpty())
					result += item.getIcon();
		}
		
		return result;
	}
	
	public void setCurrencyId(DatabaseHelper helper, long id)
	{
		mCurrency.selectID(helper, id);
	}

	/**
	 * The period code is narrowed to int. Until this method is called, both bounds format as the
	 * current moment.
	 */
	public void setPeriod(long period)
	{
		mPeriodStart = Period.getPeriodStart((int) period);
		mPeriodEnd = Period.getPeriodEnd((int) period);
	}
	
	/**
	 * The pattern matches strftime's '%Y%m%d%H%M%S', so the bounds compare in time order as
	 * integers with Transactions_Time and CurrentTime.
	 */
	private SimpleDateFormat getDateFormat()
	{
		if (mDateFormat == null)
			mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		
		return mDateFormat;
	}
	
	private String formatCalendar(Calendar period)
	{
		// без периода берётся текущий момент
		SimpleDateFormat dateFormat = getDateFormat();
		if (period == null)
			return dateFormat.format(new Date().getTime());
		else
			return dateFormat.format(period.getTime());
	}

	public void setTransactionTypeIds(String transactionTypeIds)
	{
		mTransactionTypeIds = transactionTypeIds;
	}

	public void setBalanceContainsCreditLimit(boolean isBalanceContainsCreditLimit)
	{
		mBalanceContainsCreditLimit = isBalanceContainsCreditLimit;
	}

}
