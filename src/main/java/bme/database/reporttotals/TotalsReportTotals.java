/*
 * Start, income, outcome and final sums for a totals report; init() zeroes them after resetting
 * the inherited count.
 */
package bme.database.reporttotals;

public class TotalsReportTotals extends ExpandableReportTotals {

    public double mStartValue;
    public double mIncomeValue;
    public double mOutcomeValue;
    public double mFinalValue;

    public TotalsReportTotals()
    {
        init();
    }

    @Override
    public void init()
    {
        super.init();
        mIncomeValue = 0.0;
        mOutcomeValue = 0.0;
        mStartValue = 0.0;
        mFinalValue = 0.0;
    }
}
