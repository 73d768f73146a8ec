/*
 * Currency-level node of the recurring-transaction report. It builds totals from each cursor row
 * that passes under it and shows them as a summary card. The card has a net balance, turnovers
 * labelled as plan or actual, and optional excluded and foreign-shared rows. Its name gets the
 * currency rate added when it is not the profile currency.
 */
package bme.database.transactionpermanentreports;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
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

public class CurrencyPermanentTransaction extends  BasePermanentTransaction<PermanentTransactionHeaders>
{
    /**
     * mTotals is filled row by row from the tree cursor. mCheckedTotals replaces it on display
     * whenever it holds entries.
     */
    public CurrencyPermanentTotals mTotals;
    public CurrencyPermanentTotals mCheckedTotals;

    public CurrencyPermanentTransaction()
    {
        setTableName("CurrencyPermanentTransactions");

        mTotals = new CurrencyPermanentTotals();
        mCheckedTotals = new CurrencyPermanentTotals();
    }

    @Override
    protected PermanentTransactionHeaders instaniateChildren()
    {
        return new PermanentTransactionHeaders();
    }

    @Override
    protected void accumulateParentTotals(DatabaseHelper dbHelper, Cursor cursor, BZObject rootObject, int rank)
    {
        // Called once per cursor row under this node, so every row adds its value columns into
        // mTotals.
        mTotals.accumulateFromCursor(cursor);
    }

    @Override
    public String getLongName(Context context, DatabaseHelper dbHelper, BZExpandableItems rootObject, int rank, BZPeriodFormatter periodFormatter)
    {
        String currencyName = super.getLongName(context, dbHelper, rootObject, rank, periodFormatter);
        // The profile currency is shown by name only. Any other currency gets its rate, formatted
        // by the helper's currency format, appended in parentheses after the name.
        long mainCurrencyId = rootObject.getProfileCurrencyId(dbHelper);
        if (mainCurrencyId != this.getID())
        {
            DecimalFormat formatter = dbHelper.getCurrencyFormat();
            Currency currencyRate = new Currency();
            currencyRate.setID(this.getID());
            currencyName = currencyName.concat(" (").concat(formatter.format(currencyRate.getRate(dbHelper))).concat(")");
        }
        return  currencyName;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter,
                               RecyclerView.ViewHolder holder,
                               int position,
                               List payloads)
    {
        super.bindViewHolder(adapter, holder, position, payloads);
        BZFlexibleExpandableAdapter bzAdapter = ((BZFlexibleExpandableAdapter)adapter);
        BZExpandableViewHolder expandableHolder = (BZExpandableViewHolder) holder;
        View view = expandableHolder.getContentView();

        DecimalFormat  currencyFormat = bzAdapter.getMoneyFormat();

        CurrencyPermanentTotals totals;
        // Checked totals are queried again on every bind, so they reflect the current selection
        // rather than a cached result.
        if (mCheckedTotals.size() > 0)
        {
            mCheckedTotals.bindFromQuery(bzAdapter.getDatabaseHelper());
            totals = mCheckedTotals;
        }
        else {
            totals = mTotals;
        }

        TextView text = (TextView)view.findViewById(R.id.item_desc);
        text.setVisibility(View.GONE);

        // Outcome buckets are negative in the SQL sums, so this total is net. For example, income
        // 100 and outcome -40, with the other buckets 0, give a balance of 60.
        double balance = totals.mIncomeValue + totals.mIncomeExcludedValue + totals.mIncomeForeignValue +
                totals.mOutcomeValue + totals.mOutcomeExcludedValue + totals.mOutcomeForeignValue;

        ViewsHelper.setText(view, R.id.textViewBalance, balance, currencyFormat, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.POSITIVE_AMOUNT_COLOR);

        if (ViewsHelper.setTwoColumnsLayoutOrGone(view, R.id.layout_turnovers, R.id.textViewOutcomeValue, totals.mOutcomeValue, BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewIncomeValue, totals.mIncomeValue, BZAppColors.INCOME_TEXT_COLOR, currencyFormat)){

            TextView nameText = (TextView)view.findViewById(R.id.turnovers_name);
            // The plan/actual label is chosen from mTotals even when checked totals are displayed.
            if (mTotals.mPlannned > 0)
            {
                nameText.setText(R.string.summary_plan);
            }
            else {
                nameText.setText(R.string.summary_actual);
            }
        }

        double excludedExpenses=0;
        double excludedIncom=0;
        // Zeros are passed when the preference hides excluded amounts.
        if (BZAppPreferences.getReportSummaryExcludedVisible(bzAdapter.getContext()))
        {
            excludedExpenses = totals.mOutcomeExcludedValue;
            excludedIncom = totals.mIncomeExcludedValue;
        }

        ViewsHelper.setTwoColumnsLayoutOrGone(view, R.id.layout_excluded_transactions, R.id.textViewExcludedOutcomeValue, excludedExpenses, BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewExcludedIncomeValue, excludedIncom, BZAppColors.INCOME_TEXT_COLOR, currencyFormat);

        ViewsHelper.setTwoColumnsLayoutOrGone(view, R.id.layout_foreign_transactions, R.id.textViewForeignOutcomeValue, totals.mOutcomeForeignValue, BZAppColors.OUTCOME_TEXT_COLOR,
                R.id.textViewForeignIncomeValue, totals.mIncomeForeignValue, BZAppColors.INCOME_TEXT_COLOR, currencyFormat);
    }
    public int getFlexLayoutResource() { return R.layout.flex_report_permanent_summaries; }
}
