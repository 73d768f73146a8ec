/*
 * A named object on the Accounts table that also carries three read-only totals: actual income,
 * actual outcome and balance. They are mapped to the columns named in initDBReadOnlyFieldsMap and
 * start at 0.0 until a row is read.
 */
package bme.database.reports;

import bme.database.sqlbase.BZNamedObject;

import java.util.LinkedHashMap;

public class FactBriefItem extends BZNamedObject {

    private double mIncomeActualValue;
    private double mOutcomeActualValue;
    private double mBalance;

    public FactBriefItem() {
        super();

        setTableName("Accounts");

        mIncomeActualValue = 0.0;
        mOutcomeActualValue = 0.0;
        mBalance = 0.0;
    }

    @Override
    protected boolean hasIcon() {
        return true;
    }

    @Override
    protected boolean getIsSelectQueryWithCustomConditionsExists() {
        return true;
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> aDBReadOnlyFieldsMap) {
        super.initDBReadOnlyFieldsMap(aDBReadOnlyFieldsMap);

        aDBReadOnlyFieldsMap.put("mIncomeActualValue", "Accounts_IncomeActualValue");
        aDBReadOnlyFieldsMap.put("mOutcomeActualValue", "Accounts_OutcomeActualValue");
        aDBReadOnlyFieldsMap.put("mBalance", "Accounts_Balance");
    }

    public double getIncomeActualValue() {
        return mIncomeActualValue;
    }

    public double getOutcomeActualValue() {
        return mOutcomeActualValue;
    }

    public double getBalance() {
        return mBalance;
    }
}
