/*
 * Turns summary rows read from the database into displayed, exported and notification text,
 * carrying eleven extra amounts beyond the base report item's start, income, outcome and final
 * values. initDBReadOnlyFieldsMap binds each extra field to a result column. The getters return
 * the SummaryTotals built from checked children whenever getCheckedTotals reports a count above
 * zero, and otherwise the row's own fields. evaluateChildTotals and accumulateParentTotals roll
 * child amounts up through those same getters. bindViewHolder then shows or hides each section of
 * the shared layout according to BZAppPreferences, and putNotificationSummary writes a one-line
 * text form.
 */
package bme.database.reports;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.basereports.TotalsReportItem;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.reporttotals.SummaryTotals;
import bme.database.reporttotals.TotalsReportTotals;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Report row whose children are held in a Summaries collection and whose checked totals are a
 * SummaryTotals, both created by the factory methods below.
 */
public class Summary extends TotalsReportItem<Summaries> {
    /**
     * Added to the start value wherever an available balance is shown, so a value of 0.0 makes the
     * available balance equal to the plain balance.
     */
    private double mAvailableStartValue = 0.0;
    private double mPlannedIncomeValue = 0.0;
    private double mPlannedOutcomeValue = 0.0;
    /**
     * getFinalValue adds both future values to the start value, so a future outcome lowers the
     * final value only when it is stored as a negative amount.
     */
    private double mFutureIncomeValue = 0.0;
    private double mFutureOutcomeValue = 0.0;
    private double mConnectedIncomeValue = 0.0;
    private double mConnectedOutcomeValue = 0.0;
    private double mExcludedIncomeValue = 0.0;
    private double mExcludedOutcomeValue = 0.0;
    private double mForeignIncomeValue = 0.0;
    private double mForeignOutcomeValue = 0.0;

    @Override
    protected Summaries instaniateChildren() {
        return new Summaries();
    }

    @Override
    protected void initFields(Context context, String intention, LinkedHashMap<String, String> aFields) {
        super.initFields(context, intention, aFields);
        if (intention.equals("edit")) {
            aFields.put("mStartValue", context.getString(R.string.content_description_summary_balance));
            aFields.put("mAvailableStartValue", context.getString(R.string.summary_available));
            aFields.put("mOutcomeValue", context.getString(R.string.interface_outcome));
            aFields.put("mIncomeValue", context.getString(R.string.interface_income));
            // Each pair reuses the generic outcome and income labels; initSections maps the
            // outcome field of each pair to its own heading, which is what tells the pairs apart.
            aFields.put("mPlannedOutcomeValue", context.getString(R.string.interface_outcome));
            aFields.put("mPlannedIncomeValue", context.getString(R.string.interface_income));
            aFields.put("mConnectedOutcomeValue", context.getString(R.string.interface_outcome));
            aFields.put("mConnectedIncomeValue", context.getString(R.string.interface_income));
            aFields.put("mExcludedOutcomeValue", context.getString(R.string.interface_outcome));
            aFields.put("mExcludedIncomeValue", context.getString(R.string.interface_income));
            aFields.put("mForeignOutcomeValue", context.getString(R.string.interface_outcome));
            aFields.put("mForeignIncomeValue", context.getString(R.string.interface_income));
        } else if (intention.equals("export")) {
            aFields.put("mName", context.getString(R.string.name));
            aFields.put("mCurrency", context.getString(R.string.bz_currency));
            // Export uses the opening balance label for mStartValue, while edit uses the summary
            // balance label.
            aFields.put("mStartValue", context.getString(R.string.content_description_opening_balance));
            aFields.put("mOutcomeValue", context.getString(R.string.content_description_outcome));
            aFields.put("mIncomeValue", context.getString(R.string.content_description_income));
            aFields.put("mFinalValue", context.getString(R.string.content_description_closing_balance));
        }
    }

    @Override
    protected void initSections(Context context, String aIntention, LinkedHashMap<String, String> aFields) {
        aFields.put("mOutcomeValue", context.getString(R.string.summary_actual));
        aFields.put("mConnectedOutcomeValue", context.getString(R.string.interface_transfer));
        aFields.put("mExcludedOutcomeValue", context.getString(R.string.budgetitems_excluded));
        aFields.put("mForeignOutcomeValue", context.getString(R.string.budgetitems_foreign));
        aFields.put("mPlannedOutcomeValue", context.getString(R.string.summary_plan));
    }

    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> aFields) {
        super.initDBReadOnlyFieldsMap(aFields);
        aFields.put("mAvailableStartValue", "Transactions_AvailableStartValue");
        aFields.put("mPlannedIncomeValue", "Transactions_PlannedIncomeValue");
        aFields.put("mPlannedOutcomeValue", "Transactions_PlannedOutcomeValue");
        aFields.put("mFutureIncomeValue", "Transactions_FuturePlannedIncomeValue");
        aFields.put("mFutureOutcomeValue", "Transactions_FuturePlannedOutcomeValue");
        aFields.put("mConnectedIncomeValue", "Transactions_ConnectedIncomeValue");
        aFields.put("mConnectedOutcomeValue", "Transactions_ConnectedOutcomeValue");
        aFields.put("mExcludedIncomeValue", "Transactions_ExcludedIncomeValue");
        aFields.put("mExcludedOutcomeValue", "Transactions_ExcludedOutcomeValue");
        aFields.put("mForeignIncomeValue", "Transactions_ForeignIncomeValue");
        aFields.put("mForeignOutcomeValue", "Transactions_ForeignOutcomeValue");
    }


    @SuppressWarnings("unused")
    public double getPlannedIncomeValue() {
        // Each getter below follows the same rule: when any children are checked, it returns the
        // matching SummaryTotals sum, otherwise this row's own field. For example, two checked
        // children with planned income 100 and 50 and a multiplier of 1 give 150. The cast relies
        // on instaniateTotals returning a SummaryTotals.
        if (getCheckedTotals().mCount > 0)
            return ((SummaryTotals)getCheckedTotals()).mPlannedIncomeValue;
        else
            return mPlannedIncomeValue;
    }

    public double getPlannedOutcomeValue() {
        if (getCheckedTotals().mCount > 0)
            return ((SummaryTotals)getCheckedTotals()).mPlannedOutcomeValue;
        else
            return mPlannedOutcomeValue;
    }

    @SuppressWarnings("unused")
    public double getFutureIncomeValue() {
        if (getCheckedTotals().mCount > 0)
            return ((SummaryTotals)getCheckedTotals()).mFutureIncomeValue;
        else
            return mFutureIncomeValue;
    }

    public double getFutureOutcomeValue() {
        if (getCheckedTotals().mCount > 0)
            return ((SummaryTotals)getCheckedTotals()).mFutureOutcomeValue;
        else
            return mFutureOutcomeValue;
    }

    @SuppressWarnings("unused")
    public double getConnectedIncomeValue() {
        if (getCheckedTotals().mCount > 0)
            return ((SummaryTotals)getCheckedTotals()).mConnectedIncomeValue;
        else
            return mConnectedIncomeValue;
    }

    public double getConnectedOutcomeValue() {
        if (getCheckedTotals().mCount > 0)
            return ((SummaryTotals)getCheckedTotals()).mConnectedOutcomeValue;
        else
            return mConnectedOutcomeValue;
    }

    @SuppressWarnings("unused")
    public double getExcludedIncomeValue() {
        if (getCheckedTotals().mCount > 0)
            return ((SummaryTotals)getCheckedTotals()).mExcludedIncomeValue;
        else
            return mExcludedIncomeValue;
    }

    public double getExcludedOutcomeValue() {
        if (getCheckedTotals().mCount > 0)
            return ((SummaryTotals)getCheckedTotals()).mExcludedOutcomeValue;
        else
            return mExcludedOutcomeValue;
    }

    @SuppressWarnings("unused")
    public double getForeignIncomeValue() {
        if (getCheckedTotals().mCount > 0)
            return ((SummaryTotals)getCheckedTotals()).mForeignIncomeValue;
        else
            return mForeignIncomeValue;
    }

    public double getForeignOutcomeValue() {
        if (getCheckedTotals().mCount > 0)
            return ((SummaryTotals)getCheckedTotals()).mForeignOutcomeValue;
        else
            return mForeignOutcomeValue;
    }

    /**
     * Used both alone and as an offset: bindViewHolder adds it to getStartValue to get the
     * available balance.
     */
    public double getAvailableStartValue() {
        if (getCheckedTotals().mCount > 0)
            return ((SummaryTotals)getCheckedTotals()).mAvailableStartValue;
        else
            return mAvailableStartValue;
    }

    @Override
    protected ExpandableReportTotals instaniateTotals() {
        return new SummaryTotals();
    }

    @Override
    protected double evaluateChildTotals(Summaries aParent, BZObject aChild, ExpandableReportTotals aTotals) {
        // The superclass handles the base amounts and returns the multiplier it applied. Each
        // extra amount is scaled by that same multiplier, so a child with planned outcome -40 and
        // a multiplier of 2 adds -80. The multiplier is then returned unchanged for any further
        // override.
        double lMult = super.evaluateChildTotals(aParent, aChild, aTotals);

        Summary lChild = (Summary)aChild;
        SummaryTotals lTotals = (SummaryTotals)aTotals;

        // The child's getters are used rather than its fields, so a child that has its own checked
        // children contributes their totals.
        lTotals.mAvailableStartValue += lChild.getAvailableStartValue() * lMult;
        lTotals.mPlannedIncomeValue += lChild.getPlannedIncomeValue() * lMult;
        lTotals.mPlannedOutcomeValue += lChild.getPlannedOutcomeValue() * lMult;
        lTotals.mFutureIncomeValue += lChild.getFutureIncomeValue() * lMult;
        lTotals.mFutureOutcomeValue += lChild.getFutureOutcomeValue() * lMult;
        lTotals.mConnectedIncomeValue += lChild.getConnectedIncomeValue() * lMult;
        lTotals.mConnectedOutcomeValue += lChild.getConnectedOutcomeValue() * lMult;
        lTotals.mExcludedIncomeValue += lChild.getExcludedIncomeValue() * lMult;
        lTotals.mExcludedOutcomeValue += lChild.getExcludedOutcomeValue() * lMult;
        lTotals.mForeignIncomeValue += lChild.getForeignIncomeValue() * lMult;
        lTotals.mForeignOutcomeValue += lChild.getForeignOutcomeValue() * lMult;
        return lMult;
    }

    @Override
    protected void accumulateParentTotals(BZObject aChild, double aRate, int aMode) {
        // Adds each child's amounts, scaled by aRate, into this row's own fields. For example, a
        // child available value of 200 at rate 0.5 adds 100. The fields only grow here, so they
        // hold the sum of every child passed in.
        super.accumulateParentTotals(aChild, aRate, aMode);

        Summary lChild = (Summary)aChild;

        mAvailableStartValue += lChild.getAvailableStartValue() * aRate;
        mPlannedIncomeValue += lChild.getPlannedIncomeValue() * aRate;
        mPlannedOutcomeValue += lChild.getPlannedOutcomeValue() * aRate;
        mFutureIncomeValue += lChild.getFutureIncomeValue() * aRate;
        mFutureOutcomeValue += lChild.getFutureOutcomeValue() * aRate;
        mConnectedIncomeValue += lChild.getConnectedIncomeValue() * aRate;
        mConnectedOutcomeValue += lChild.getConnectedOutcomeValue() * aRate;
        mExcludedIncomeValue += lChild.getExcludedIncomeValue() * aRate;
        mExcludedOutcomeValue += lChild.getExcludedOutcomeValue() * aRate;
        mForeignIncomeValue += lChild.getForeignIncomeValue() * aRate;
        mForeignOutcomeValue += lChild.getForeignOutcomeValue() * aRate;
    }

    @Override
    @SuppressWarnings({"UnnecessaryLocalVariable"})
    public double getFinalValue() {
        // With checked children, the final value comes from the totals. Otherwise it is derived
        // from the start value and the future plan only, ignoring actual income and outcome. For
        // example, start 1000, future income 300 and future outcome -200 give 1100.
        if (getCheckedTotals().mCount > 0)
            return ((TotalsReportTotals)getCheckedTotals()).mFinalValue;
        else
            return getStartValue() + mFutureIncomeValue + mFutureOutcomeValue;

    }

    @Override
    public int getChildLayoutResource() {
        return R.layout.flex_report_summaries;
    }

    @Override
    public int getGroupLayoutResource() {
        return R.layout.flex_report_summaries;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // The content view is prepared before the holder is built around it.
        setupContentView(view, adapter);
        return new Summary.ViewHolder(view, adapter);
    }

    /**
     * Thin holder whose only role is to fix the base class's third constructor argument to true.
     */
    static class ViewHolder extends BZExpandableViewHolder {
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The base binding runs first; the content view taken from the holder is the one every
        // lookup below writes into.
        super.bindViewHolder(adapter, holder, position, payloads);
        BZFlexibleExpandableAdapter myAdapter = (BZFlexibleExpandableAdapter)adapter;
        View layoutView = ((BZExpandableViewHolder) holder).getContentView();

        DecimalFormat lMoneyFormat = myAdapter.getMoneyFormat();

        // In the balance-ahead mode, the main line shows the plain balance and the secondary line
        // shows the available balance. The two values passed for comparison differ only by
        // getAvailableStartValue, so they are equal exactly when it is zero. For example, start
        // 500 and available -120 give 380 against 500.
        if (BZAppPreferences.getReportSummaryShowBalanceAhead(myAdapter.getContext())) {
            ViewsHelper.setText(layoutView
                    , R.id.textViewBalance
                    , getStartValue()
                    , lMoneyFormat
                    , BZAppColors.NEGATIVE_AMOUNT_COLOR
                    , BZAppColors.POSITIVE_AMOUNT_COLOR
            );
            ViewsHelper.setTextOrGoneLayoutIfEqual(layoutView
                    , R.id.layout_available_balance
                    , R.id.textViewAvailableBalance
                    , getAvailableStartValue() + getStartValue()
                    , getStartValue()
                    , lMoneyFormat
                    , BZAppColors.NEGATIVE_AMOUNT_COLOR
                    , BZAppColors.POSITIVE_AMOUNT_COLOR
            );

        } else {
            // The other mode swaps the roles: the main line shows the available balance, and the
            // secondary line shows the plain balance with the summary balance label put in place.
            ViewsHelper.setText(layoutView
                    , R.id.textViewBalance
                    , getAvailableStartValue() + getStartValue()
                    , lMoneyFormat
                    , BZAppColors.NEGATIVE_AMOUNT_COLOR
                    , BZAppColors.POSITIVE_AMOUNT_COLOR
            );
            ViewsHelper.setTextOrGoneLayoutIfEqual(layoutView
                    , R.id.layout_available_balance
                    , R.id.available_balance_name
                    , R.string.content_description_summary_balance
                    , R.id.textViewAvailableBalance
                    , getStartValue()
                    , getAvailableStartValue() + getStartValue()
                    , lMoneyFormat
                    , BZAppColors.NEGATIVE_AMOUNT_COLOR
                    , BZAppColors.POSITIVE_AMOUNT_COLOR
            );
        }

        // The indicator receives the available offset and the start value separately, not their
        // sum.
        if (BZAppPreferences.getReportSummaryAvailableBalanceIndicatorVisible(myAdapter.getContext()))
            ViewsHelper.setProgressBarForAvailableBalance(layoutView
                    , R.id.progressBarAvailableBalance
                    , getAvailableStartValue()
                    , getStartValue()
            );
        else
            ViewsHelper.setViewVisibility(layoutView, R.id.progressBarAvailableBalance, View.GONE);

        // Each section below follows the same pattern: both columns stay 0.0 unless the section's
        // preference is on, so the helper receives zeros for a hidden section.
        double lOutcome = 0.0;
        double lIncome = 0.0;
        if (BZAppPreferences.getReportSummaryActualVisible(myAdapter.getContext())) {
            lOutcome = getOutcomeValue();
            lIncome = getIncomeValue();
        }
        ViewsHelper.setTwoColumnsLayoutOrGone(layoutView
                , R.id.layout_turnovers_actual
                , R.id.textViewOutcomeValue
                , lOutcome
                , BZAppColors.OUTCOME_TEXT_COLOR
                , R.id.textViewIncomeValue
                , lIncome
                , BZAppColors.INCOME_TEXT_COLOR
                , lMoneyFormat
        );

        // The reset is needed because the locals are shared; without it, a hidden section would
        // receive the previous section's amounts.
        lIncome = 0.0;
        lOutcome = 0.0;
        if (BZAppPreferences.getReportSummaryTransfersVisible(myAdapter.getContext())) {
            lOutcome = getConnectedOutcomeValue();
            lIncome = getConnectedIncomeValue();
        }
        ViewsHelper.setTwoColumnsLayoutOrGone(layoutView
                , R.id.layout_connected_transactions
                , R.id.textViewConnectedOutcomeValue
                , lOutcome
                , BZAppColors.OUTCOME_TEXT_COLOR
                , R.id.textViewConnectedIncomeValue
                , lIncome
                , BZAppColors.INCOME_TEXT_COLOR
                , lMoneyFormat
        );

        lIncome = 0.0;
        lOutcome = 0.0;
        if (BZAppPreferences.getReportSummaryExcludedVisible(myAdapter.getContext())) {
            lOutcome = getExcludedOutcomeValue();
            lIncome = getExcludedIncomeValue();
        }
        ViewsHelper.setTwoColumnsLayoutOrGone(layoutView
                , R.id.layout_excluded_transactions
                , R.id.textViewExcludedOutcomeValue
                , lOutcome
                , BZAppColors.OUTCOME_TEXT_COLOR
                , R.id.textViewExcludedIncomeValue
                , lIncome
                , BZAppColors.INCOME_TEXT_COLOR
                , lMoneyFormat
        );

        lIncome = 0.0;
        lOutcome = 0.0;
        if (BZAppPreferences.getReportSummaryForeignVisible(myAdapter.getContext())) {
            lOutcome = getForeignOutcomeValue();
            lIncome = getForeignIncomeValue();
        }
        ViewsHelper.setTwoColumnsLayoutOrGone(layoutView
                , R.id.layout_foreign_transactions
                , R.id.textViewForeignOutcomeValue
                , lOutcome
                , BZAppColors.OUTCOME_TEXT_COLOR
                , R.id.textViewForeignIncomeValue
                , lIncome
                , BZAppColors.INCOME_TEXT_COLOR
                , lMoneyFormat
        );

        // Planned values stay zero when the plan row is hidden
        double lPlannedOutcome = 0.0;
        // Kept in separate locals because the future section compares against these exact
        // displayed plan values.
        double lPlannedIncome = 0.0;
        if (BZAppPreferences.getReportSummaryPlanVisible(myAdapter.getContext())) {
            lPlannedOutcome = getPlannedOutcomeValue();
            lPlannedIncome = getPlannedIncomeValue();
        }
        ViewsHelper.setTwoColumnsLayoutOrGone(layoutView
                , R.id.layout_turnovers_plan
                , R.id.textViewPlanOutcomeValue
                , lPlannedOutcome
                , BZAppColors.OUTCOME_TEXT_COLOR
                , R.id.textViewPlanIncomeValue
                , lPlannedIncome
                , BZAppColors.INCOME_TEXT_COLOR
                , lMoneyFormat
        );

        // The future values are read unconditionally, and only then gated by the preference.
        final double lFutureOutcome;
        lFutureOutcome = getFutureOutcomeValue();
        final double lFutureIncome;
        lFutureIncome = getFutureIncomeValue();
        lIncome = 0.0;
        lOutcome = 0.0;
        if (BZAppPreferences.getReportSummaryFuturePlanVisible(myAdapter.getContext())) {
            // The future row gets amounts only when they differ from the displayed plan by at
            // least ViewsHelper.ZERO in either column. For example, plan -500/800 and future
            // -500/800 give zeros, while a future outcome of -300 shows both future amounts. When
            // the plan is hidden, the comparison is against 0.0.
            if (Math.abs(lPlannedOutcome - lFutureOutcome) < ViewsHelper.ZERO &&
                    Math.abs(lPlannedIncome - lFutureIncome) < ViewsHelper.ZERO) {
                lOutcome = 0.0;
                lIncome = 0.0;
            } else {
                lOutcome = lFutureOutcome;
                lIncome = lFutureIncome;
            }
        }
        ViewsHelper.setTwoColumnsLayoutOrGone(layoutView
                , R.id.layout_turnovers_plan_future
                , R.id.textViewFutureOutcomeValue
                , lOutcome
                , BZAppColors.OUTCOME_TEXT_COLOR
                , R.id.textViewFutureIncomeValue
                , lIncome
                , BZAppColors.INCOME_TEXT_COLOR
                , lMoneyFormat
        );

        // The indicators call the getters directly rather than the gated locals, so they show real
        // plan-versus-actual amounts even when those rows are hidden.
        if (BZAppPreferences.getReportSummaryPlanActualsIndicatorVisible(myAdapter.getContext())) {
            ViewsHelper.setProgressBarOrGoneIfZero(
                    layoutView
                    , R.id.progressBarOutcome
                    , getPlannedOutcomeValue()
                    , getOutcomeValue()
                    , BZAppColors.OUTCOME_TEXT_COLOR
            );
            ViewsHelper.setProgressBarOrGoneIfZero(
                    layoutView
                    , R.id.progressBarIncome
                    , getPlannedIncomeValue()
                    , getIncomeValue()
                    , BZAppColors.INCOME_TEXT_COLOR
            );
        } else {
            ViewsHelper.setViewVisibility(layoutView, R.id.progressBarOutcome, View.GONE);
            ViewsHelper.setViewVisibility(layoutView, R.id.progressBarIncome, View.GONE);
        }

        // All stay 0.0 when the future plan is hidden, which makes the two values passed to each
        // call below equal.
        double lFinalValue = 0.0;
        double lBalance = 0.0;
        double lAvailable = 0.0;
        if (BZAppPreferences.getReportSummaryFuturePlanVisible(myAdapter.getContext())) {
            lFinalValue = getFinalValue();
            lBalance = getStartValue();
            lAvailable = getAvailableStartValue();
        }
        // Compares the future available balance, which is the final value plus the available
        // offset, with the final value. For example, final 1100 and available -100 give 1000
        // against 1100, and these are equal when the available offset is zero.
        ViewsHelper.setTextOrGoneIfEqual(layoutView
                , R.id.textViewFutureAvailableBalance
                , lFinalValue + lAvailable
                , lFinalValue
                , lMoneyFormat
                , BZAppColors.NEGATIVE_AMOUNT_COLOR
                , BZAppColors.POSITIVE_AMOUNT_COLOR
        );

        // Compares the projected final value with the current start value. For example, 1100
        // against 1000; both are 0.0 when the future plan is hidden.
        ViewsHelper.setTextOrGoneIfEqual(layoutView
                , R.id.textViewFutureBalance
                , lFinalValue
                , lBalance
                , lMoneyFormat
                , BZAppColors.NEGATIVE_AMOUNT_COLOR
                , BZAppColors.POSITIVE_AMOUNT_COLOR
        );
    }

    @Override
    public void putNotificationSummary(Context aContext, DatabaseHelper helper, StringBuilder aStringBuilder) {
        DecimalFormat lMoneyFormat = helper.getMoneyFormat();

        if (aStringBuilder.length() > 0)
            aStringBuilder.append(", ");
        aStringBuilder.append(getName(aContext));
        // The balance is passed as the first value with 0.0 as its partner; the available value
        // below uses the same form.
        ViewsHelper.putPairIfNonZero(aContext, aStringBuilder, R.string.content_description_summary_balance, getStartValue(), 0.0, lMoneyFormat);
        ViewsHelper.putPairIfNonZero(aContext, aStringBuilder, R.string.summary_available, mAvailableStartValue, 0.0, lMoneyFormat);
        ViewsHelper.putPairIfNonZero(aContext, aStringBuilder, R.string.summary_actual, getOutcomeValue(), getIncomeValue(), lMoneyFormat);
        ViewsHelper.putPairIfNonZero(aContext, aStringBuilder, R.string.interface_transfer, mConnectedOutcomeValue, mConnectedIncomeValue, lMoneyFormat);
        ViewsHelper.putPairIfNonZero(aContext, aStringBuilder, R.string.budgetitems_excluded, mExcludedOutcomeValue, mExcludedIncomeValue, lMoneyFormat);
        ViewsHelper.putPairIfNonZero(aContext, aStringBuilder, R.string.budgetitems_foreign, mForeignOutcomeValue, mForeignIncomeValue, lMoneyFormat);
        ViewsHelper.putPairIfNonZero(aContext, aStringBuilder, R.string.summary_plan, mPlannedOutcomeValue, mPlannedIncomeValue, lMoneyFormat);
    }
}
