/*
 * Total-turnover node for line charts that adds four planned values read from database columns.
 */
package bme.database.chartsreports;

import bme.database.reports.TotalTurnover;

import java.util.LinkedHashMap;

public class LineChartTotalTurnover extends TotalTurnover
{

	@Override
	protected LineChartTotalTurnovers instaniateChildren()
	{
		return new LineChartTotalTurnovers();
	}

	
	
	private double mPlannedIncomeValue;
	private double mPlannedOutcomeValue;
	private double mPlannedStartValue;
	private double mPlannedFinalValue;

	@Override
	protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> result)
	{

		super.initDBReadOnlyFieldsMap(result);
		result.put("mPlannedIncomeValue", "Transactions_PlannedIncomeValue");
		result.put("mPlannedOutcomeValue", "Transactions_PlannedOutcomeValue");
		result.put("mPlannedStartValue", "Transactions_PlannedStartValue");
		result.put("mPlannedFinalValue", "Transactions_PlannedFinalValue");
	}


	/**
	 * Returns 0 until the mapped column value has been loaded into the field.
	 */
	public double getPlannedFinalValue()
	{
		return mPlannedFinalValue;
	}
	
	
	@Override
	public boolean getContextHelpSupported(){return false;}
	
}
