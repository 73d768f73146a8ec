/*
 * Turnover node whose child collection is a BarChartTurnovers.
 */
package bme.database.chartsreports;

public class BarChartTurnover extends ChartTurnover
{

	@Override
	protected BarChartTurnovers instaniateChildren()
	{
		return new BarChartTurnovers();
	}
	
}
