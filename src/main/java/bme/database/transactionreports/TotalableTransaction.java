/*
 * Report row that carries income and outcome totals and draws them in a summary panel. Rows add
 * themselves into mTotals from query cursors. When mCheckedTotals holds entries, it is refreshed
 * from the database and shown instead. Each total category appears only if its report preference
 * is on, and the balance is the sum of the visible actual, transfer, excluded and foreign amounts.
 */
package bme.database.transactionreports;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.List;

public abstract class TotalableTransaction<ChildrensClass extends BZNamedObjects> extends BaseTransaction<ChildrensClass> {

    /**
     * Running totals built row by row from cursor data in accumulateParentTotals.
     */
    public TransactionsTotals mTotals;
    /**
     * Totals for checked items; these take priority in the panel whenever they are non-empty.
     */
    public TransactionsTotals mCheckedTotals;

    public TotalableTransaction() {
        // Set after BaseTransaction's constructor and before any subclass constructor, so
        // subclasses calling setTableName override it.
        setTableName("CurrencyTransactions");

        mTotals = new TransactionsTotals();
        mCheckedTotals = new TransactionsTotals();
    }

    @Override
    public int getFlexLayoutResource() {
        return R.layout.flex_report_summaries;
    }

    @Override
    protected void accumulateParentTotals(DatabaseHelper dbHelper, Cursor data, BZObject defaultParent, int level) {
        // Each call adds the cursor's current row to mTotals.
        mTotals.accumulateFromCursor(data);

    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The base binding runs first; this method then fills the summary views inside the content
        // view.
        super.bindViewHolder(adapter, holder, position, payloads);

        // The adapter must be a BZFlexibleExpandableAdapter and the holder a
        // BZExpandableViewHolder; other types throw ClassCastException.
        BZFlexibleExpandableAdapter bzAdapter = (BZFlexibleExpandableAdapter) adapter;
        Context context = bzAdapter.getContext();
        View contentsView = ((BZExpandableViewHolder) holder).getContentView();
        DecimalFormat moneyFormat = bzAdapter.getMoneyFormat();
        TransactionsTotals tr;

        // Checked totals are re-read through bindFromQuery on every bind before use; with none,
        // the accumulated totals are shown.
        if (mCheckedTotals.size() > 0) {
            mCheckedTotals.bindFromQuery(bzAdapter.getDatabaseHelper());
            tr = mCheckedTotals;
        } else {
            tr = mTotals;
        }

        //Hide description in summary panel
        TextView deskTextLabel = contentsView.findViewById(R.id.item_desc);
        deskTextLabel.setVisibility(View.GONE);

        //Available balance is not used
        ViewsHelper.setTextOrGoneLayoutIfEqual(contentsView, R.id.layout_available_balance, R.id.textViewAvailableBalance, 0, 0, moneyFormat,
              BZAppColors.NEGATIVE_AMOUNT_COLOR,
              BZAppColors.POSITIVE_AMOUNT_COLOR);

        double totalActualOUTCOME;
        double totalActualINCOME;
        double totalConnectedOUTCOME;
        double totalConnectedINCOME;
        double totalExcludedOUTCOME;
        double totalExcludedINCOME;
        double totalPlanOUTCOME;
        double totalPlanINCOME;
        double totalForeignOUTCOME;
        double totalForeignINCOME;

        // A category whose preference is off is passed as zeros, both to its row and to the
        // balance below.
        if (BZAppPreferences.getReportTransactionTotalActualVisible(context)) {
            totalActualOUTCOME = tr.mOutcomeValue;
            totalActualINCOME = tr.mIncomeValue;
        } else {
            totalActualOUTCOME = 0;
            totalActualINCOME = 0;
        }

        ViewsHelper.setTwoColumnsLayoutOrGone(contentsView, R.id.layout_turnovers_actual,
              R.id.textViewOutcomeValue, totalActualOUTCOME, BZAppColors.OUTCOME_TEXT_COLOR,
              R.id.textViewIncomeValue, totalActualINCOME, BZAppColors.INCOME_TEXT_COLOR,
              moneyFormat);

        // Transfers are taken from the connected totals.
        if (BZAppPreferences.getReportTransactionTotalTransfersVisible(context)) {
            totalConnectedOUTCOME = tr.mOutcomeConnectedValue;
            totalConnectedINCOME = tr.mIncomeConnectedValue;
        } else {
            totalConnectedOUTCOME = 0;
            totalConnectedINCOME = 0;
        }

        ViewsHelper.setTwoColumnsLayoutOrGone(contentsView, R.id.layout_connected_transactions,
              R.id.textViewConnectedOutcomeValue, totalConnectedOUTCOME, BZAppColors.OUTCOME_TEXT_COLOR,
              R.id.textViewConnectedIncomeValue, totalConnectedINCOME, BZAppColors.INCOME_TEXT_COLOR,
              moneyFormat);

        if (BZAppPreferences.getReportTransactionTotalExcludedVisible(context)) {
            totalExcludedOUTCOME = tr.mOutcomeExcludedValue;
            totalExcludedINCOME = tr.mIncomeExcludedValue;
        } else {
            totalExcludedOUTCOME = 0;
            totalExcludedINCOME = 0;
        }
        ViewsHelper.setTwoColumnsLayoutOrGone(contentsView, R.id.layout_excluded_transactions,
              R.id.textViewExcludedOutcomeValue, totalExcludedOUTCOME, BZAppColors.OUTCOME_TEXT_COLOR,
              R.id.textViewExcludedIncomeValue, totalExcludedINCOME, BZAppColors.INCOME_TEXT_COLOR,
              moneyFormat);

        if (BZAppPreferences.getReportTransactionTotalForeignVisible(context)) {
            totalForeignOUTCOME = tr.mOutcomeForeignValue;
            totalForeignINCOME = tr.mIncomeForeignValue;
        } else {
            totalForeignOUTCOME = 0;
            totalForeignINCOME = 0;
        }
        ViewsHelper.setTwoColumnsLayoutOrGone(contentsView, R.id.layout_foreign_transactions,
              R.id.textViewForeignOutcomeValue, totalForeignOUTCOME, BZAppColors.OUTCOME_TEXT_COLOR,
              R.id.textViewForeignIncomeValue, totalForeignINCOME, BZAppColors.INCOME_TEXT_COLOR,
              moneyFormat);

        if (BZAppPreferences.getReportTransactionTotalPlanVisible(context)) {
            totalPlanOUTCOME = tr.mOutcomePlannedValue;
            totalPlanINCOME = tr.mIncomePlannedValue;
        } else {
            totalPlanOUTCOME = 0;
            totalPlanINCOME = 0;
        }
        ViewsHelper.setTwoColumnsLayoutOrGone(contentsView, R.id.layout_turnovers_plan,
              R.id.textViewPlanOutcomeValue, totalPlanOUTCOME, BZAppColors.OUTCOME_TEXT_COLOR,
              R.id.textViewPlanIncomeValue, totalPlanINCOME, BZAppColors.INCOME_TEXT_COLOR,
              moneyFormat);

        //Future turnovers in summary panel are not used
        ViewsHelper.setTwoColumnsLayoutOrGone(contentsView, R.id.layout_turnovers_plan_future,
              R.id.textViewPlanOutcomeValue, (double) 0, BZAppColors.OUTCOME_TEXT_COLOR,
              R.id.textViewPlanIncomeValue, (double) 0, BZAppColors.INCOME_TEXT_COLOR,
              moneyFormat);

        ViewsHelper.setTextOrGoneIfEqual(contentsView, R.id.textViewFutureAvailableBalance, 0, 0, moneyFormat,
              BZAppColors.NEGATIVE_AMOUNT_COLOR,
              BZAppColors.POSITIVE_AMOUNT_COLOR);

        // Planned amounts are left out, since they form the future balance instead. E.g. actual
        // income 100, actual outcome -40 and all else zero give 60; turning off the actual
        // preference makes it 0.
        double totalBalance = totalActualINCOME + totalConnectedINCOME + totalExcludedINCOME + totalForeignINCOME +
              totalActualOUTCOME + totalConnectedOUTCOME + totalExcludedOUTCOME + totalForeignOUTCOME;
        ViewsHelper.setTextOrGoneIfEqual(contentsView, R.id.textViewBalance, totalBalance, 0, moneyFormat,
              BZAppColors.NEGATIVE_AMOUNT_COLOR,
              BZAppColors.POSITIVE_AMOUNT_COLOR);

        // Future balance is just planned outcome plus planned income, e.g. -30 and 50 give 20. It
        // is zero when the plan preference is off.
        ViewsHelper.setTextOrGoneIfEqual(contentsView, R.id.textViewFutureBalance, totalPlanOUTCOME + totalPlanINCOME, 0, moneyFormat,
              BZAppColors.NEGATIVE_AMOUNT_COLOR,
              BZAppColors.POSITIVE_AMOUNT_COLOR);
    }


}
