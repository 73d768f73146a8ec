/*
 * Builds a plan-versus-fact report with one SQL row per transaction detail, joined to its
 * transaction, account, budget, currencies, budget item, project, unit and contractor. initFields
 * pairs each column alias of the query with a localized caption. initFilters registers the default
 * filters, and getSelectQuery returns the fixed query with any given clauses added as a WHERE.
 * Amounts are split by sign into income and outcome and by Transactions_Planned into actual and
 * planned, all converted into the budget's currency. The aliases in the query and the keys in
 * initFields must stay in step.
 */
package bme.web.models;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.utils.datetime.BZCalendar;
import bme.web.datasets.JSONDataset;

import java.util.LinkedHashMap;

/**
 * Each converted amount is detail value × transaction rate × account currency rate ÷ budget
 * currency rate, with a missing currency rate counted as 1; for example 10 × 2 × 3 ÷ 6 gives 10. A
 * positive result goes to an Income column and anything else to an Outcome column.
 * Transactions_Planned chooses Actual (0) or Planned (1). The deviation columns multiply by 1 for
 * facts and -1 for plans, so a fact income of 100 and a planned income of 120 sum to -20.
 */
public class PlanFact extends JSONDataset {
    // Plan/fact query without a WHERE clause; the planned sign (-2 * Planned + 1) turns plans negative in deviations
    private static final String SELECT_ALL =
            " SELECT " +
            "     T.Transactions_ID, " +
            "\tsubstr(T.Transactions_Date, 1, 4) AS Transactions_PeriodYear, " +
            " substr(T.Transactions_Date, 1, 4) " +
            "   \t|| '-' " +
            "   \t|| substr(T.Transactions_Date, 5, 2) " +
            "\t\tAS Transactions_PeriodMonth, " +
            "\tstrftime('%Y-%W', " +
            "\t\tsubstr(T.Transactions_Date, 1, 4) || '-' || " +
            "\t\tsubstr(T.Transactions_Date, 5, 2) || '-' || " +
            "\t\tsubstr(T.Transactions_Date, 7, 2) " +
            "\t\t) " +
            "\t\t\t\tAS Transactions_PeriodWeek, " +
            " substr(T.Transactions_Date, 1, 4) " +
            "   \t|| '-' " +
            "   \t|| substr(T.Transactions_Date, 5, 2) " +
            "   \t|| '-' " +
            "     || substr(T.Transactions_Date, 7, 2) " +
            " \t\tAS Transactions_PeriodDay, " +
            "   \tsubstr(T.Transactions_Date, 7, 2) " +
            "   \t|| '.' " +
            "   \t|| substr(T.Transactions_Date, 5, 2) " +
            "   \t|| '.' " +
            "   \t|| substr(T.Transactions_Date, 1, 4) " +
            "   \t|| ' ' " +
            "   \t|| substr(T.Transactions_Time, 9, 2) " +
            "   \t|| ':' " +
            "   \t|| substr(T.Transactions_Time, 11, 2) " +
            "   \t|| ':' " +
            "   \t|| substr(T.Transactions_Time, 13, 2) " +
            "   \t|| ', ' " +
            "   \t|| T.Transactions_CurrencyValue " +
            "   \t|| CT.Currencies_Name " +
            "   \t|| ', ' " +
            "   \t|| BI.BudgetItems_Name " +
            "   \t|| ', ' " +
            "   \t|| P.Projects_Name " +
            "   \t|| ', ' " +
            "   \t|| CS.Contractors_Name " +
            "   \t|| ', ' " +
            "   \t|| U.Units_Name " +
            "   \t|| ', ' " +
            "   \t|| Transactions_Note " +
            "\t\tAS Transactions_Name, " +
            "\tTD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate AS Transactions_Value, " +
            " \tT.Transactions_Note, " +
            " \tT.Transactions_Planned, " +
            " \tB.Budgets_Name || ', ' || CB.Currencies_Name AS Budgets_Name, " +
            " \tA.Accounts_Name || ', ' || C.Currencies_Name AS Accounts_Name, " +
            " \tP.Projects_Name, " +
            " \tCS.Contractors_Name, " +
            " \tBI.BudgetItems_Name, " +
            " \tU.Units_Name, " +
            " \tCT.Currencies_Name AS TransactionsCurrencies_Name, " +
            "\tTD.TransactionDetails_CurrencyValue AS Transactions_CurrencyValue, " +
            " \tT.Transactions_CurrencyRate, " +
            " \tBI.BudgetItems_Eliminable AS Transactions_Eliminable, " +
            "  \tCAST( " +
            " \t\tCASE " +
            "\t\t\tWHEN T.Transactions_Planned = 1 " +
            "\t\t\tTHEN 0 " +
            "\t\t\tELSE " +
            "\t\t\t\tCASE " +
            "\t\t\t\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
            "\t\t\t\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
            "\t\t\t\t\tELSE 0  " +
            "\t\t\t\tEND " +
            "\t\tEND " +
            "\tAS REAL) AS Transactions_IncomeActualValue, " +
            " \tCAST( " +
            " \t\tCASE " +
            "\t\t\tWHEN T.Transactions_Planned = 1 " +
            "\t\t\tTHEN 0  " +
            "\t\t\tELSE " +
            "\t\t\t\tCASE " +
            "\t\t\t\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
            "\t\t\t\t\tTHEN 0  " +
            "\t\t\t\t\tELSE TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
            "\t\t\t\tEND " +
            "\t\tEND " +
            "\tAS REAL) AS Transactions_OutcomeActualValue, " +
            " \tCAST( " +
            " \t\tCASE " +
            "\t\t\tWHEN T.Transactions_Planned = 0 " +
            "\t\t\tTHEN 0 " +
            "\t\t\tELSE " +
            "\t\t\t\tCASE " +
            "\t\t\t\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
            "\t\t\t\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
            "\t\t\t\t\tELSE 0 " +
            "\t\t\t\tEND " +
            "\t\tEND " +
            "\tAS REAL) AS Transactions_IncomePlannedValue, " +
            " \tCAST( " +
            " \t\tCASE " +
            "\t\t\tWHEN T.Transactions_Planned = 0 " +
            "\t\t\tTHEN 0 " +
            "\t\t\tELSE " +
            "\t\t\t\tCASE " +
            "\t\t\t\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
            "\t\t\t\t\tTHEN 0  " +
            "\t\t\t\t\tELSE TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
            "\t\t\t\tEND " +
            "\t\tEND " +
            "\tAS REAL) AS Transactions_OutcomePlannedValue, " +
            " CAST( " +
            "\t\tCASE " +
            "\t\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
            "\t\t\tTHEN (-2 * T.Transactions_Planned + 1) * TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  " +
            "\t\t\tELSE 0 " +
            "\t\tEND " +
            "\tAS REAL) AS Transactions_IncomeDeviation, " +
            " CAST( " +
            "\t\tCASE " +
            "\t\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1)  > 0 " +
            "\t\t\tTHEN 0  " +
            "\t\t\tELSE (-2 * T.Transactions_Planned + 1) * TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate * COALESCE(C.Currencies_Rate, 1) / COALESCE(CB.Currencies_Rate, 1) " +
            "\t\tEND " +
            "\tAS REAL) AS Transactions_OutcomeDeviation " +
            "  FROM Transactions T " +
            "\tJOIN Currencies CT ON (T.Currencies_ID = CT.Currencies_ID) " +
            "\tJOIN Accounts A ON (A.Accounts_ID = T.Accounts_ID) " +
            "\tJOIN Currencies C ON (A.Currencies_ID = C.Currencies_ID) " +
            "\tJOIN Budgets B ON (A.Budgets_ID = B.Budgets_ID) " +
            "\tJOIN Currencies CB ON (B.Currencies_ID = CB.Currencies_ID) " +
            "\tJOIN TransactionDetails TD ON (TD.Transactions_ID = T.Transactions_ID) " +
            "\tJOIN BudgetItems BI ON (TD.BudgetItems_ID = BI.BudgetItems_ID) " +
            "\tJOIN Projects P ON (TD.Projects_ID = P.Projects_ID) " +
            "\tJOIN Units U ON (U.Units_ID = TD.Units_ID) " +
            "\tJOIN Contractors CS ON (T.Contractors_ID = CS.Contractors_ID) " +
            " ";

    /**
     * Each key is paired with its caption string, so a key must equal a column alias produced by
     * SELECT_ALL. Because the map is a LinkedHashMap, iteration keeps the insertion order used
     * below.
     */
    @Override
    protected void initFields(final Context context, final LinkedHashMap<String, String> fields) {
        fields.put("Transactions_ID", context.getString(R.string.transaction_number));
        // The period columns are cut from Transactions_Date read as YYYYMMDD text. The year is the
        // first four characters, the month is YYYY-MM and the day is YYYY-MM-DD. The week is
        // strftime '%Y-%W', a Monday-based week number from 00 to 53 within the year.
        fields.put("Transactions_PeriodYear", context.getString(R.string.bz_web_plan_fact_period_year));
        fields.put("Transactions_PeriodMonth", context.getString(R.string.bz_web_plan_fact_period_month));
        fields.put("Transactions_PeriodWeek", context.getString(R.string.bz_web_plan_fact_period_week));
        fields.put("Transactions_PeriodDay", context.getString(R.string.bz_web_plan_fact_period_day));
        // The query builds this as DD.MM.YYYY, then hh:mm:ss taken from characters 9 to 14 of
        // Transactions_Time. After that come the value with its currency name, budget item,
        // project, contractor, unit and note, separated by commas.
        fields.put("Transactions_Name", context.getString(R.string.name));
        // This is the raw detail value times the transaction's currency rate only, without the
        // account and budget currency conversion that the income, outcome and deviation columns
        // apply.
        fields.put("Transactions_Value", context.getString(R.string.transaction_value));
        fields.put("Transactions_Planned", context.getString(R.string.transaction_planned));
        fields.put("Transactions_CurrencyValue", context.getString(R.string.transaction_currency_value));
        fields.put("Transactions_CurrencyRate", context.getString(R.string.transaction_currency_rate));
        // The query aliases this from BudgetItems_Eliminable of the detail's budget item, the same
        // flag the mEliminable filter tests.
        fields.put("Transactions_Eliminable", context.getString(R.string.budgetitems_eliminable));
        fields.put("Transactions_Note", context.getString(R.string.note));

        // This is the currency of the transaction itself. The account and budget currencies appear
        // only as ', currency' suffixes inside Accounts_Name and Budgets_Name.
        fields.put("TransactionsCurrencies_Name", context.getString(R.string.transaction_currency));
        fields.put("Budgets_Name", context.getString(R.string.bz_budget));
        fields.put("Accounts_Name", context.getString(R.string.bz_account));
        fields.put("BudgetItems_Name", context.getString(R.string.bz_budget_item));
        fields.put("Projects_Name", context.getString(R.string.bz_project));
        fields.put("Contractors_Name", context.getString(R.string.bz_contractor));
        fields.put("Units_Name", context.getString(R.string.bz_unit));

        // In each row at most one of these four columns is nonzero. A positive converted amount
        // lands in an Income column, while zero or negative lands in an Outcome column, and the
        // planned flag picks Actual or Planned. A zero amount therefore shows 0 in all four.
        fields.put("Transactions_IncomeActualValue", context.getString(R.string.bz_web_plan_fact_income_actual_value));
        fields.put("Transactions_OutcomeActualValue", context.getString(R.string.bz_web_plan_fact_outcome_actual_value));
        fields.put("Transactions_IncomePlannedValue", context.getString(R.string.bz_web_plan_fact_income_planned_value));
        fields.put("Transactions_OutcomePlannedValue", context.getString(R.string.bz_web_plan_fact_outcome_planned_value));
        // Both deviation columns share one caption and are told apart only by their keys. Plans
        // enter with their sign flipped, so summing a column over a period gives fact minus plan.
        fields.put("Transactions_IncomeDeviation", context.getString(R.string.bz_web_plan_fact_deviation));
        fields.put("Transactions_OutcomeDeviation", context.getString(R.string.bz_web_plan_fact_deviation));
    }

    @Override
    protected void initFilters(BZFilters filters) {
        // Together with mDateTime_02, this filter sets a default range from the start of the
        // current month to the end of today. Both compare against Transactions_Time on alias T.
        filters.addFilter("mDateTime", "", "Transactions_Time", "T", true, BZConditions.GREATER_OR_EQUAL, BZCalendar.getStartOfCurrentMonth());
        filters.addFilter("mDateTime_02", "", "Transactions_Time", "T", true, BZConditions.LESS_OR_EQUAL, BZCalendar.getEndOfCurrentDay());
        // The planned flag is shifted by one, so in this filter facts match 1 and plans match 2.
        // Unlike mEliminable, it is registered with a null value.
        filters.addFilter("mPlanned", "", "T.Transactions_Planned + 1", "", false, BZConditions.IN, null);
        // With the default value 1, the test Eliminable + 1 IN (1) keeps only details whose budget
        // item has BudgetItems_Eliminable = 0. The alias Bi resolves to BI because SQLite compares
        // identifiers case-insensitively.
        filters.addFilter("mEliminable", "", "Bi.BudgetItems_Eliminable + 1", "", true, BZConditions.IN, "1");
    }

    /**
     * When clauses is null or empty, SELECT_ALL is returned as is and every detail row comes back.
     * Otherwise ' WHERE ' and the clauses are appended, and the trailing space in SELECT_ALL keeps
     * them apart from the last JOIN.
     */
    @Override
    protected String getSelectQuery(final String fields, final String clauses) {
        return (
                clauses == null || clauses.isEmpty()
                        ? SELECT_ALL
                        : SELECT_ALL + " WHERE " + clauses
        );
    }
}
