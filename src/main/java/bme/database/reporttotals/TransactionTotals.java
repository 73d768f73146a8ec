/*
 * Keeps a maximum value beside the inherited count; init() zeroes both.
 */
package bme.database.reporttotals;

public class TransactionTotals extends ExpandableReportTotals {

    public double mMaxValue;

    public TransactionTotals()
    {
        init();
    }

    @Override
    public void init()
    {
        super.init();
        mMaxValue = 0.0;
    }
}
