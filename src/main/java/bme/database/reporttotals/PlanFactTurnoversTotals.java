/*
 * Planned and actual income and outcome sums beside the inherited count; init() resets the parent
 * first, then zeroes the four sums.
 */
package bme.database.reporttotals;

public class PlanFactTurnoversTotals extends ExpandableReportTotals {

    public double mIncomePlannedValue;
    public double mIncomeActualValue;

    public double mOutcomePlannedValue;
    public double mOutcomeActualValue;

    public PlanFactTurnoversTotals()
    {
        init();
    }

    @Override
    public void init()
    {
        super.init();
        mIncomePlannedValue = 0.0;
        mIncomeActualValue = 0.0;
        mOutcomePlannedValue = 0.0;
        mOutcomeActualValue = 0.0;
    }
}
