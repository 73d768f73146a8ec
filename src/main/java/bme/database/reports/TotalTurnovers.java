/*
 * Supplies the SQL fragments and filter setup for a totals-and-turnovers report over accounts,
 * built on TotalsReportItems. For each group it computes four sums: an opening balance, in-period
 * income, in-period outcome and a closing balance. The aggregate method names these sums as
 * columns, and the restriction method keeps a group only when at least one of the same four sums
 * is nonzero, so the two methods must be changed together. Before filters are applied, any filter
 * keyed "mPlanned" is forced on with the value false.
 */
package bme.database.reports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItems;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;

public class TotalTurnovers extends TotalsReportItems {

    /**
     * Only rows on accounts whose archived flag is 0 are counted, and only when the budget item is
     * marked as income or as outcome; items marked as neither are left out.
     */
    @Override
    protected String getSQLQueryRestrictions() {
        return "A.Accounts_Archived = 0 AND (BI.BudgetItems_IsIncome = 1 OR BI.BudgetItems_IsOutcome = 1)";
    }

    /**
     * The fragments are spliced in as given, so valueField and currenciesIdField must form valid
     * SQL column text. The final value uses the stored T.Transactions_Value unless the converted
     * value differs from it by 0.02 or more either way; then it uses the converted value rounded
     * to 2 places. For example, 10.004 against a stored 10.00 gives 10.00, but 12.5 against 10
     * gives 12.5. The start value is that final value minus the amounts dated inside the period
     * range. Income sums in-period values above 0 and outcome sums in-period values below 0, so
     * outcome is negative or zero.
     */
    @Override
    protected String getSQLQueryAggregates(BZEditable parentFilters, String valueField, String currenciesIdField) {
        return " SUM(  " +
                "\tCASE  " +
                "\t\tWHEN " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " >= 0.02 " +
                "\t\tOR " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " <= - 0.02 " +
                "\t\tTHEN round(" + valueField + ",2)" + currenciesIdField + " " +
                "\t\tELSE T.Transactions_Value " + currenciesIdField + " " +
                "\tEND " +
                " \t-  " +
                "\tCASE " +
                "\t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                "\t\t\tTHEN " + valueField +  currenciesIdField + "" +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_StartValue, " +
                " SUM(  " +
                "\tCASE " +
                "\t\t\tWHEN " + valueField + currenciesIdField + "  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                "\t\t\tTHEN " + valueField + currenciesIdField+  "" +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_IncomeValue, " +
                " SUM( " +
                "\tCASE " +
                "\t\t\tWHEN " + valueField + currenciesIdField + "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                "\t\t\tTHEN " + valueField +  currenciesIdField + "" +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_OutcomeValue, " +
                " SUM(  " +
                "\tCASE  " +
                "\t\tWHEN " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " >= 0.02 " +
                "\t\t\tOR " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " <= - 0.02 " +
                "\t\tTHEN round(" + valueField + ",2)" + currenciesIdField + " " +
                "\t\tELSE T.Transactions_Value " + currenciesIdField + " " +
                "\tEND " +
                ") AS Transactions_FinalValue ";
    }
    /**
     * Repeats the four sums from getSQLQueryAggregates and joins them with OR, each tested against
     * 0. A group passes when any one sum is nonzero, so accounts with no balance and no movement
     * drop out. Any change to a sum there must be copied here, or shown rows and filtered rows
     * will disagree.
     */
    @Override
    protected String getSQLQueryAggregatesRestrictions(Context context, BZEditable parentFilters, String valueField, String currenciesId) {
        return " SUM(  " +
                "\tCASE  " +
                "\t\tWHEN " + valueField + currenciesId + " - T.Transactions_Value " + currenciesId + " >= 0.02 " +
                "\t\tOR " + valueField + currenciesId + " - T.Transactions_Value " + currenciesId + " <= - 0.02 " +
                "\t\tTHEN round(" + valueField + ",2)" + currenciesId + " " +
                "\t\tELSE T.Transactions_Value " + currenciesId + " " +
                "\tEND " +
                " \t-  " +
                "\tCASE " +
                "\t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                "\t\t\tTHEN " + valueField +  currenciesId + "" +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") <> 0 " +
                " OR " +
                " SUM(  " +
                "\tCASE " +
                "\t\t\tWHEN " + valueField + currenciesId + "  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                "\t\t\tTHEN " + valueField + currenciesId+  "" +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") <> 0 " +
                " OR " +
                " SUM( " +
                "\tCASE " +
                "\t\t\tWHEN " + valueField + currenciesId + "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd " +
                "\t\t\tTHEN " + valueField +  currenciesId + "" +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") <> 0 " +
                " OR " +
                " SUM(  " +
                "\tCASE  " +
                "\t\tWHEN " + valueField + currenciesId + " - T.Transactions_Value " + currenciesId + " >= 0.02 " +
                "\t\t\tOR " + valueField + currenciesId + " - T.Transactions_Value " + currenciesId + " <= - 0.02 " +
                "\t\tTHEN round(" + valueField + ",2)" + currenciesId + " " +
                "\t\tELSE T.Transactions_Value " + currenciesId + " " +
                "\tEND " +
                ") <> 0 ";
    }

    /**
     * Whatever the user chose, a filter keyed "mPlanned" is reset to EQUAL false and turned on. If
     * no filter has that key, nothing changes.
     */
    @Override
    public void beforeSetFilters(BZFilters filters) {
        for (BZFilter filter : filters.getFilters()) {
            if (filter.getKey().equals("mPlanned")) {
                filter.setCondition(BZConditions.EQUAL);
                filter.setValue(false);
                filter.setActive(true);
            }
        }
    }

    /**
     * Child rows of this report default to the accounts mode, given by its string resource id.
     */
    @Override
    protected int getDefaultChildrensMode(){
        return R.string.bz_accounts;
    }
    @Override
    public int getEmptyDescriptionResourceId() {
        return R.string.content_totals_and_turnovers;
    }

    /**
     * A fixed name, so exported files do not depend on the display language.
     */
    @Override
    protected String getExportStableFileName() {
        return "TotalsAndTurnovers";
    }
}
