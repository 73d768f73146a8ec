/*
 * Base report totals holding a row count that init() resets to zero.
 */
package bme.database.reporttotals;

public class ExpandableReportTotals {

    public int mCount;

    public ExpandableReportTotals()
    {
        init();
    }

    public void init()
    {
        mCount = 0;
    }
}
