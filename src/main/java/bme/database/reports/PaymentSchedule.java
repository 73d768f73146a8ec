/*
 * Plan-turnover row read from Transactions, kept after selection only when income or outcome is
 * nonzero.
 */
package bme.database.reports;

import bme.database.filter.BZFilters;

public class PaymentSchedule extends PlanTotalTurnover
{

	public PaymentSchedule()
	{

		super();

		setTableName("Transactions");
		
	}
	
	@Override
	public boolean matchAfterSelectFilter(BZFilters filters)
	{
		return getIncomeValue() != 0 || getOutcomeValue() != 0;
	}

}
