/*
 * Represents one row of a turnovers report, which can expand into child Turnovers and holds an
 * income and an outcome value. The values are read from the Transactions_IncomeValue and
 * Transactions_OutcomeValue columns. They are added up from children using a currency rate, and
 * when some children are checked the getters return the checked totals instead. bindViewHolder
 * shows the outcome, income, net deviation and the row's share of its parent. Outcome values come
 * in as negatives, so income plus outcome is the net figure.
 */
package bme.database.reports;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.basereports.ExpandableReportItem;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.reporttotals.TurnoversTotals;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

public class Turnover extends ExpandableReportItem<Turnovers> {

    /**
     * Raw values from the query or from child accumulation; outcome is expected to be zero or
     * negative.
     */
    private double mIncomeValue = 0;
    private double mOutcomeValue = 0;

    @Override
    protected Turnovers instaniateChildren() {
        return new Turnovers();
    }

    /**
     * Binds the fields to the aliases made by the report SQL; renaming an alias there breaks this
     * mapping.
     */
    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> fieldsMap) {
        super.initDBReadOnlyFieldsMap(fieldsMap);
        fieldsMap.put("mIncomeValue", "Transactions_IncomeValue");
        fieldsMap.put("mOutcomeValue", "Transactions_OutcomeValue");
    }
    /**
     * Edit mode adds only the two value labels, export also adds name and currency, and any other
     * mode adds nothing here. New keys keep the order in which they are put.
     */
    @Override
    protected void initFields(Context context, String mode, LinkedHashMap<String, String> mFieldsMap) {
        super.initFields(context, mode, mFieldsMap);

        if (mode.equals("edit")) {
            mFieldsMap.put("mOutcomeValue", context.getString(R.string.content_description_outcome));
            mFieldsMap.put("mIncomeValue", context.getString(R.string.content_description_income));
        }
        else if (mode.equals("export")) {
            mFieldsMap.put("mName", context.getString(R.string.name));
            mFieldsMap.put("mCurrency", context.getString(R.string.bz_currency));
            mFieldsMap.put("mOutcomeValue", context.getString(R.string.content_description_outcome));
            mFieldsMap.put("mIncomeValue", context.getString(R.string.content_description_income));
        }
    }

    @Override
    protected ExpandableReportTotals instaniateTotals() {
        return new TurnoversTotals();
    }

    /**
     * Adds the child's values, converted by its currency rate, into the shared TurnoversTotals.
     * The rate is returned so the caller can reuse it. The child's getters may already return its
     * own checked totals.
     */
    @Override
    protected double evaluateChildTotals(Turnovers parent, BZObject t, ExpandableReportTotals totals) {
        Turnover child = (Turnover)t;
        TurnoversTotals reportTotals = (TurnoversTotals)totals;
        double currencyTransformRate = getCurrencyTransformRate(child);
        reportTotals.mIncomeValue += child.getIncomeValue() * currencyTransformRate;
        reportTotals.mOutcomeValue += child.getOutcomeValue() * currencyTransformRate;
        return currencyTransformRate;
    }

    public void setIncomeValue(double mIncomeValue) {
        this.mIncomeValue = mIncomeValue;
    }

    public void setOutcomeValue(double mOutcomeValue) {
        this.mOutcomeValue = mOutcomeValue;
    }

    /**
     * When the checked totals hold at least one item, their sum replaces the stored field, so the
     * row shows only what is checked.
     */
    public double getIncomeValue(){
        if (getCheckedTotals().mCount > 0)
            return ((TurnoversTotals)getCheckedTotals()).mIncomeValue;
        else
            return mIncomeValue;
    }

    public double getOutcomeValue(){
        if (getCheckedTotals().mCount > 0)
            return ((TurnoversTotals)getCheckedTotals()).mOutcomeValue;
        else
            return mOutcomeValue;
    }

    /**
     * Net of income and the negative outcome; for example, income 500 and outcome -300 give 200.
     * Follows the same rule for checked totals as the two getters above.
     */
    public double getDeviationValue(){
        if (getCheckedTotals().mCount > 0)
            return ((TurnoversTotals)getCheckedTotals()).mIncomeValue +
                ((TurnoversTotals)getCheckedTotals()).mOutcomeValue;
        else
            return mIncomeValue + mOutcomeValue;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        setupContentView(view, adapter);
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);
        BZFlexibleExpandableAdapter expandableAdapter = (BZFlexibleExpandableAdapter)adapter;
        BZExpandableViewHolder viewHolder = (BZExpandableViewHolder) holder;
        View view = viewHolder.getContentView();
        DecimalFormat currencyFormat = expandableAdapter.getCurrencyFormat();
        DecimalFormat moneyFormat = expandableAdapter.getMoneyFormat();
        DecimalFormat percantageFormat = expandableAdapter.getDatabaseHelper().getPercantFormat();
        Turnover parent = (Turnover)getExpandableParent();

        TextView textViewDescription = view.findViewById(R.id.item_desc);

        // The currency line is hidden when the row is already in the profile's currency.
        if (expandableAdapter.getProfileCurrencyId(expandableAdapter.getDatabaseHelper()) == getCurrency().getID()) {
            textViewDescription.setVisibility(View.GONE);
        }
        else {
            textViewDescription.setVisibility(View.VISIBLE);
            textViewDescription.setText(getCurrency(expandableAdapter.getDatabaseHelper()).getLongName(currencyFormat));
            textViewDescription.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        }
        ViewsHelper.setTextOrGone(view, R.id.textViewOutcomeValue, getOutcomeValue(), moneyFormat, BZAppColors.OUTCOME_TEXT_COLOR);
        ViewsHelper.setTextOrGone(view, R.id.textViewIncomeValue, getIncomeValue(), moneyFormat, BZAppColors.INCOME_TEXT_COLOR);
        ViewsHelper.setTextOrGoneIfAnyZeros(view, R.id.textViewFinalValue, getDeviationValue(), getOutcomeValue(), getIncomeValue(), moneyFormat, BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR, BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);
        ViewsHelper.setTextOrGone(view, R.id.textViewPercentage, getPercentage(parent), percantageFormat, BZAppColors.SECONDARY_TEXT_COLOR, " %");
    }

    /**
     * Gives the row's share of its parent, using the raw fields and not the checked totals. A
     * positive net is compared with the parent's income, and a zero or negative net with its
     * outcome. For example, net 200 against a parent income of 800 gives 25, or 12.5 with a rate
     * of 2. Net -150 against outcome -600 also gives 25, because both signs are negative. With no
     * parent, or a zero parent value, the result is 0.
     */
    private double getPercentage(Turnover parent){
        double percentage = 0;
        if (parent != null){
            double currencyTransformRate = parent.getCurrency().equals(getCurrency()) ? 1 : getCurrencyTransformRate(parent);
            // A zero rate would divide by zero in the last step, so it is treated as 1.
            currencyTransformRate = currencyTransformRate == 0 ? 1 : currencyTransformRate;
            double total = mIncomeValue + mOutcomeValue;
            double parentValue;
            if (total > 0) {
                if (parent.getIncomeValue() == 0)
                    return percentage;
                parentValue = parent.getIncomeValue();
            } else{
                if (parent.getOutcomeValue() == 0)
                    return percentage;
                parentValue = parent.getOutcomeValue();
            }
            percentage = total / parentValue * 100;
            percentage = percentage / currencyTransformRate;
        }
        return percentage;
    }
    /**
     * Adds to the current fields rather than replacing them, so running it twice over the same
     * children counts them twice.
     */
    @Override
    protected void accumulateParentTotals(BZObject child, double currencyTransformRate, int aMode) {
        Turnover derivedChild = (Turnover)child;
        mIncomeValue += derivedChild.getIncomeValue() * currencyTransformRate;
        mOutcomeValue += derivedChild.getOutcomeValue() * currencyTransformRate;
    }

    /**
     * Entries are separated by ", " only after the first. The raw fields are used, so checked
     * selections do not affect the summary.
     */
    @Override
    public void putNotificationSummary(Context context, DatabaseHelper databaseHelper, StringBuilder result) {
        DecimalFormat moneyFormat = databaseHelper.getMoneyFormat();
        if(result.length() > 0) {
            result.append(", ");
        }
        result.append(getName(context));
        ViewsHelper.putPairIfNonZero(context, result, R.string.content_description_outcome, mOutcomeValue, 0, moneyFormat);
        ViewsHelper.putPairIfNonZero(context, result, R.string.content_description_income, mIncomeValue, 0, moneyFormat);
    }

    /**
     * Groups and children share one layout, so a row's look does not depend on its depth.
     */
    @Override
    public int getGroupLayoutResource() {
        return R.layout.flex_report_turnovers;
    }
    @Override
    public int getChildLayoutResource() {
        return R.layout.flex_report_turnovers;
    }

    static class ViewHolder extends BZExpandableViewHolder {
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
        }
    }
}
