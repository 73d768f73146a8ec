/*
 * Represents one group row of the permanent transaction report: a permanent type within one budget
 * and its currency. Its totals arrive already aggregated from the query in
 * BriefPermanentTransactions, and the read-only field map ties each field to a column alias of
 * that query. When the group is expanded, its children are the permanent transactions of the same
 * type and budget, limited to the active or inactive section. Each child's value is summed into
 * TurnoversTotals. The income and outcome getters use those child totals whenever some children
 * are checked, and fall back to the query sums otherwise.
 */
package bme.database.reports;

import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.reporttotals.TurnoversTotals;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlobjects.PermanentTransaction;
import bme.database.sqlobjects.PermanentTransactions;

import java.util.LinkedHashMap;

public class BriefPermanentTransaction extends BZExpandableItem<PermanentTransactions> {
    private String mCurrencyName;
    private String mBudgetName;
    /**
     * Query sum of positive converted detail values, each multiplied by (1 - eliminable); returned
     * while no child is checked.
     */
    private double mIncomeValue;
    /**
     * Query sum of negative converted detail values, reduced in the same way as the income sum.
     */
    private double mOutcomeValue;
    private double mMaxIncomeValue;
    private double mMinOutcomeValue;
    private double mMaxEliminableValue;
    private double mCurrencyRate;
    private double mMaxValue;
    private long mCurrencyId;
    private long mBudgetId;

    public BriefPermanentTransaction() {
        super();

        setTableName("PermanentTypes");

        // В этой переменной будет храниться общая сумма всех входящих операций
        mIncomeValue = 0.0;
        // В этой переменной будет храниться общая сумма всех исходящих операций
        mOutcomeValue = 0.0;

        mMaxIncomeValue = 0.0;
        mMinOutcomeValue = 0.0;
        mMaxEliminableValue = 0.0;
        mMaxValue = 0.0;
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> map) {
        super.initDBReadOnlyFieldsMap(map);

        map.put("mBudgetId", "Budgets_ID");
        map.put("mCurrencyId", "Currencies_ID");
        map.put("mBudgetName", "Budgets_Name");
        map.put("mCurrencyName", "Currencies_Name");
        map.put("mCurrencyRate", "Currencies_Rate");
        map.put("mIncomeValue", "PermanentTypes_IncomeValue");
        map.put("mOutcomeValue", "PermanentTypes_OutcomeValue");
        map.put("mMaxIncomeValue", "PermanentTypes_MaxIncomeValue");
        map.put("mMinOutcomeValue", "PermanentTypes_MinOutcomeValue");
        map.put("mMaxEliminableValue", "PermanentTypes_MaxEliminableValue");
        map.put("mMaxValue", "PermanentTypes_MaxValue");
    }

    public String getCurrencyName() {
        return mCurrencyName;
    }

    public String getBudgetName() {
        return mBudgetName;
    }

    public double getIncomeValue() {
        // Checked totals are used when their count is above zero; with nothing checked the
        // aggregate from the query is returned.
        return getCheckedTotals().mCount > 0
                ? ((TurnoversTotals) getCheckedTotals()).mIncomeValue
                : mIncomeValue;
    }

    public double getOutcomeValue() {
        return getCheckedTotals().mCount > 0
                ? ((TurnoversTotals) getCheckedTotals()).mOutcomeValue
                : mOutcomeValue;
    }

    public double getMaxIncomeValue() {
        return mMaxIncomeValue;
    }

    public double getMaxEliminableValue() {
        return mMaxEliminableValue;
    }

    public double getMinOutcomeValue() {
        return mMinOutcomeValue;
    }

    public String getDescription() {
        return mBudgetName + ", " + mCurrencyName;
    }

    public double getCurrencyRate() {
        return mCurrencyRate;
    }

    @Override
    protected String getChildrenCondition(BZExpandableItems list, String condition) {
        // A non-empty incoming condition is kept and joined with AND; an empty one adds nothing.
        if (!condition.equals("")) condition += " AND ";
        // Dates are compared as YYYYMMDD text against today's local date, so a transaction ending
        // today still counts as active; the group query uses the same test to choose the section.
        String whereSection = getSectionId() == BriefPermanentTransactions.MODE_ACTIVE
                ? "PT.PermanentTransactions_EndDate >= strftime( '%Y%m%d', 'now', 'localtime')"
                : "PT.PermanentTransactions_EndDate < strftime( '%Y%m%d', 'now', 'localtime')";
        // Example: type 5, budget 3 and the active section give "PT.PermanentTypes_ID = 5 AND
        // B.Budgets_ID = 3 AND PT.PermanentTransactions_EndDate >= strftime(...)". The PT and B
        // aliases must exist in the children's query.
        return condition + " PT.PermanentTypes_ID = " + getID() + " AND B.Budgets_ID = " + mBudgetId + " AND " + whereSection;
    }

    @Override
    protected PermanentTransactions instaniateChildren() {
        PermanentTransactions items = new PermanentTransactions();
        // Each child row is filled through setAsListedObjectFromResultSet, and nested objects are
        // not mapped.
        items.setObjectMappingListener(new BZObjectMappingListener() {
            @Override
            public void onMap(BZObject object, Cursor cursor,DatabaseHelper databaseHelper, boolean fixedNames) {
                ((PermanentTransaction) object).setAsListedObjectFromResultSet(cursor);
            }

            @Override
            public void onMapNested(BZObject object, DatabaseHelper databaseHelper, String nestedFieldName, BZObject nestedObject, long nestedObjectId, boolean fixedNames) {

            }
        });

        return items;
    }

    public double getMaxValue() {
        return mMaxValue;
    }

    @Override
    protected ExpandableReportTotals instaniateTotals() {
        // TurnoversTotals holds the separate income and outcome sums that getIncomeValue and
        // getOutcomeValue read.
        return new TurnoversTotals();
    }

    @Override
    protected double evaluateChildTotals(PermanentTransactions children, BZObject child, ExpandableReportTotals childTotals) {
        PermanentTransaction transaction = (PermanentTransaction) child;
        TurnoversTotals totals = (TurnoversTotals) childTotals;
        // Positive values go to income and everything else goes to outcome. Children of +100, -40
        // and -10 give income 100 and outcome -50, and a zero value changes neither sum.
        double value = transaction.getValue();
        if (value > 0) {
            totals.mIncomeValue += value;
        } else {
            totals.mOutcomeValue += value;
        }
        // Returns 1 for every child, whatever its value.
        return 1;
    }
}
