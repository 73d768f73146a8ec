/*
 * Splits the stack-bar aggregate into a positive-amount sum, a non-positive sum and their net
 * total, each over the value field with the currency expression appended.
 */
package bme.database.chartsmp;

import bme.database.basecharts.StackBarBaseChartDataset;
import bme.database.filter.BZFilters;

/**
 * TurnoversStackBarDataset is used to show turnovers stack bar
 */
public class TurnoversStackBarDataset extends StackBarBaseChartDataset
{
	@Override
	protected String getSQLQueryAggregates(BZFilters filters, String valueField, String currencyExpression)
	{		
		// Zero falls in the outcome branch but adds nothing, so amounts 50, -20 and -10 give
		// income 50, outcome -30 and value 20.
		return " SUM( " +
		"\t\tCASE " +
		"\t\t\tWHEN " + valueField + currencyExpression + "  > 0 " +
		"\t\t\tTHEN " + valueField + currencyExpression +
		"\t\t\tELSE 0 " +
		"\t\tEND ) AS Transactions_IncomeValue, " +
		" SUM(" +
		"\t\tCASE " +
		"\t\t\tWHEN " + valueField + currencyExpression + "  > 0 " +
		"\t\t\tTHEN 0 " +
		"\t\t\tELSE " + valueField + currencyExpression +
		"\t\tEND ) AS Transactions_OutcomeValue, " +
		" SUM(" + valueField + currencyExpression + ") AS Transactions_Value ";
		
	}
}
