/*
 * Feeds a line chart with one series per grouped row id, plus an optional plan series.
 * getSQLQueryAggregates yields two sums per row: actual amounts, and a blend of actuals up to the
 * date filter's value with planned amounts after it. setDatasetFromCursor turns each cursor row
 * into points through addEntry. beforeGetCondition and afterGetCondition bracket condition
 * building by switching the date-time filter off in context and back, while its value still feeds
 * the aggregate expressions.
 */
package bme.database.chartsmp;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.basecharts.LineBaseChartDataset;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;

import java.util.List;

/**
 * TotalsLineDataset is used to show totals line
 */
public class TotalsLineDataset extends LineBaseChartDataset {
    /**
     * When false, setDatasetFromCursor skips column 4 and builds only the actual series; true by
     * default.
     */
    private boolean mPlanVisible = true;
    /**
     * Series-name suffix cached by getPlanName on first use.
     */
    private String mPlanName;
    private boolean mDateTimeFilterValue;

    /**
     * Switches only an active date-time filter off in context, so the generated condition does not
     * limit rows by it; afterGetCondition must follow.
     */
    @Override
    public void beforeGetCondition(BZFilters filters) {
        if (filters != null) {
            BZFilter dateTimeFilter = filters.getFilter("mDateTime");
            if (dateTimeFilter != null && dateTimeFilter.getActive()) {
                dateTimeFilter.setActiveInContext(false);
            }
        }
    }

    /**
     * Passes null to the in-context state whether or not beforeGetCondition changed it, so the
     * filter is not left switched off.
     */
    @Override
    public void afterGetCondition(BZFilters filters) {
        if (filters != null) {
            BZFilter dateTimeFilter = filters.getFilter("mDateTime");
            if (dateTimeFilter != null) {
                dateTimeFilter.setActiveInContext(null);
            }
        }
    }

    /**
     * Column of the period start, which addEntry reads as each point's x value.
     */
    @Override
    protected int getLongPeriodStartIndex() {
        return 5;
    }

    /**
     * Finds or creates the series whose id is the row id plus shift, then appends one point to it.
     * For example, row id 7 with shift 100000 lands in series 100007, named from the row's name
     * column plus nameadd. The name is set only when the series is created, so later rows don't
     * rename it.
     */
    private void addEntry(Context context, List<BZSeries> seriesList, Cursor dataset, double value, long shift,
                          String nameadd) {
        long seriesid = dataset.getLong(getLongIdIndex()) + shift;

        float entryx = dataset.getFloat(getLongPeriodStartIndex());
        BZDoubleEntry entry = new BZDoubleEntry(entryx, value, String.valueOf(seriesid));
        String seriesname = dataset.getString(getStringNameIndex()) + nameadd;
        BZSeries series = this.getSeries(seriesList, seriesid);
        if (series == null) {
            series = new BZSeries(seriesid, seriesname);
            seriesList.add(series);
        }

        series.add(entry);
    }

    /**
     * Built once per instance: the summary_plan string, or "Plan" when resources are null,
     * prefixed with a dash, so "Food" becomes "Food-Plan" in the fallback case.
     */
    private String getPlanName(Context context) {
        if (mPlanName == null) {
            Resources resources = context.getResources();
            if (resources != null) {
                mPlanName = resources.getString(R.string.summary_plan);
            } else {
                mPlanName = "Plan";
            }
            mPlanName = "-".concat(mPlanName);
        }
        return mPlanName;
    }

    /**
     * Each row adds a point to the actual series and, if the plan is visible, one to a series
     * offset by 100000, which keeps the two lines apart for the same row id.
     */
    protected void setDatasetFromCursor(Context context, List<BZSeries> seriesList, Cursor dataset) {
        double mainvalue = dataset.getDouble(getFloatValueIndex());
        addEntry(context, seriesList, dataset, mainvalue, 0, "");
        if (mPlanVisible) {
            // column 4 holds Transactions_PlannedValue
            double planvalue = dataset.getDouble(4);
            addEntry(context, seriesList, dataset, planvalue, 100000, getPlanName(context));
        }
    }

    /**
     * Joins each transaction to every period whose RangeStart is at or after its time, so each
     * period sums everything up to its start.
     */
    protected String getTransactionsJoinCondition() {
        return " AS Periods ON (T.Transactions_Time <= Periods.RangeStart)";
    }

    protected String getPeriodicalJoinCondition() {
        return " AS Periods ON (T.Transactions_Time <= Periods.RangeEnd)";
    }

    /**
     * Transactions_Value sums only unplanned rows, each taking the rounded value field when it
     * differs from T.Transactions_Value by at least 0.02, else the stored value. For example,
     * 10.005 against 10.00 keeps 10.00, and 12.50 against 10.00 gives 12.5.
     * Transactions_PlannedValue takes unplanned rows up to the comparator and planned rows after
     * it.
     */
    @Override
    protected String getSQLQueryAggregates(BZFilters filters, String valueField, String currencyExpression) {
        String dateTimeComparator = "0";
        // Without filters the comparator stays "0", which is also the lookup default; with 0 the
        // plan column counts planned rows timed after 0 and unplanned ones at or before 0.
        if (filters != null) {
            dateTimeComparator = filters.getActiveFilterValue("mDateTime", "0");
        }

        return
                " SUM(" +
                "  CASE" +
                " WHEN T.Transactions_Planned = 0 " +
                " \t\tTHEN CASE " +
                " \t\t\tWHEN " + valueField + currencyExpression + " - T.Transactions_Value " + currencyExpression + " >= 0.02 " +
                "\t\t\t\tOR " + valueField + currencyExpression + " - T.Transactions_Value " + currencyExpression + " <= - 0.02 " +
                "\t\t\tTHEN round(" + valueField + "," + 2 + ")" + currencyExpression + " " +
                "\t\t\tELSE T.Transactions_Value " + currencyExpression + " " +
                "\t\tEND " +
                "      ELSE 0 END) AS Transactions_Value," +
                "SUM( " +
                " CASE" +
                " WHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= " + dateTimeComparator + ")" +
                "      \tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > " + dateTimeComparator + ") " +
                "\t\tTHEN CASE " +
                " \t\t\tWHEN " + valueField + currencyExpression + " - T.Transactions_Value " + currencyExpression + " >= 0.02 " +
                "\t\t\t\tOR " + valueField + currencyExpression + " - T.Transactions_Value " + currencyExpression + " <= - 0.02 " +
                "\t\t\tTHEN round(" + valueField + "," + 2 + ")" + currencyExpression + " " +
                "\t\t\tELSE T.Transactions_Value " + currencyExpression + " " +
                "\t\tEND " +
                "      ELSE 0 END ) AS Transactions_PlannedValue"
                ;
    }

    /**
     * Keeps a group when either sum is non-zero. The strict comparisons mean a difference of
     * exactly 0.02 uses T.Transactions_Value here. filters must not be null.
     */
    protected String getSQLQueryAggregatesRestrictions(BZFilters filters, String valueField, String currencyExpression) {
        String dateTimeComparator = filters.getActiveFilterValue("mDateTime", "0");
        return
                " SUM(  CASE" +
                        " WHEN T.Transactions_Planned = 0 " +
                        " \t\tTHEN CASE " +
                        " \t\t\tWHEN " + valueField + currencyExpression + " - T.Transactions_Value " + currencyExpression + " > 0.02 " +
                        "\t\t\t\tOR " + valueField + currencyExpression + " - T.Transactions_Value " + currencyExpression + " < - 0.02 " +
                        "\t\t\tTHEN round(" + valueField + "," + 2 + ")" + currencyExpression + " " +
                        "\t\t\tELSE T.Transactions_Value " + currencyExpression + " " +
                        "\t\tEND " +
                        "      ELSE 0 END) <> 0 OR " +
                        "SUM( " +
                        " CASE" +
                        " WHEN (T.Transactions_Planned = 0 AND T.Transactions_Time <= " + dateTimeComparator + ")" +
                        "      \tOR (T.Transactions_Planned = 1 AND T.Transactions_Time > " + dateTimeComparator + ") " +
                        "\t\tTHEN CASE " +
                        " \t\t\tWHEN " + valueField + currencyExpression + " - T.Transactions_Value " + currencyExpression + " > 0.02 " +
                        "\t\t\t\tOR " + valueField + currencyExpression + " - T.Transactions_Value " + currencyExpression + " < - 0.02 " +
                        "\t\t\tTHEN round(" + valueField + "," + 2 + ")" + currencyExpression + " " +
                        "\t\t\tELSE T.Transactions_Value " + currencyExpression + " " +
                        "\t\tEND " +
                        "      ELSE 0 END ) <> 0";
    }

    /**
     * Limits rows to open accounts and to budget items marked income or outcome.
     */
    protected String getSQLQueryRestrictions() {
        String condition = "A.Accounts_Closed = 0 " +
                "AND (BI.BudgetItems_IsIncome = 1 " +
                "OR BI.BudgetItems_IsOutcome = 1)";
        return condition;
    }

    /**
     * In budget item, contractor and unit modes with no active budget item filter, the template is
     * replaced by a condition picking summary items flagged both income and outcome; _filters must
     * not be null in those modes.
     */
    @Override
    protected String getSelectQuery(Context _context, BZFilters _filters, String mSelectQueryTemplate) {
        int mMode = getMode();
        if (mMode == R.string.bz_budget_items || mMode == R.string.bz_contractors || mMode == R.string.bz_units) {
            BZFilter actualBudgetItemFilter = _filters.getFilter("mBudgetItem");
            if (actualBudgetItemFilter == null || !actualBudgetItemFilter.getActive()) {
                mSelectQueryTemplate = "BI.BudgetItems_IsSummary" +
                        " = 1 " +
                        " AND BI.BudgetItems_IsIncome " +
                        " = 1" +
                        " AND BI.BudgetItems_IsOutcome" +
                        " = 1";
            }
        }
        return super.getSelectQuery(_context, _filters, mSelectQueryTemplate);
    }

    public boolean getPlanVisible() {
        return mPlanVisible;
    }

    public void setPlanVisible(boolean mPlanVisible) {
        this.mPlanVisible = mPlanVisible;
    }
}
