/*
 * Payment-schedule list of plan turnovers from Transactions, defaulting to per-day mode with
 * currencies as children, exported under a fixed file name.
 */
package bme.database.reports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZEditable;
import bme.ui.preferences.AppPreferences;

public class PaymentSchedules extends PlanTotalTurnovers
{

	public PaymentSchedules()
	{
		super();
		setTableName("Transactions");
	}
	


	/**
	 * Only in a periodical children mode, this keeps rows whose absolute income or outcome exceeds
	 * the money epsilon from preferences. Otherwise it returns an empty string.
	 */
	@Override
	protected String getSQLQueryAggregatesRestrictions(Context context, BZEditable parentFilters, String valueField, String currenciesId)
	{
		String result = "";
		if (isModePeriodical(getChildrensMode()))
		{
			String decimalEpsilon = AppPreferences.getMoneyEpsilon(context);
				result =  
		"     ABS(Transactions_IncomeValue)  > " + decimalEpsilon +
		" OR ABS(Transactions_OutcomeValue) > " + decimalEpsilon;
		}
		
		return result;
		
	}
	
	@Override
	protected String getExportStableFileName()
	{
		String result;
		result = "PaymentsSchedule";
		return result;
	}

	@Override
	protected int getDefaultChildrensMode()
	{
		return R.string.bz_currencies;
	}

	@Override
	public int getEmptyDescriptionResourceId()
	{
		return R.string.content_schedule;
	}


	@Override
	protected int getDefaultMode()
	{
		return R.string.tab_planfact_days;
	}

}
