/*
 * Builds a plan-versus-actual summary of transaction details. initFields maps each result column
 * alias to a localized caption, and getSelectQuery produces SQL that emits those same aliases. The
 * query converts each detail amount into its budget's currency, splits it into income or outcome
 * by sign and into actual or planned by the planned flag, then sums per period and dimension.
 * Year, month, week and day period columns are emitted together on each row and all take part in
 * the grouping. A caller-supplied WHERE fragment is placed ahead of the grouping.
 */
package bme.web.models;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import java.util.LinkedHashMap;

/**
 * Changes only the caption map and the SQL text of the parent.
 */
public class PlanFactChart extends PlanFact
{
    /**
     * Keys must equal the aliases produced by getSelectQuery, or a caption has no matching column.
     * The LinkedHashMap keeps insertion order, so captions come out in the order of the put calls
     * below.
     */
    @Override
    protected void initFields(Context context, LinkedHashMap<String, String> fields)
    {
        fields.put("Transactions_PeriodYear", context.getString(R.string.bz_web_plan_fact_period_year));
        fields.put("Transactions_PeriodMonth", context.getString(R.string.bz_web_plan_fact_period_month));
        fields.put("Transactions_PeriodWeek", context.getString(R.string.bz_web_plan_fact_period_week));
        fields.put("Transactions_PeriodDay", context.getString(R.string.bz_web_plan_fact_period_day));

        fields.put("Transactions_Planned", context.getString(R.string.transaction_planned));
        fields.put("Transactions_Eliminable", context.getString(R.string.budgetitems_eliminable));

        fields.put("TransactionsCurrencies_Name", context.getString(R.string.transaction_currency));
        fields.put("Budgets_Name", context.getString(R.string.bz_budget));
        fields.put("Accounts_Name", context.getString(R.string.bz_account));
        fields.put("BudgetItems_Name", context.getString(R.string.bz_budget_item));
        fields.put("Projects_Name", context.getString(R.string.bz_project));
        fields.put("Contractors_Name", context.getString(R.string.bz_contractor));
        fields.put("Units_Name", context.getString(R.string.bz_unit));

        fields.put("Transactions_IncomeActualValue", context.getString(R.string.bz_web_plan_fact_income_actual_value));
        fields.put("Transactions_OutcomeActualValue", context.getString(R.string.bz_web_plan_fact_outcome_actual_value));
        fields.put("Transactions_IncomePlannedValue", context.getString(R.string.bz_web_plan_fact_income_planned_value));
        fields.put("Transactions_OutcomePlannedValue", context.getString(R.string.bz_web_plan_fact_outcome_planned_value));
        // Both deviation columns share one caption string, so their headers read the same. They
        // differ only in which sign of amount they sum.
        fields.put("Transactions_IncomeDeviation", context.getString(R.string.bz_web_plan_fact_deviation));
        fields.put("Transactions_OutcomeDeviation", context.getString(R.string.bz_web_plan_fact_deviation));
    }

    /**
     * Each amount column converts a detail value as currency value × transaction currency rate ×
     * account currency rate ÷ budget currency rate, counting a null account or budget rate as 1;
     * for example 10 × 2 × 3 ÷ 6 = 10. A positive result counts as income. Anything else counts as
     * outcome with its sign flipped, so a converted -10 adds 10 to outcome. Actual columns add 0
     * for rows with Transactions_Planned = 1, and planned columns add 0 for rows with 0. Each CASE
     * result is cast to REAL before summing.
     */
    @Override
    protected String getSelectQuery(String columns, String where)
    {
        // Deviation columns multiply by (-2 × planned + 1), which is 1 for actual rows and -1 for
        // planned ones. Income deviation is therefore actual minus planned income. Outcome
        // deviation sums negative amounts with that factor, so an actual -10 adds -10 and a
        // planned -12 adds 12, giving 2. Period keys read Transactions_Date as YYYYMMDD, with
        // characters 1-4 the year, 5-6 the month and 7-8 the day, joined by dashes. The week key
        // passes the rebuilt YYYY-MM-DD to strftime '%Y-%W': the year plus a Monday-based week
        // number. All joins are inner, so a row missing any joined record is dropped.
        String query =
            " SELECT " +
            "	substr(T.Transactions_Date, 1, 4) AS Transactions_PeriodYear, " +
            " substr(T.Transactions_Date, 1, 4)" +
            "	|| '-'" +
            "	|| substr(T.Transactions_Date, 5, 2) " +
            "		AS Transactions_PeriodMonth, " +
            "	strftime('%Y-%W', " +
            "		substr(T.Transactions_Date, 1, 4) || '-' || " +
            "		substr(T.Transactions_Date, 5, 2) || '-' || " +
            "		substr(T.Transactions_Date, 7, 2) " +
            "		) " +
            "				AS Transactions_PeriodWeek, " +
            " substr(T.Transactions_Date, 1, 4)" +
            "	|| '-'" +
            "	|| substr(T.Transactions_Date, 5, 2)" +
            "	|| '-'" +
            "   || substr(T.Transactions_Date, 7, 2)" +
            "		AS Transactions_PeriodDay, " +
            "	T.Transactions_Planned, " +
            "	B.Budgets_Name || ', ' || CB.Currencies_Name AS Budgets_Name, " +
            "	A.Accounts_Name || ', ' || C.Currencies_Name AS Accounts_Name, " +
            "	P.Projects_Name, " +
            "	CS.Contractors_Name, " +
            "	BI.BudgetItems_Name, " +
            "	U.Units_Name, " +
            "	CT.Currencies_Name AS TransactionsCurrencies_Name, " +
            "	BI.BudgetItems_Eliminable AS Transactions_Eliminable, " +
            " SUM( CAST( " +
            "	" +
            "		CASE " +
            "			WHEN T.Transactions_Planned = 1 " +
            "			THEN 0 " +
            "			ELSE " +
            "				CASE " +
            "					WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
            "					THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
            "					ELSE 0  " +
            "				END " +
            "		END " +
            "	AS REAL)) AS Transactions_IncomeActualValue, " +
            " SUM(CAST( " +
            "	" +
            "		CASE " +
            "			WHEN T.Transactions_Planned = 1 " +
            "			THEN 0  " +
            "			ELSE " +
            "				CASE " +
            "					WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
            "					THEN 0  " +
            "					ELSE - TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
            "				END " +
            "		END " +
            "	AS REAL)) AS Transactions_OutcomeActualValue, " +
            " SUM(CAST( " +
            "	" +
            "		CASE " +
            "			WHEN T.Transactions_Planned = 0 " +
            "			THEN 0 " +
            "			ELSE " +
            "				CASE " +
            "					WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
            "					THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
            "					ELSE 0 " +
            "				END " +
            "		END " +
            "	AS REAL)) AS Transactions_IncomePlannedValue, " +
            " SUM(CAST( " +
            "	" +
            "		CASE " +
            "			WHEN T.Transactions_Planned = 0 " +
            "			THEN 0 " +
            "			ELSE " +
            "				CASE " +
            "					WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
            "					THEN 0  " +
            "					ELSE - TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
            "				END " +
            "		END " +
            "	AS REAL)) AS Transactions_OutcomePlannedValue, " +
            " SUM(CAST( " +
            "	" +
            "		CASE " +
            "			WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
            "			THEN (-2 * T.Transactions_Planned + 1) * TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  " +
            "			ELSE 0 " +
            "		END " +
            "	AS REAL)) AS Transactions_IncomeDeviation, " +
            " SUM(CAST( " +
            "	" +
            "		CASE " +
            "			WHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
            "			THEN 0  " +
            "			ELSE (-2 * T.Transactions_Planned + 1) * TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
            "		END " +
            "	AS REAL)) AS Transactions_OutcomeDeviation " +
            "  " +
            " FROM Transactions T " +
            "	JOIN Currencies CT ON (T.Currencies_ID = CT.Currencies_ID) " +
            "	JOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " +
            "	JOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " +
            "	JOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) " +
            "	JOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) " +
            "	JOIN TransactionDetails TD ON (TD.Transactions_ID = T.Transactions_ID) " +
            "	JOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID) " +
            "	JOIN Projects P ON (TD.Projects_ID = P.Projects_ID) " +
            "	JOIN Units U ON (U.Units_ID = TD.Units_ID) " +
            "	JOIN Contractors CS ON (T.Contractors_ID = CS.Contractors_ID) " +
            "  ";

        // The where text goes in as raw SQL and must sit before GROUP BY. A null or empty value
        // leaves the query unfiltered.
        if (where != null && !where.isEmpty())
            query += " WHERE " + where;

        // Positions 1-13 are the non-aggregate columns, Transactions_PeriodYear through
        // Transactions_Eliminable, and the six sums follow them. Inserting a column ahead of the
        // sums means extending this list, otherwise the new column is not grouped on.
        query += " GROUP BY 1,2,3,4,5,6,7,8,9,10,11,12,13";

        return query;
    }

}
