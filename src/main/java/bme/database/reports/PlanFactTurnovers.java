/*
 * Builds the plan-versus-actual turnover report over the Transactions table. The SQL aggregate
 * fragment splits each group's sums into actual income and outcome, planned income and outcome,
 * and the differences between them. Each row read back comes from the base class as a
 * PlanFactTurnover. While rows are read, the largest and smallest income and outcome deviations
 * are tracked in fields that beforeGetObjectsFromResultSet resets, so that reset has to come
 * before the rows of a load. Filters keyed "mPlanned" are switched off, because the query itself
 * needs both planned and actual rows.
 */
package bme.database.reports;

import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.basereports.ExpandableReportItems;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;
import bme.ui.view.BZAppColors;

// "Бюджет" -> "Факт"
public class PlanFactTurnovers extends ExpandableReportItems {

	// Агрегаты для "максимального / минимального отклонения"
	private double mMaxIncomeDeviation;
	private double mMinIncomeDeviation;
	private double mMaxOutcomeDeviation;
	private double mMinOutcomeDeviation;
	
	// Цвета
	private int mBgDevOutcomeNegative;
	private int mBgDevOutcomePositive;
	private int mBgDevIncomeNegative;
	private int mBgDevIncomePositive;
	/**
	 * Stays 0 until setColors fills it, and setColors reads that 0 as the sign that the colour
	 * fields have not been set yet.
	 */
	private int mNegativeColor;
	private int mOutcomeColor;
	private int mIncomeColor;
	
	public PlanFactTurnovers() {
		super();
		setTableName("Transactions");
	}

	/**
	 * Возвращает строку SQL-запроса
	 * 
	 * @return Строку SQL запроса с агрегатами
	 */
	@Override
	protected String getSQLQueryAggregates(BZEditable parentFilters, String valueField, String currenciesIdField) {

		// Rows flagged Transactions_Planned = 1 go only to the planned sums, and rows flagged 0 go
		// only to the actual sums. Within each, a positive value counts as income, and zero or
		// negative counts as outcome. Each deviation is actual minus planned. Example: actual +100
		// and -40 with planned +120 and -50 give IncomeActual 100, OutcomeActual -40,
		// IncomePlanned 120, OutcomePlanned -50, IncomeDeviation -20 and OutcomeDeviation 10.
		return " SUM(  " +
				"\tCASE " +
				"\t\t\tWHEN T.Transactions_Planned = 1 " +
				"\t\t\tTHEN 0 " +
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN "+valueField+currenciesIdField+"  > 0 " +
				"\t\t\t\t\tTHEN "+valueField+currenciesIdField +
				"\t\t\t\t\tELSE 0 " +
				"\t\t\t\tEND " +
				"\t\tEND ) AS Transactions_IncomeActualValue, " +
				
				" SUM( " +
				"\tCASE " +
				"\t\t\tWHEN T.Transactions_Planned = 1 " +
				"\t\t\tTHEN 0 " +
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN "+valueField+currenciesIdField+"  > 0 " +
				"\t\t\t\t\tTHEN 0 " +
				"\t\t\t\t\tELSE "+valueField+currenciesIdField +
				"\t\t\t\tEND " +
				"\t\tEND ) AS Transactions_OutcomeActualValue, " +
				
				" SUM(  " +
				"\tCASE " +
				"\t\t\tWHEN T.Transactions_Planned = 0 " +
				"\t\t\tTHEN 0 " +
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN "+valueField+currenciesIdField+" > 0 " +
				"\t\t\t\t\tTHEN "+valueField+currenciesIdField +
				"\t\t\t\t\tELSE 0 " +
				"\t\t\t\tEND " +
				"\t\tEND ) AS Transactions_IncomePlannedValue, " +
				
				" SUM( " +
				"\tCASE " +
				"\t\t\tWHEN T.Transactions_Planned = 0 " +
				"\t\t\tTHEN 0 " +
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN "+valueField+currenciesIdField+" > 0 " +
				"\t\t\t\t\tTHEN 0 " +
				"\t\t\t\t\tELSE "+valueField+currenciesIdField +
				"\t\t\t\tEND " +
				"\t\tEND ) AS Transactions_OutcomePlannedValue, " +
				
				" SUM(  " +
				"\tCASE " +
				"\t\t\tWHEN T.Transactions_Planned = 1 " +
				"\t\t\tTHEN 0 " +
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN "+valueField+currenciesIdField+"  > 0 " +
				"\t\t\t\t\tTHEN "+valueField+currenciesIdField +
				"\t\t\t\t\tELSE 0 " +
				"\t\t\t\tEND " +
				"\t\tEND ) "+

				"  -  SUM(  " +
				"\tCASE " +
				"\t\t\tWHEN T.Transactions_Planned = 0 " +
				"\t\t\tTHEN 0 " +
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN "+valueField+currenciesIdField+" > 0 " +
				"\t\t\t\t\tTHEN "+valueField+currenciesIdField +
				"\t\t\t\t\tELSE 0 " +
				"\t\t\t\tEND " +
				"\t\tEND ) AS Transactions_IncomeDeviationValue, " +

				" SUM( " +
				"\tCASE " +
				"\t\t\tWHEN T.Transactions_Planned = 1 " +
				"\t\t\tTHEN 0 " +
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN "+valueField+currenciesIdField+"  > 0 " +
				"\t\t\t\t\tTHEN 0 " +
				"\t\t\t\t\tELSE "+valueField+currenciesIdField +
				"\t\t\t\tEND " +
				"\t\tEND ) "+

				"  -  SUM( " +
				"\tCASE " +
				"\t\t\tWHEN T.Transactions_Planned = 0 " +
				"\t\t\tTHEN 0 " +
				"\t\t\tELSE " +
				"\t\t\t\tCASE " +
				"\t\t\t\t\tWHEN "+valueField+currenciesIdField+" > 0 " +
				"\t\t\t\t\tTHEN 0 " +
				"\t\t\t\t\tELSE "+valueField+currenciesIdField +
				"\t\t\t\tEND " +
				"\t\tEND ) AS Transactions_OutcomeDeviationValue ";
	}

	@Override
	protected void beforeGetObjectsFromResultSet() {

		// Starting at 0 rather than at the first row's value means the maximum never drops below 0
		// and the minimum never rises above 0: deviations 5 and 8 leave max 8 and min 0. Without
		// this reset, extremes from an earlier load would carry into the next one.
		mMaxIncomeDeviation = 0.00;
		mMinIncomeDeviation = 0.00;
		mMaxOutcomeDeviation = 0.00;
		mMinOutcomeDeviation = 0.00;
		
	}
	
	@Override
	protected BZObject getObjectFromResultSet(Cursor resultSet,
			DatabaseHelper databaseHelper, String queryName,
			Boolean full) {
		
		// The cast requires the base class to build a PlanFactTurnover here; any other type throws
		// ClassCastException. Each row then widens the running extremes, so after the last row
		// they cover every deviation read since the reset.
		PlanFactTurnover pfto = (PlanFactTurnover)super.getObjectFromResultSet(resultSet, databaseHelper, queryName, full);

		mMaxIncomeDeviation = Math.max(mMaxIncomeDeviation, pfto.getIncomeDeviationValue());
		mMinIncomeDeviation = Math.min(mMinIncomeDeviation, pfto.getIncomeDeviationValue());

		mMaxOutcomeDeviation = Math.max(mMaxOutcomeDeviation, pfto.getOutcomeDeviationValue());
		mMinOutcomeDeviation = Math.min(mMinOutcomeDeviation, pfto.getOutcomeDeviationValue());

		return pfto;
	}
	
	/**
	 * These getters hold meaningful extremes only after rows have been read; before that they
	 * return 0.
	 */
	public double getMaxIncomeDeviation() {
		return mMaxIncomeDeviation;
	}

	public double getMinIncomeDeviation() {
		return mMinIncomeDeviation;
	}

	public double getMaxOutcomeDeviation() {
		return mMaxOutcomeDeviation;
	}

	public double getMinOutcomeDeviation() {
		return mMinOutcomeDeviation;
	}

	/**
	 * Fills the colour fields from BZAppColors once; later calls find mNegativeColor non-zero and
	 * change nothing.
	 */
	private void setColors(Context context){

		if(mNegativeColor == 0){ // если ещё не проинициализированы цвета
			mNegativeColor = BZAppColors.NEGATIVE_AMOUNT_COLOR;
			mOutcomeColor = BZAppColors.OUTCOME_TEXT_COLOR;
			mIncomeColor = BZAppColors.INCOME_TEXT_COLOR;
			mBgDevOutcomeNegative = BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_NEGATIVE;
			mBgDevOutcomePositive =  BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_POSITIVE;
			mBgDevIncomeNegative = BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE;
			mBgDevIncomePositive=  BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE;
		}
		
	}
	
	@Override
	public void beforeSetFilters(BZFilters filters){
		
		for(BZFilter filter : filters.getFilters()){
			
			// The aggregates separate planned rows from actual ones themselves, so both kinds have
			// to reach the query; every other filter keeps its state.
			if(filter.getKey().equals("mPlanned")){ // нам не годится отбор "осуществлённые" / "неосуществлённые"
				filter.setActive(false);
			}
		}		
	}

	@Override
	protected int getDefaultChildrensMode() {
		// String resource ids serve as the default mode for child rows here and for the top level
		// in getDefaultMode.
		return R.string.bz_budget_items;
	}

	@Override
	protected int getDefaultMode() {
		return R.string.bz_budgets;
	}
	
	@Override
	public int getEmptyDescriptionResourceId() {
		return R.string.content_plan_fact;
	}

	@Override
	protected String getExportStableFileName() {
		// A fixed literal, so the export file name does not depend on string resources.
		return "PlanFactTurnover";
	}

	@Override
	public int getGlobalPreferenceId() {
		return R.xml.preferences_main_view_reports_plan_fact;
	}
}
