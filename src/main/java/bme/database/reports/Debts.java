/*
 * Supplies the SQL pieces for the debts report: which budget items count, the four sums computed
 * for each report row, and the filter that drops rows whose sums are all near zero. The opening
 * balance is the total minus what falls inside the selected period. Income and outcome are the
 * positive and negative amounts inside it, and the closing balance is the sum of all amounts.
 */
package bme.database.reports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItems;
import bme.database.sqlbase.BZEditable;
import bme.ui.preferences.AppPreferences;

public class Debts extends TotalsReportItems {

    @Override
    protected String getSQLQueryAggregatesRestrictions(Context context, BZEditable parentFilters,
                                                       String valueField, String currenciesId) {
        // Keeps rows where any of the totals exceeds the money epsilon
        String moneyEpsilon = AppPreferences.getMoneyEpsilon(context);
        return "ABS(  SUM(  \tCASE  \t\tWHEN " + valueField + currenciesId
                + " - T.Transactions_Value "
                + currenciesId
                + " >= 0.02"
                + " \t\tOR " + valueField
                + currenciesId
                + " - T.Transactions_Value "
                + currenciesId
                + " <= - 0.02"
                + " \t\tTHEN round(" + valueField + ",2)"
                + currenciesId
                + " \t\tELSE T.Transactions_Value "
                + currenciesId
                + " \tEND  "
                + "\t-  "
                + "\tCASE "
                + "\t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
                + "\t\t\tTHEN "
                + valueField + currenciesId
                + "\t\t\tELSE 0 "
                + "\t\tEND  "
                + ") ) "
                + "> " + moneyEpsilon
                + " OR ABS(  SUM(  \tCASE \t\t\tWHEN " + valueField + currenciesId
                + "  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
                + "\t\t\tTHEN "
                + valueField + currenciesId
                + "\t\t\tELSE 0 \t\tEND  ) ) > "
                + moneyEpsilon + " OR ABS(  SUM( \tCASE \t\t\tWHEN " + valueField + currenciesId
                + "  < 0 "
                + "AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd "
                + "\t\t\tTHEN "
                + valueField + currenciesId
                + "\t\t\tELSE 0 \t\tEND  "
                + ") ) > " + moneyEpsilon + " OR ABS(  SUM(  \tCASE  \t\tWHEN " + valueField
                + currenciesId + " - T.Transactions_Value " + currenciesId
                + " >= 0.02"
                + " \t\t\tOR " + valueField + currenciesId + " - T.Transactions_Value "
                + currenciesId
                + " <= - 0.02"
                + " \t\tTHEN round(" + valueField + ",2)"
                + currenciesId
                + " \t\tELSE T.Transactions_Value "
                + currenciesId
                + " \tEND  ) ) > " + moneyEpsilon;
    }

    @Override
    public int getEmptyDescriptionResourceId() {
        return R.string.content_debts;
    }

    @Override
    protected String getExportStableFileName() {
        // A fixed literal, so the export file name does not follow the display language.
        return "Debts";
    }



    @Override
    protected String getSQLQueryAggregates(BZEditable parentFilters,
                                           String valueField, String currenciesIdField) {
        // Example: amounts of 100 outside the period plus +30 and -20 inside it give start 100,
        // income 30, outcome -20 and final 110. Start plus income plus outcome equals final
        // whenever each row's chosen value matches valueField.
        String result =
                " SUM(  " +
                        "\tCASE  " +
                        "\t\tWHEN " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " >= 0.02" +
                        " \t\tOR " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " <= - 0.02" +
                        " \t\tTHEN round(" + valueField + ",2)" + currenciesIdField +
                        " \t\tELSE T.Transactions_Value " + currenciesIdField +
                        " \tEND  " +
                        "\t-  " +
                        "\tCASE " +
                        "\t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                        "\t\t\tTHEN " + valueField + currenciesIdField +
                        "\t\t\tELSE 0 " +
                        "\t\tEND " +
                        ") AS Transactions_StartValue, " +
                        " SUM(  " +
                        "\tCASE " +
                        "\t\t\tWHEN " + valueField + currenciesIdField + "  > 0 AND T.Transactions_Time"
                        + " BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                        "\t\t\tTHEN " + valueField + currenciesIdField +
                        "\t\t\tELSE 0 " +
                        "\t\tEND " +
                        ") AS Transactions_IncomeValue, " +
                        " SUM( " +
                        "\tCASE " +
                        "\t\t\tWHEN " + valueField + currenciesIdField + "  < 0 AND T.Transactions_Time"
                        + " BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                        "\t\t\tTHEN " + valueField + currenciesIdField +
                        "\t\t\tELSE 0 " +
                        "\t\tEND " +
                        ") AS Transactions_OutcomeValue, " +
                        " SUM(  " +
                        "\tCASE  " +
                        "\t\tWHEN " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " >= 0.02" +
                        " \t\t\tOR " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " <= - 0.02" +
                        " \t\tTHEN round(" + valueField + ",2)" + currenciesIdField +
                        " \t\tELSE T.Transactions_Value " + currenciesIdField +
                        " \tEND " +
                        ") AS Transactions_FinalValue "
                        ;
        return result;
    }

    @Override
    protected String getSQLQueryRestrictions() {
        String result =
                "BI.BudgetItems_IsSummary = 1 "
                        + " AND BI.BudgetItems_IsIncome  = 1"
                        + " AND BI.BudgetItems_IsOutcome = 1";
        return result;
    }
}
