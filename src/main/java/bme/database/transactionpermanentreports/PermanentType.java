/*
 * Group node for one permanent type, backed by PermanentTypes, with PermanentTransactionHeaders as
 * children. As its children are read, every cursor row is added into mTotals. Binding draws a
 * summary header from either the checked totals or the full totals: a currency label, the balance,
 * turnovers, and excluded and foreign amounts. The detail rows below read mTotals.mMaximum from
 * this object to scale their bars.
 */
package bme.database.transactionpermanentreports;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Currency;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.List;

public class PermanentType extends BasePermanentTransaction<PermanentTransactionHeaders>
{
    /**
     * Totals over all rows of this group; they are filled only through accumulateParentTotals.
     */
    public CurrencyPermanentTotals mTotals;
    /**
     * Totals over checked rows only; while empty, the header falls back to mTotals.
     */
    public CurrencyPermanentTotals mCheckedTotals;

    public PermanentType()
    {
        super();

        setTableName("PermanentTypes");
        mTotals = new CurrencyPermanentTotals();
        mCheckedTotals = new CurrencyPermanentTotals();
    }

    @Override
    protected PermanentTransactionHeaders instaniateChildren()
    {
        return new PermanentTransactionHeaders();
    }
    @Override
    protected void accumulateParentTotals( DatabaseHelper _dbHelper, Cursor _cursor, BZObject obj, int mode)
    {
        // The mode argument is ignored, so every row passed in adds to the same totals.
        mTotals.accumulateFromCursor(_cursor);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter,
                               final RecyclerView.ViewHolder _holder,
                               final int position,
                               final List payloads)
    {
        super.bindViewHolder(adapter, _holder, position, payloads);

        BZFlexibleExpandableAdapter exAdapter = (BZFlexibleExpandableAdapter) adapter;

        View contentView = ((BZExpandableViewHolder)_holder).getContentView();

        DatabaseHelper dbHelper = exAdapter.getDatabaseHelper();

        DecimalFormat moneyFormat = exAdapter.getMoneyFormat();

        final CurrencyPermanentTotals totals;
        if(mCheckedTotals.size() > 0)
        {
            // Checked totals are read again from the database on each bind, so they track the
            // current checks.
            mCheckedTotals.bindFromQuery(exAdapter.getDatabaseHelper());
            totals = mCheckedTotals;
        }
        else
            totals = mTotals;

        TextView item_desc = (TextView)contentView.findViewById(R.id.item_desc);

        // The currency id is encoded in the thousands digits of the item id
        long subInc = getID();
        // Worked example: id 12345678 minus 12*1000000 leaves 345678, and dividing by 1000 gives
        // currency id 345.
        long currentId = subInc - subInc / 1000000 * 1000000;
        currentId /= 1000;

        BZExpandableItems transactions = (BZExpandableItems)getChildren();
        // The profile's main currency comes from the children collection; the label appears only
        // for a different currency.
        long mainId = transactions.getProfileCurrencyId(dbHelper);

        if (mainId != currentId)
        {
            DecimalFormat		rateP = dbHelper.getCurrencyFormat();

            Currency cr = new Currency();
            cr.setID(currentId);
            // The currency is loaded by id to get its name, and its rate is printed in the
            // database's currency format, as in "Name (rate)".
            cr.selectAsNamedObject(dbHelper, currentId);

            item_desc.setText(cr.getName() + " (" + rateP.format(cr.getRate(dbHelper)) + ")");
            item_desc.setVisibility(View.VISIBLE);
        }
        else
        {
            item_desc.setVisibility(View.GONE);
        }

        // The balance adds all six components, plain, excluded and foreign, for both income and
        // outcome, and ViewsHelper colors it by sign.
        ViewsHelper.setText(contentView, R.id.textViewBalance,
                totals.mIncomeValue + totals.mIncomeExcludedValue + totals.mIncomeForeignValue +
                totals.mOutcomeValue + totals.mOutcomeExcludedValue + totals.mOutcomeForeignValue,
                moneyFormat,
                BZAppColors.NEGATIVE_AMOUNT_COLOR,
                BZAppColors.POSITIVE_AMOUNT_COLOR);

        double outcomeValue = totals.mOutcomeValue;
        double incomeValue = totals.mIncomeValue;

        // When only plain amounts exist and one side is zero, both sides are zeroed; for example
        // income 500 with outcome 0 becomes 0 and 0, leaving that amount to the balance alone.
        if(totals.mIncomeExcludedValue == 0 && totals.mIncomeForeignValue == 0 &&
                totals.mOutcomeExcludedValue == 0 && totals.mOutcomeForeignValue == 0)
        {
            if(outcomeValue == 0)
                incomeValue = 0;
            else if (incomeValue == 0)
                outcomeValue = 0;
        }

        if(ViewsHelper.setTwoColumnsLayoutOrGone(contentView, R.id.layout_turnovers,
                R.id.textViewOutcomeValue, outcomeValue, BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewIncomeValue, incomeValue, BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat))
        {
            TextView textViewTurnoversName = (TextView)contentView.findViewById(R.id.turnovers_name);
            // The plan/actual caption checks mTotals even when the checked totals are the ones
            // shown.
            if(mTotals.mPlannned > 0)
                textViewTurnoversName.setText( R.string.summary_plan );
            else
                textViewTurnoversName.setText( R.string.summary_actual );
        }

        double incomeExcludedValue = 0;
        double outcomeExcludedValue = 0;

        // Excluded amounts are passed on only when the preference is on; otherwise zeros go in.
        if( BZAppPreferences.getReportSummaryExcludedVisible(exAdapter.getContext()) )
        {
            incomeExcludedValue = totals.mIncomeExcludedValue;
            outcomeExcludedValue = totals.mOutcomeExcludedValue;
        }

        ViewsHelper.setTwoColumnsLayoutOrGone(contentView, R.id.layout_excluded_transactions,
            R.id.textViewExcludedOutcomeValue, outcomeExcludedValue, BZAppColors.OUTCOME_TEXT_COLOR,
            R.id.textViewExcludedIncomeValue, incomeExcludedValue, BZAppColors.INCOME_TEXT_COLOR,
            moneyFormat);

        // Foreign amounts are passed unconditionally, with no preference check.
        ViewsHelper.setTwoColumnsLayoutOrGone(contentView, R.id.layout_foreign_transactions,
                R.id.textViewForeignOutcomeValue, totals.mOutcomeForeignValue, BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewForeignIncomeValue, totals.mIncomeForeignValue, BZAppColors.INCOME_TEXT_COLOR,
                moneyFormat);

    }

 @Override
public int getFlexLayoutResource()
    {
        return R.layout.flex_report_permanent_summaries;
    }
}
