/*
 * Defines the plan-implementation totals report by giving the TotalsReportItems base three SQL
 * fragments: aggregate expressions for each group, a restriction on budget items, and a matching
 * aggregate filter that drops groups whose four sums are all within the money epsilon. Each
 * transaction is signed by its planned flag, so plans add and facts subtract. A transaction counts
 * as inside the period when its time lies between Periods.RangeStart and Periods.RangeEnd. Before
 * filters apply, any planned-flag filter is switched off.
 */
package bme.database.reports;

import android.content.Context;
import android.content.res.Resources;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItems;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.ui.preferences.AppPreferences;
import bme.ui.view.BZAppColors;

public class PlanFactTotals extends TotalsReportItems
{
    @Override
    public int getEmptyDescriptionResourceId()
    {
        return R.string.content_plan_implementation;
    }

    /**
     * A positive total takes the outcome negative-deviation colour and a negative total takes the
     * income positive-deviation colour; these two overrides form a pair.
     */
    @Override
    protected int getBackgroundColorForPositive(Resources res)
    {
        return BZAppColors.BACKGROUND_BAR_COLOR_OUTCOME_DEVIATION_NEGATIVE;
    }

    @Override
    protected int getBackgroundColorForNegative(Resources res)
    {
        return BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE;
    }

    @Override
    protected String getSQLQueryAggregates(BZEditable parentFilters, String valueField, String currenciesIdField)
    {
        // (Transactions_Planned * 2 - 1) turns a 0/1 planned flag into +1 for plan and -1 for
        // fact, so each signed sum is plan minus fact. StartValue is the signed sum outside the
        // period, IncomeValue sums planned amounts inside it, OutcomeValue sums actual amounts
        // inside it, and FinalValue is the signed sum over everything. Example: 100 planned and 80
        // actual, both in the period, give 0, 100, 80 and 20. valueField and currenciesIdField are
        // joined right after the multiplier, so together they must form one value expression.
        return
                " SUM( " +
                        " \t(T." + "Transactions_Planned" + " * 2  - 1) *" + valueField + currenciesIdField +
                        " \t- " +
                        " \tCASE" +
                        " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                        " \t\t\tTHEN (T.Transactions_Planned * 2  - 1) *" + valueField + currenciesIdField +
                        "\t\t\tELSE 0" +
                        " \t\tEND" +
                        " ) AS Transactions_StartValue" +
                        ", " +

                        " SUM( " +
                        " \tCASE" +
                        " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                        " \t\t\tTHEN T.Transactions_Planned *" + " " + valueField + currenciesIdField +
                        "\t\t\tELSE 0" +
                        " \t\tEND" +
                        " ) AS Transactions_IncomeValue" +
                        ", " +

                        " SUM( " +
                        " \tCASE" +
                        " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                        " \t\t\tTHEN (1 - T.Transactions_Planned) *" + valueField + currenciesIdField +
                        "\t\t\tELSE 0" +
                        " \t\tEND" +
                        " ) AS Transactions_OutcomeValue" +
                        ", " +

                        " SUM( (T.Transactions_Planned * 2  - 1) *" + valueField + currenciesIdField + ") AS Transactions_FinalValue ";

    }


    @Override
    protected String getSQLQueryRestrictions() {
        // Keeps summary budget items whose income and outcome flags add up to 1; with 0/1 flags,
        // an item flagged as both or as neither is left out.
        return "BI.BudgetItems_IsSummary = 1 AND (BI.BudgetItems_IsIncome + BI.BudgetItems_IsOutcome = 1)";
    }

    @Override
    protected String getSQLQueryAggregatesRestrictions(Context context, BZEditable parentFilters, String valueField, String currenciesId) {
        // The epsilon string from preferences is spliced straight into the SQL as the threshold.
        String epsilon = AppPreferences.getMoneyEpsilon(context);
        // Repeats the four sums of getSQLQueryAggregates in a different order and keeps a group
        // when any one of them is further than epsilon from zero. A change to the expressions in
        // one method must be made in the other as well.
        return
                "ABS( " +
                        " SUM( " +
                        " \t(T." + "Transactions_Planned" + " * 2  - 1) *" + valueField + currenciesId +
                        " \t- " +
                        " \tCASE" +
                        " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                        " \t\t\tTHEN (T.Transactions_Planned * 2  - 1) *" + valueField + currenciesId +
                        "\t\t\tELSE 0" +
                        " \t\tEND" +
                        "  ) ) > " + epsilon + " OR " +

                        "ABS( " +
                        " SUM( " +
                        " \tCASE" +
                        " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                        " \t\t\tTHEN (1 - T.Transactions_Planned) * " + valueField + currenciesId +
                        "\t\t\tELSE 0" +
                        " \t\tEND" +
                        "  ) ) > " + epsilon + " OR " +

                        "ABS( " +
                        " SUM( " +
                        " \tCASE" +
                        " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd" +
                        " \t\t\tTHEN T.Transactions_Planned *" + valueField + currenciesId +
                        "\t\t\tELSE 0" +
                        " \t\tEND" +
                        "  ) ) > " + epsilon + " OR " +

                        "ABS( " +
                        " SUM( (T.Transactions_Planned * 2  - 1) *" +  valueField + currenciesId + " ) ) > " + epsilon;
    }


    @Override
    protected String getExportStableFileName()
    {
        // Fixed base name for exported files, independent of the localized report title.
        return "PlanImplementation";
    }


    @Override
    public int getGlobalPreferenceId()
    {
        return R.xml.preferences_main_view_reports_plan_implementation;
    }


    @Override
    public void beforeSetFilters(BZFilters filters) {
        // Every filter keyed mPlanned is deactivated, not only the first one. The sums above
        // combine planned and actual transactions, and a planned filter would remove one of the
        // two sides.
        for (BZFilter filter: filters.getFilters()) {
            if (filter.getKey().equals("mPlanned"))
                filter.setActive(false);
        }
    }
}
