/*
 * Report row holding four amounts: opening, income, outcome and closing. They are read from the
 * columns of the totals query, or added up from children or merged rows after conversion into this
 * row's currency. In periodical modes the opening amount comes from the first contribution and the
 * closing amount from the latest; in other modes all four are summed. When any rows are checked,
 * the getters return the checked-rows totals instead of the stored fields, and binding and the
 * summary use those getters. Binding fills the value views, a currency caption and a bar scaled
 * against the folder's lowest and highest closing value.
 */
package bme.database.basereports;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.reporttotals.TotalsReportTotals;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.layout.BarsLinearLayout;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The children must be a TotalsReportItems folder, whose min/max closing values size the bars.
 */
public abstract class TotalsReportItem<ChildrensClass extends TotalsReportItems>
        extends ExpandableReportItem<ChildrensClass> {

    /**
     * Sum of positive in-period amounts; holds the query value or what accumulateParentTotals
     * adds.
     */
    private double mIncomeValue;
    private double mOutcomeValue;
    private double mStartValue;
    /**
     * Closing balance: the whole balance up to the period end, matching the
     * Transactions_FinalValue column.
     */
    private double mFinalValue;

    public TotalsReportItem() {
        super();
        mIncomeValue = 0;
        mOutcomeValue = 0;
        mStartValue = 0;
        mFinalValue = 0;
    }

    /**
     * The keys match the column aliases that the aggregate query in TotalsReportItems produces.
     */
    @Override
    protected    void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> aHashMap) {
        super.initDBReadOnlyFieldsMap(aHashMap);
        aHashMap.put("mIncomeValue", "Transactions_IncomeValue");
        aHashMap.put("mOutcomeValue", "Transactions_OutcomeValue");
        aHashMap.put("mStartValue", "Transactions_StartValue");
        aHashMap.put("mFinalValue", "Transactions_FinalValue");
    }

    @Override
    protected ExpandableReportTotals instaniateTotals() {
        return new TotalsReportTotals();
    }

    /**
     * Adds one child's amounts into the checked totals after converting them into this row's
     * currency, and returns the rate it used.
     */
    @Override
    protected double evaluateChildTotals(ChildrensClass aChildrens, BZObject aChild,
                                         ExpandableReportTotals aTotals) {
        TotalsReportItem child = (TotalsReportItem) aChild;
        TotalsReportTotals totals = (TotalsReportTotals) aTotals;
        double rate = getCurrencyTransformRate(child);

        totals.mIncomeValue += (child.getIncomeValue() * rate);
        totals.mOutcomeValue += (child.getOutcomeValue() * rate);
        // Periodical balances are not additive: the opening comes from the child seen when the
        // count is 1, and the closing is overwritten by each child, so the last one wins. Example:
        // children closing at 100 then 140 give 140, not 240.
        if (ExpandableReportItems.isModePeriodical(aChildrens.getMode())) {
            if (totals.mCount == 1) {
                totals.mStartValue = (child.getStartValue() * rate);
            }
            totals.mFinalValue = (child.getFinalValue() * rate);
        } else {
            totals.mStartValue += (child.getStartValue() * rate);
            totals.mFinalValue += (child.getFinalValue() * rate);
        }

        return rate;
    }

    /**
     * Same rule as evaluateChildTotals, but it writes into this row's own fields, and the
     * first-contribution check looks at the children folder's count.
     */
    @Override
    protected void accumulateParentTotals(BZObject aObjectToSet, double aRate, int aMode) {
        TotalsReportItem objectToSet = (TotalsReportItem) aObjectToSet;

        if (ExpandableReportItems.isModePeriodical(aMode)) {
            if (((TotalsReportItems) getChildren()).getCount() == 1) {
                mStartValue = (objectToSet.getStartValue() * aRate);
            }
            mFinalValue = (objectToSet.getFinalValue() * aRate);
        } else {
            mStartValue += (objectToSet.getStartValue() * aRate);
            mFinalValue += (objectToSet.getFinalValue() * aRate);
        }

        // Income and outcome add up in every mode.
        mIncomeValue += (objectToSet.getIncomeValue() * aRate);
        mOutcomeValue += (objectToSet.getOutcomeValue() * aRate);
    }

    /**
     * Subclasses return false to keep zero income and outcome visible, which switches
     * bindViewHolderTextValues to its second branch.
     */
    protected boolean isZeroTurnoversHidden() {
        return true;
    };

    /**
     * The four getters share one rule: a checked count above zero replaces the stored field with
     * the checked total, even if the stored field is nonzero.
     */
    public double getIncomeValue() {
        double value = mIncomeValue;
        if (getCheckedTotals().mCount > 0) {
            value = ((TotalsReportTotals) getCheckedTotals()).mIncomeValue;
        }
        return value;
    }

    public double getOutcomeValue() {
        double value = mOutcomeValue;
        if (getCheckedTotals().mCount > 0) {
            value = ((TotalsReportTotals) getCheckedTotals()).mOutcomeValue;
        }
        return value;
    }

    public double getStartValue() {
        double value = mStartValue;
        if (getCheckedTotals().mCount > 0) {
            value = ((TotalsReportTotals) getCheckedTotals()).mStartValue;
        }
        return value;
    }

    public double getFinalValue() {
        double value = mFinalValue;
        if (getCheckedTotals().mCount > 0) {
            value = ((TotalsReportTotals) getCheckedTotals()).mFinalValue;
        }
        return value;
    }

    @Override
    public int getGroupLayoutResource() {
        return R.layout.flex_report_totals;
    }

    @Override
    public int getChildLayoutResource() {
        return R.layout.flex_report_totals;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        setupContentView(view, adapter);
        return new ViewHolder(view, adapter);
    }

    /**
     * The opening value uses two colours chosen by sign. In the default branch, outcome and income
     * go through setTextOrGone and the closing value is always set. The other branch sets both
     * turnovers and passes their sum to decide on the closing value.
     */
    protected void bindViewHolderTextValues(View aContentView, DecimalFormat aMoneyFormat) {

        ViewsHelper.setTextOrGone(aContentView, R.id.textViewStartValue, getStartValue(), aMoneyFormat
                , BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR
                , BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);
        if (isZeroTurnoversHidden()) {
            ViewsHelper.setTextOrGone(aContentView, R.id.textViewOutcomeValue, getOutcomeValue(), aMoneyFormat
                    , BZAppColors.OUTCOME_TEXT_COLOR);
            ViewsHelper.setTextOrGone(aContentView, R.id.textViewIncomeValue, getIncomeValue(), aMoneyFormat
                    , BZAppColors.INCOME_TEXT_COLOR);
            ViewsHelper.setText(aContentView, R.id.textViewFinalValue, getFinalValue(), aMoneyFormat
                    , BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR
                    , BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);
        } else {
            ViewsHelper.setText(aContentView, R.id.textViewOutcomeValue, getOutcomeValue(), aMoneyFormat
                    , BZAppColors.OUTCOME_TEXT_COLOR
                    , BZAppColors.INCOME_TEXT_COLOR);
            ViewsHelper.setText(aContentView, R.id.textViewIncomeValue, getIncomeValue(), aMoneyFormat
                    , BZAppColors.OUTCOME_TEXT_COLOR
                    , BZAppColors.INCOME_TEXT_COLOR);
            ViewsHelper.setTextOrGoneOnZeroValue(aContentView, R.id.textViewFinalValue
                    , getFinalValue(), (getOutcomeValue() + getIncomeValue())
                    , aMoneyFormat
                    , BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR
                    , BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);
        }

    }

    /**
     * The folder cast assumes the adapter's expandable items are a TotalsReportItems.
     */
    @Override
    public void bindViewHolder(
            FlexibleAdapter aAdapter, RecyclerView.ViewHolder aHolder, int aPosition,
            List aPayloads) {
        super.bindViewHolder(aAdapter, aHolder, aPosition, aPayloads);
        BZFlexibleExpandableAdapter adapter = (BZFlexibleExpandableAdapter) aAdapter;
        BZExpandableViewHolder holder = (BZExpandableViewHolder) aHolder;
        View contentView = holder.getContentView();
        DecimalFormat currencyFormat = adapter.getCurrencyFormat();
        DecimalFormat moneyFormat = adapter.getMoneyFormat();
        TotalsReportItems objectFolder = (TotalsReportItems) adapter.getExpandableItems();

        TextView contentDesc = (TextView) contentView.findViewById(R.id.item_desc);
        if (contentDesc != null) {
            // The currency caption is shown only when the row's currency differs from the
            // profile's currency, so rows in the home currency stay uncluttered.
            if (adapter.getProfileCurrencyId(adapter.getDatabaseHelper()) == getCurrency().getID()) {
                contentDesc.setVisibility(View.GONE);
            } else {
                contentDesc.setVisibility(View.VISIBLE);
                contentDesc.setText(getCurrency(adapter.getDatabaseHelper()).getLongName(currencyFormat));
                contentDesc.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
            }
        }

        bindViewHolderTextValues(contentView, moneyFormat);
        BarsLinearLayout background =
                (BarsLinearLayout) contentView.findViewById(R.id.layout_child_values);
        // Negative closing values are scaled against the folder minimum and positive ones against
        // the maximum. Both extremes start at 0, so each side has its own scale.
        if (background != null) {
            background.setBarMaxWidthRatio(0.9);
            if (getFinalValue() < 0) {
                background.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_NEGATIVE);
                background.setBarWidthRatio(getFinalValue(), objectFolder.getMinFinalValue());
            } else {
                background.setBarColor(BZAppColors.BACKGROUND_BAR_COLOR_INCOME_DEVIATION_POSITIVE);
                background.setBarWidthRatio(getFinalValue(), objectFolder.getMaxFinalValue());
            }
        }
    }

    /**
     * Appends "name" followed by the nonzero amounts, and prefixes a comma only when text is
     * already present. It reads the raw fields, so checked totals do not apply.
     */
    @Override
    public void putNotificationSummary(Context aContext, DatabaseHelper aDatabaseHelper, StringBuilder aStringBuilder) {
        DecimalFormat moneyFormat = aDatabaseHelper.getMoneyFormat();

        if (aStringBuilder.length() > 0) {
            aStringBuilder.append(", ");
        }
        aStringBuilder.append(getName(aContext));
        ViewsHelper.putPairIfNonZero(aContext, aStringBuilder, R.string.content_description_opening_balance, mStartValue, 0.0, moneyFormat);
        ViewsHelper.putPairIfNonZero(aContext, aStringBuilder, R.string.content_description_outcome, mOutcomeValue, 0.0, moneyFormat);
        ViewsHelper.putPairIfNonZero(aContext, aStringBuilder, R.string.content_description_income, mIncomeValue, 0.0, moneyFormat);
        ViewsHelper.putPairIfNonZero(aContext, aStringBuilder, R.string.content_description_closing_balance, mFinalValue, 0.0, moneyFormat);
    }

    /**
     * Passes true as the third constructor argument to the shared expandable holder.
     */
    static class ViewHolder extends BZExpandableViewHolder {

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
        }

    }
}
