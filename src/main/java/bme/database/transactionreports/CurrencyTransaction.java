/*
 * A per-currency row of the transaction report whose children are day rows. It sums each cursor
 * row into mTotals and labels itself with its exchange rate when it is not the profile currency.
 * It skips file export and writes its totals into a notification summary.
 */
package bme.database.transactionreports;

import android.content.Context;
import android.database.Cursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Currency;
import bme.ui.view.ViewsHelper;

import java.text.DecimalFormat;

public class CurrencyTransaction extends TotalableTransaction<DayTransactions> {

    public CurrencyTransaction() {
        super();
        setTableName("CurrencyTransactions");
    }

    @Override
    protected DayTransactions instaniateChildren() {
        return new DayTransactions();
    }

    @Override
    protected void accumulateParentTotals(DatabaseHelper dbHelper, Cursor data, BZObject defaultParent, int level) {
        // Each call adds the cursor's current row to this currency's running totals.
        mTotals.accumulateFromCursor(data);
    }


    @Override
    public String getLongName(Context context, DatabaseHelper dbHelper, BZExpandableItems parentTrasactions, int selfLevel, BZPeriodFormatter pFormatter) {
        String resultString = super.getLongName(context, dbHelper, parentTrasactions, selfLevel, pFormatter);

        // Only currencies other than the profile currency get the rate suffix: the inherited name
        // followed by the rate, formatted with the database currency format, in parentheses.
        if (parentTrasactions.getProfileCurrencyId(dbHelper) != getID()) {
            DecimalFormat currencyFormat = dbHelper.getCurrencyFormat();

            // A temporary Currency carrying only this row's ID is enough to look up the rate.
            Currency currentCurrency = new Currency();
            currentCurrency.setID(getID());

            resultString = resultString
                  .concat(" (")
                  .concat(currencyFormat.format(currentCurrency.getRate(dbHelper)))
                  .concat(")");
        }

        return resultString;
    }

    @Override
    protected void selectForSavingToFile(DatabaseHelper dbHelper) {
        //Do nothing
    }

    @Override
    public void putNotificationSummary(Context context, DatabaseHelper dbHelper, StringBuilder sb) {
        DecimalFormat moneyFormat = dbHelper.getMoneyFormat();

        // Entries for several currencies are separated by a comma and a space.
        if (sb.length() > 0) {
            sb.append(", ");
        }
        sb.append(getName(context));

        // Each call gets a label resource with an outcome and income pair, in the order actual,
        // transfers, excluded, foreign, planned.
        ViewsHelper.putPairIfNonZero(context, sb, R.string.summary_actual, mTotals.mOutcomeValue, mTotals.mIncomeValue, moneyFormat);
        ViewsHelper.putPairIfNonZero(context, sb, R.string.interface_transfer, mTotals.mOutcomeConnectedValue, mTotals.mIncomeConnectedValue, moneyFormat);
        ViewsHelper.putPairIfNonZero(context, sb, R.string.budgetitems_excluded, mTotals.mOutcomeExcludedValue, mTotals.mIncomeExcludedValue, moneyFormat);
        ViewsHelper.putPairIfNonZero(context, sb, R.string.budgetitems_foreign, mTotals.mOutcomeForeignValue, mTotals.mIncomeForeignValue, moneyFormat);
        ViewsHelper.putPairIfNonZero(context, sb, R.string.summary_plan, mTotals.mOutcomePlannedValue, mTotals.mIncomePlannedValue, moneyFormat);
    }

}
