/*
 * Builds the pie chart's aggregate as a sum of absolute amounts, so signs don't cancel: amounts
 * -30 and 20 give a slice of 50, not -10.
 */
package bme.database.chartsmp;

import bme.database.basecharts.PieBaseChartDataset;
import bme.database.filter.BZFilters;

/**
 * DistributionPieDataset is used to show distribution pie
 */
public class DistributionPieDataset extends PieBaseChartDataset
{
	@Override
	protected String getSQLQueryAggregates(BZFilters filters, String valueField, String currencyExpression)
	{
		return " SUM( abs(" + valueField + currencyExpression + ")) AS Transactions_Value";
	}
}
