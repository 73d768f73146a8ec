/*
 * Income and outcome sums beside the inherited count; init() zeroes all three through the parent
 * reset.
 */
package bme.database.reporttotals;

public class TurnoversTotals extends ExpandableReportTotals {

    public double mIncomeValue;
    public double mOutcomeValue;

    public TurnoversTotals()
    {
        init();
    }

    @Override
    public void init()
    {
        super.init();
        mIncomeValue = 0.0;
        mOutcomeValue = 0.0;
    }
}
