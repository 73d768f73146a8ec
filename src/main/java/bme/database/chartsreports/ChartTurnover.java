/*
 * Turnover node for charts that has context help turned off and uses ChartTurnovers as its child
 * collection.
 */
package bme.database.chartsreports;

import bme.database.reports.Turnover;

public class ChartTurnover extends Turnover
{
	
	@Override
	public boolean getContextHelpSupported(){return false;}

	@Override
	protected ChartTurnovers instaniateChildren()
	{
		return new ChartTurnovers();
	}

}
