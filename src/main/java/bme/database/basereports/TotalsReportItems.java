/*
 * Folder that builds the totals query over summary budget items and collects TotalsReportItem
 * rows. Each transaction is joined to every period whose end it does not pass, so earlier amounts
 * feed the opening balance. The date filter is switched off in context while the condition is
 * built and released afterwards, so it does not cut those earlier transactions. While rows are
 * read, the folder tracks the lowest and highest closing value, which the rows use to scale their
 * bars.
 */
package bme.database.basereports;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;
import bme.ui.view.BZAppColors;

public class TotalsReportItems
        extends ExpandableReportItems {

    /**
     * Both extremes are reset to 0 before each read, so the minimum is never above 0 and the
     * maximum never below 0.
     */
    private double mMinFinalValue;
    private double mMaxFinalValue;
    private int mFinalValuePositiveColor;
    /**
     * Zero means the colours are not yet resolved from resources.
     */
    private int mFinalValueNegativeColor;
    private boolean mDateTimeFilterValue;

    public TotalsReportItems() {
        super();
        setTableName("Transactions");
        mMinFinalValue = 0;
        mMaxFinalValue = 0;
        mFinalValueNegativeColor = 0;
    }

    /**
     * Only an active date filter is disabled here; afterGetCondition hands the choice back by
     * passing null.
     */
    @Override
    public void beforeGetCondition(BZFilters aFilters) {
        if (aFilters != null) {
            BZFilter dateTime = aFilters.getFilter("mDateTime");
            if (dateTime != null && dateTime.getActive()) {
                dateTime.setActiveInContext(false);
            }
        }
    }

    @Override
    public void afterGetCondition(BZFilters aFilters) {
        if (aFilters != null) {
            BZFilter dateTime = aFilters.getFilter("mDateTime");
            if (dateTime != null) {
                dateTime.setActiveInContext(null);
            }
        }
    }

    /**
     * There is no lower bound: each transaction up to the period end joins, and the aggregates
     * split it into before-period and in-period parts.
     */
    @Override
    protected String getTransactionsJoinCondition() {
        return " AS Periods ON (T.Transactions_Time <= Periods.RangeEnd)";
    }

    @Override
    protected String getPeriodicalJoinCondition() {
        return " AS Periods ON (T.Transactions_Time <= Periods.RangeEnd)";
    }

    /**
     * Limits the query to budget items flagged as summary.
     */
    @Override
    protected String getSQLQueryRestrictions() {
        return "BI.BudgetItems_IsSummary = 1";
    }

    @Override
    protected String getSQLQueryAggregates(BZEditable parentFilters
            , String valueField, String currenciesIdField) {
        // Each amount prefers the rounded valueField value when it differs from the raw value by at
        // least 0.02, otherwise the raw value. For example, 10.004 against 10.00 keeps 10.00, and
        // 12.5 against 10 uses 12.5. StartValue is that amount minus the part inside the period.
        // Income and outcome sum only positive or negative in-period amounts.
        String query =
                " SUM( "
                + " \tCASE "
                + " \t\tWHEN " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " >= 0.02"
                + " \t\tOR " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " <= - 0.02"
                + " \t\tTHEN round(" + valueField + ",2)" + currenciesIdField
                + " \t\tELSE T.Transactions_Value " + currenciesIdField
                + " \tEND "
                + " \t- "
                + " \tCASE"
                + " \t\t\tWHEN T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd"
                + " \t\t\tTHEN " + valueField + currenciesIdField
                + "\t\t\tELSE 0"
                + " \t\tEND ) AS Transactions_StartValue, "

                + " SUM( "
                + " \tCASE"
                + " \t\t\tWHEN " + valueField + currenciesIdField + "  > 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd"
                + " \t\t\tTHEN " + valueField + currenciesIdField
                + "\t\t\tELSE 0"
                + " \t\tEND ) AS Transactions_IncomeValue, "

                + " SUM("
                + " \tCASE"
                + " \t\t\tWHEN " + valueField + currenciesIdField + "  < 0 AND T.Transactions_Time BETWEEN Periods.RangeStart AND Periods.RangeEnd"
                + " \t\t\tTHEN " + valueField + currenciesIdField
                + "\t\t\tELSE 0"
                + " \t\tEND ) AS Transactions_OutcomeValue, "

                + " SUM( "
                + " \tCASE "
                + " \t\tWHEN " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " >= 0.02"
                + " \t\t\tOR " + valueField + currenciesIdField + " - T.Transactions_Value " + currenciesIdField + " <= - 0.02"
                + " \t\tTHEN round(" + valueField + ",2)" + currenciesIdField
                + " \t\tELSE T.Transactions_Value " + currenciesIdField
                + " \tEND ) AS Transactions_FinalValue ";
        return query;
    }

    /**
     * Each row read widens the range. Example: closing values 30, -20 and 80 give a minimum of -20
     * and a maximum of 80.
     */
    @Override
    protected BZObject getObjectFromResultSet(Cursor aResultSet, DatabaseHelper aDatabaseHelper, String aPrefix, Boolean aFullObject) {
        TotalsReportItem item = (TotalsReportItem) super.getObjectFromResultSet(aResultSet, aDatabaseHelper, aPrefix, aFullObject);
        mMaxFinalValue = Math.max(mMaxFinalValue, item.getFinalValue());
        mMinFinalValue = Math.min(mMinFinalValue, item.getFinalValue());
        return item;
    }

    @Override
    protected void beforeGetObjectsFromResultSet() {
        super.beforeGetObjectsFromResultSet();
        mMaxFinalValue = 0;
        mMinFinalValue = 0;
    }

    protected int getBackgroundColorForPositive(Resources aResources) {
        return BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE;
    }

    protected int getBackgroundColorForNegative(Resources aResources) {
        return BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE;
    }

    /**
     * Resolves both colours once and then caches them, using the negative colour's zero value as
     * the "not loaded" mark.
     */
    private void setBackgroundColors(Context aContext) {
        if (mFinalValueNegativeColor == 0) {
            Resources resources = aContext.getResources();
            mFinalValueNegativeColor = getBackgroundColorForNegative(resources);
            mFinalValuePositiveColor = getBackgroundColorForPositive(resources);
        }
    }

    public double getMinFinalValue() {
        return mMinFinalValue;
    }

    public double getMaxFinalValue() {
        return mMaxFinalValue;
    }

    /**
     * The folder lists budgets at top level and budget items beneath them by default.
     */
    @Override
    protected int getDefaultMode() {
        int mode;
        mode = R.string.bz_budgets;
        return mode;
    }

    @Override
    protected int getDefaultChildrensMode() {
        return R.string.bz_budget_items;
    }

    @Override
    protected String getExportStableFileName() {
        return "BaseTotalsReport";
    }

}
