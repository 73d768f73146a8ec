/*
 * Holds the list of Turnover rows for budgets, with budget items as children. It supplies the
 * income and outcome sums without any period condition. While rows are read it keeps running
 * statistics: the largest and smallest net value and the total income and outcome. These are reset
 * before each read, and callers can also add up the deviation of any list of rows.
 */
package bme.database.reports;

import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.basereports.ExpandableReportItems;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;

import java.util.List;

public class Turnovers extends ExpandableReportItems {

    private double mMaxIncome;
    private double mMinOutcome;
    private double mTotalIncome;
    private double mTotalOutcome;

    /**
     * Income sums positive values. Outcome sums every value that is not above 0, so zeros add
     * nothing and outcome ends up zero or negative.
     */
    @Override
    protected String getSQLQueryAggregates(BZEditable parentFilters, String valueField, String currenciesIdField) {
        return " SUM( " +
                "\t\tCASE " +
                "\t\t\tWHEN " + valueField + currenciesIdField + "  > 0 " +
                "\t\t\tTHEN " + valueField + currenciesIdField+  "" +
                "\t\t\tELSE 0 " +
                "\t\tEND " +
                ") AS Transactions_IncomeValue, " +
                " SUM(" +
                "\t\tCASE " +
                "\t\t\tWHEN " + valueField + currenciesIdField + "  > 0 " +
                "\t\t\tTHEN 0 " +
                "\t\t\tELSE " + valueField +  currenciesIdField + "" +
                "\t\tEND " +
                ") AS Transactions_OutcomeValue ";
    }

    /**
     * Clears the statistics so that reading again does not add onto earlier results.
     */
    @Override
    protected void beforeGetObjectsFromResultSet() {
        mMaxIncome = 0;
        mMinOutcome = 0;
        mTotalIncome = 0;
        mTotalOutcome = 0;
    }
    /**
     * The max and min start from 0, so max never drops below 0 and min never rises above 0. For
     * example, nets of 200, -50 and 80 give 200 and -50, and all-positive nets leave min at 0. The
     * totals use the getters, which may return checked totals.
     */
    @Override
    protected BZObject getObjectFromResultSet(Cursor cursor, DatabaseHelper helper, String columnPrefix, Boolean isDetailed) {
        Turnover report = (Turnover)super.getObjectFromResultSet(cursor, helper, columnPrefix, isDetailed);
        mMaxIncome = Math.max(mMaxIncome, report.getIncomeValue() + report.getOutcomeValue());
        mMinOutcome = Math.min(mMinOutcome, report.getIncomeValue() + report.getOutcomeValue());
        mTotalIncome += report.getIncomeValue();
        mTotalOutcome += report.getOutcomeValue();
        return report;
    }
    @Override
    protected int getDefaultMode() {
        return R.string.bz_budgets;
    }

    @Override
    protected int getDefaultChildrensMode(){
        return R.string.bz_budget_items;
    }

    public double getMinOutcome() {
        return mMinOutcome;
    }

    public double getMaxIncome() {
        return mMaxIncome;
    }

    public double getTotalOutcome() {
        return mTotalOutcome;
    }

    public double getTotalIncome() {
        return mTotalIncome;
    }

    public double getDeviationValue(){
        return getDeviationValue(getObjects());
    }

    /**
     * Adds each row's net deviation; an empty list gives 0, and every object must be a Turnover or
     * the cast fails.
     */
    public double getDeviationValue(List<BZObject> objects) {
        double result = 0;
        for (BZObject object : objects) {
            Turnover turnover = (Turnover)object;
            result += turnover.getDeviationValue();
        }
        return result;
    }

    @Override
    public int getEmptyDescriptionResourceId() {
        return R.string.content_totals_and_turnovers;
    }

    @Override
    protected String getExportStableFileName() {
        return "Turnovers";
    }
}
