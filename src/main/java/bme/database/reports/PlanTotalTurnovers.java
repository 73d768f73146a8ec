/*
 * Builds the SQL for a totals report that mixes history with plans. A transaction counts when it
 * is actual and dated at or before now, or planned and dated after now. A one-row join supplies
 * the current time. The aggregates turn the counted rows into opening balance, income, outcome and
 * closing balance, and the restriction is true only when one of those four exceeds the money
 * epsilon. Archived accounts and budget items that are neither income nor outcome are left out,
 * and filters keyed "mPlanned" are switched off.
 */
package bme.database.reports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItems;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.ui.preferences.AppPreferences;

public class PlanTotalTurnovers extends TotalsReportItems {

	public PlanTotalTurnovers() {
		super();
	}
	
	/**
	 * Получение полей соединения относительно базовой таблицы БД
	 * 
	 * @return Строку с полями JOIN запроса по выборке данных
	 */
	@Override
	protected String getSQLQueryJoin() {
		
		// Joining a single-row subquery on 1 = 1 attaches CurrentTime to every transaction row
		// without changing the row count. strftime with '%Y%m%d%H%M%S' packs local date and time
		// into one integer whose digit order follows time order, so comparing it with
		// T.Transactions_Time only works if that column uses the same layout.
		return " JOIN "+
				"    ( SELECT "+ 
				"      \tCAST ( strftime( '%Y%m%d%H%M%S', 'now', 'localtime' )  AS INTEGER) AS CurrentTime "+
				"    ) AS Dates ON (1 = 1) ";
	}
	
	/**
	 * Возвращает строку SQL-запроса
	 * 
	 * @return Строку SQL запроса с агрегатами
	 */
	@Override
	protected String getSQLQueryAggregates(BZEditable parentFilters, String valueField, String currenciesIdField) {

		// The outer condition takes actual rows up to now and planned rows after now, so a planned
		// row dated yesterday or an actual row dated tomorrow counts nowhere. For counted rows,
		// the rounded valueField expression is used when it differs from T.Transactions_Value by
		// 0.02 or more; otherwise the stored value is used. Final sums that amount over all
		// counted rows, and Start subtracts the in-period value from it. Income and Outcome take
		// the positive and negative in-period values. Example: counted rows of 100 before the
		// period and +50 and -30 inside it give Final 120, Start 100, Income 50 and Outcome -30.
		return " SUM( "+
				"\tCASE "+
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) "+
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime)  "+
				"\tTHEN CASE  "+
				"\t\tWHEN "+valueField+currenciesIdField+" - T.Transactions_Value "+currenciesIdField+" >= 0.02 "+
				"\t\tOR "+valueField+currenciesIdField+" - T.Transactions_Value "+currenciesIdField+" <= - 0.02 "+
				"\t\tTHEN round("+valueField+",2)"+currenciesIdField+" "+
				"\t\tELSE T.Transactions_Value "+currenciesIdField+" "+
				"\tEND  "+
				"\tELSE 0  END  "+
				"\t- "+
				"\tCASE "+
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) "+
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime)  "+
				"\tTHEN CASE "+
				"\t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "+
				"\t\t\tTHEN "+valueField+currenciesIdField+
				"\t\t\tELSE 0 "+
				"\t\tEND  "+
				"\tELSE 0  END ) AS Transactions_StartValue, " +

				" SUM( "+
				"\tCASE "+
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) "+
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime)  "+
				"\tTHEN CASE "+
				"\t\t\tWHEN "+valueField+currenciesIdField+"  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "+
				"\t\t\tTHEN "+valueField+currenciesIdField+
				"\t\t\tELSE 0 "+
				"\t\tEND  "+
				"\tELSE 0  END ) AS Transactions_IncomeValue, " +
				
				" SUM("+
				"\tCASE "+
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) "+
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime)  "+
				"\tTHEN CASE "+
				"\t\t\tWHEN "+valueField+currenciesIdField+"  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "+
				"\t\t\tTHEN "+valueField+currenciesIdField+
				"\t\t\tELSE 0 "+
				"\t\tEND  "+
				"\tELSE 0  END ) AS Transactions_OutcomeValue, " +
				
				" SUM( "+
				"\tCASE "+
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) "+
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime)  "+
				"\tTHEN CASE  "+
				"\t\tWHEN "+valueField+currenciesIdField+" - T.Transactions_Value "+currenciesIdField+" >= 0.02 "+
				"\t\t\tOR "+valueField+currenciesIdField+" - T.Transactions_Value "+currenciesIdField+" <= - 0.02 "+
				"\t\tTHEN round("+valueField+",2)"+currenciesIdField+" "+
				"\t\tELSE T.Transactions_Value "+currenciesIdField+" "+
				"\tEND  "+
				"\tELSE 0  END ) AS Transactions_FinalValue ";
	}
	
	@Override
	protected String getSQLQueryAggregatesRestrictions(Context context,
			BZEditable parentFilters, String valueField, String currenciesId) {

		// The epsilon is inserted into the SQL text as given, so the preference must hold a plain
		// numeric literal.
		String sEpsilon = AppPreferences.getMoneyEpsilon(context);
		
		// НАЧАЛО
		return " ABS(  SUM( "+
				"\tCASE "+
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) "+
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime)  "+
				"\tTHEN CASE  "+
				"\t\tWHEN "+valueField+currenciesId+" - T.Transactions_Value "+currenciesId+" >= 0.02 "+
				"\t\tOR "+valueField+currenciesId+" - T.Transactions_Value "+currenciesId+" <= - 0.02 "+
				"\t\tTHEN round("+valueField+",2)"+currenciesId+" "+
				"\t\tELSE T.Transactions_Value "+currenciesId+" "+
				"\tEND  "+
				"\tELSE 0  END  "+
				"\t- "+
				"\tCASE "+
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) "+
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime)  "+
				"\tTHEN CASE "+
				"\t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "+
				"\t\t\tTHEN "+valueField+currenciesId+
				"\t\t\tELSE 0 "+
				"\t\tEND  "+
				"\tELSE 0  END  ) ) > "+sEpsilon+" OR" +
				
				// ПРИХОД
				" ABS(  SUM( "+
				"\tCASE "+
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) "+
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime)  "+
				"\tTHEN CASE "+
				"\t\t\tWHEN "+valueField+currenciesId+"  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "+
				"\t\t\tTHEN "+valueField+currenciesId+
				"\t\t\tELSE 0 "+
				"\t\tEND  "+
				"\tELSE 0  END  ) ) > "+sEpsilon+" OR" +
				
				// РАСХОД 
				" ABS(  SUM("+
				"\tCASE "+
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) "+
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime)  "+
				"\tTHEN CASE "+
				"\t\t\tWHEN "+valueField+currenciesId+"  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "+
				"\t\t\tTHEN "+valueField+currenciesId+
				"\t\t\tELSE 0 "+
				"\t\tEND  "+
				"\tELSE 0  END  ) ) > "+sEpsilon+" OR" +
				
				// СТАЛО
				" ABS(  SUM( "+
				"\tCASE "+
				"\t\tWHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= Dates.CurrentTime) "+
				"\t\t\t\tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > Dates.CurrentTime)  "+
				"\tTHEN CASE  "+
				"\t\tWHEN "+valueField+currenciesId+" - T.Transactions_Value "+currenciesId+" >= 0.02 "+
				"\t\t\tOR "+valueField+currenciesId+" - T.Transactions_Value "+currenciesId+" <= - 0.02 "+
				"\t\tTHEN round("+valueField+",2)"+currenciesId+" "+
				"\t\tELSE T.Transactions_Value "+currenciesId+" "+
				"\tEND  "+
				"\tELSE 0  END  ) ) > "+sEpsilon;				
	}
	
	@Override
	public void beforeSetFilters(BZFilters filters){
		
		for(BZFilter filter : filters.getFilters()){
			
			// The planned flag already decides inclusion together with the current time, so a
			// separate filter on it is turned off.
			if(filter.getKey().equals("mPlanned")){ // нам не годится отбор "осуществлённые" / "неосуществлённые"
				filter.setActive(false);
			}
		}		
	}
	
	@Override
	protected int getDefaultChildrensMode() {
		// String resource id of the default mode for child rows.
		return R.string.bz_accounts;
	}

	@Override
	public int getEmptyDescriptionResourceId() {
		return R.string.content_totals_and_turnovers;
	}

	@Override
	protected String getExportStableFileName() {
		return "PlannedTotalsAndTurnovers";
	}
	
	/**
	 * Получение дополнительных условий для отбора данных
	 * 
	 * @return Строку с условиями SQL запроса по выборке данных
	 */
	@Override
	protected String getSQLQueryRestrictions() {
		
		// Relies on the surrounding query providing aliases A and BI. Archived accounts are
		// excluded, and a budget item passes when it is flagged as income, as outcome, or as both.
		return "A.Accounts_Archived = 0 AND " + 
				"(BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)";
	}
}
