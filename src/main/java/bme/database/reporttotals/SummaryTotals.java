/*
 * Adds paired income and outcome sums for planned, future, connected, excluded and foreign
 * amounts, plus an available start value, to the start, income, outcome and final totals. init()
 * calls the parent reset first, so one call zeroes every inherited and own sum along with the
 * count.
 */
package bme.database.reporttotals;

public class SummaryTotals extends TotalsReportTotals {

    public double mAvailableStartValue;

    public double mPlannedIncomeValue;
    public double mPlannedOutcomeValue;

    public double mFutureIncomeValue;
    public double mFutureOutcomeValue;

    public double mConnectedIncomeValue;
    public double mConnectedOutcomeValue;

    public double mExcludedIncomeValue;
    public double mExcludedOutcomeValue;

    public double mForeignIncomeValue;
    public double mForeignOutcomeValue;

    public SummaryTotals()
    {
        init();
    }

    @Override
    public void init()
    {
        super.init();
        mAvailableStartValue = 0.0;

        mPlannedIncomeValue = 0.0;
        mPlannedOutcomeValue = 0.0;

        mFutureIncomeValue = 0.0;
        mFutureOutcomeValue = 0.0;

        mConnectedIncomeValue = 0.0;
        mConnectedOutcomeValue = 0.0;

        mExcludedIncomeValue = 0.0;
        mExcludedOutcomeValue = 0.0;

        mForeignIncomeValue = 0.0;
        mForeignOutcomeValue = 0.0;
    }
}
