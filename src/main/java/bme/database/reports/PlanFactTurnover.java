/*
 * Represents one row of the plan-versus-actual turnover report, holding planned and actual income
 * and outcome loaded from Transactions columns and showing them in a flexible-adapter list. A
 * parent row's fields are built up by accumulateParentTotals from its children's getters,
 * converted by each child's currency rate, while evaluateChildTotals fills a separate totals
 * object for checked children. Each getter prefers those checked totals when their count is
 * positive, then a parent's accumulated fields. For a leaf, the actual getters move amounts
 * between the income and outcome sides depending on which plan is non-zero. Deviations are derived
 * as actual minus planned.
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
import bme.database.reporttotals.PlanFactTurnoversTotals;
import bme.database.sqlbase.BZObject;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

public class PlanFactTurnover extends ExpandableReportItem<PlanFactTurnovers>
{
    /**
     * Raw amounts read through initDBReadOnlyFieldsMap. For a parent they are sums added by
     * accumulateParentTotals, so they must start at zero.
     */
    private double mIncomeActualValue;
    private double mOutcomeActualValue;
    private double mIncomePlannedValue;
    private double mOutcomePlannedValue;
    /**
     * Filled from the query and listed for export and editing; the deviation getters compute their
     * result from planned and actual values instead of reading these fields.
     */
    private double mIncomeDeviationValue;
    private double mOutcomeDeviationValue;

    public PlanFactTurnover()
    {
        super();

        // Matches the Transactions_ column names mapped in initDBReadOnlyFieldsMap.
        setTableName("Transactions");

        // Zeroed because accumulateParentTotals adds children into these fields instead of
        // assigning them.
        mIncomeActualValue = 0;
        mOutcomeActualValue = 0;
        mIncomePlannedValue = 0;
        mOutcomePlannedValue = 0;
    }

    @Override
    protected void initFields(Context context, String activity, LinkedHashMap<String, String> fields)
    {
        super.initFields(context, activity, fields);

        // Export gets name and currency columns plus the six amounts, edit gets only the six
        // amounts, and any other activity adds nothing beyond the base class. Each map value is a
        // localized label for the field key.
        if (activity.equals("export"))
        {
            fields.put("mName", context.getString(R.string.name));
            fields.put("mCurrency", context.getString(R.string.bz_currency));

            fields.put("mIncomeActualValue", context.getString(R.string.content_description_income_fact));
            fields.put("mOutcomeActualValue", context.getString(R.string.content_description_outcome_fact));

            fields.put("mIncomePlannedValue", context.getString(R.string.content_description_income_plan));
            fields.put("mOutcomePlannedValue", context.getString(R.string.content_description_outcome_plan));

            fields.put("mIncomeDeviationValue", context.getString(R.string.content_description_planfact_child_income_deviation));
            fields.put("mOutcomeDeviationValue", context.getString(R.string.content_description_planfact_child_outcome_deviation));
        }
        else if (activity.equals("edit"))
        {
            fields.put("mIncomeActualValue", context.getString(R.string.content_description_income_fact));
            fields.put("mOutcomeActualValue", context.getString(R.string.content_description_outcome_fact));

            fields.put("mIncomePlannedValue", context.getString(R.string.content_description_income_plan));
            fields.put("mOutcomePlannedValue", context.getString(R.string.content_description_outcome_plan));

            fields.put("mIncomeDeviationValue", context.getString(R.string.content_description_planfact_child_income_deviation));
            fields.put("mOutcomeDeviationValue", context.getString(R.string.content_description_planfact_child_outcome_deviation));
        }
    }


    @Override
    protected void initDBReadOnlyFieldsMap(LinkedHashMap<String, String> field_map)
    {
        super.initDBReadOnlyFieldsMap(field_map);

        // Binds each field to the column the report query returns; the keys must match the field
        // names used in initFields.
        field_map.put("mIncomeActualValue", "Transactions_IncomeActualValue");
        field_map.put("mOutcomeActualValue", "Transactions_OutcomeActualValue");

        field_map.put("mIncomePlannedValue", "Transactions_IncomePlannedValue");
        field_map.put("mOutcomePlannedValue", "Transactions_OutcomePlannedValue");

        field_map.put("mIncomeDeviationValue", "Transactions_IncomeDeviationValue");
        field_map.put("mOutcomeDeviationValue", "Transactions_OutcomeDeviationValue");
    }


    public double getIncomeActualValue()
    {
        // Cases are checked in order: checked children's totals, then a parent's accumulated
        // value, then leaf redistribution. Example: a leaf with income plan 0, outcome plan 50,
        // income actual 10 and outcome actual 40 returns 0 here, because the outcome side shows
        // the 10.
        if (getCheckedTotals().mCount > 0)
            return ((PlanFactTurnoversTotals)getCheckedTotals()).mIncomeActualValue;
        else
            if (getChildren() != null && getChildren().getCount() != 0)
                return mIncomeActualValue;

            // если есть и доходы и расходы будет на обоих строках; доходы - всегда так
            else
            if (mIncomePlannedValue != 0)
            {
                if (mOutcomePlannedValue == 0)
                    // строка исполнения (информационная)
                    return mIncomeActualValue + mOutcomeActualValue;
                else
                    return mIncomeActualValue;
            }
            else
            // есть только расходы - факт по расходам будет на двух строках; доходы - переносим на строку с расходами
            if (mOutcomePlannedValue != 0)
                return 0;
            else
                return mIncomeActualValue;
    }


    /**
     * Mirrors getIncomeActualValue. With the same example (income plan 0, outcome plan 50, actuals
     * 10 and 40) this returns 40 + 10 = 50. With both plans non-zero, each side keeps its own
     * actual, and with neither plan set it also returns its own actual.
     */
    public double getOutcomeActualValue()
    {
        if (getCheckedTotals().mCount > 0)
            return ((PlanFactTurnoversTotals)getCheckedTotals()).mOutcomeActualValue;
        else
            if (getChildren() != null && getChildren().getCount() != 0)
                return mOutcomeActualValue;
            else
            if (mOutcomePlannedValue != 0)
            {
                if (mIncomePlannedValue == 0)
                    // строка исполнения (информационная)
                    return mOutcomeActualValue + mIncomeActualValue;
                else
                    return mOutcomeActualValue;
            }
            else
            // есть только доходы - расходы переносим на строку с доходами
            if (mIncomePlannedValue != 0)
                return 0;
            else
                return mOutcomeActualValue;
    }


    /**
     * Planned values are never redistributed; only checked totals override the stored amount.
     */
    public double getIncomePlannedValue()
    {
        if (getCheckedTotals().mCount > 0)
            return ((PlanFactTurnoversTotals)getCheckedTotals()).mIncomePlannedValue;

        return mIncomePlannedValue;
    }


    public double getOutcomePlannedValue()
    {
        if (getCheckedTotals().mCount > 0)
            return ((PlanFactTurnoversTotals)getCheckedTotals()).mOutcomePlannedValue;

        return mOutcomePlannedValue;
    }


    /**
     * Returns actual minus planned, so income above plan is positive, e.g. plan 100 and actual 120
     * give 20. With checked totals it uses their raw values; otherwise it uses the redistributed
     * actual from getIncomeActualValue.
     */
    public double getIncomeDeviationValue()
    {
        double incomePlannedValue;
        double incomeActualValue;

        if (getCheckedTotals().mCount > 0)
        {
            incomePlannedValue = ((PlanFactTurnoversTotals) getCheckedTotals()).mIncomePlannedValue;
            incomeActualValue = ((PlanFactTurnoversTotals) getCheckedTotals()).mIncomeActualValue;
        }
        else
        {
            incomePlannedValue = mIncomePlannedValue;
            incomeActualValue = getIncomeActualValue();
        }

        return -(incomePlannedValue - incomeActualValue);
    }


    /**
     * Same rule for outcome. In the example with outcome plan 50 and redistributed actual 50, the
     * deviation is 0, although the stored outcome actual of 40 alone would give -10.
     */
    public double getOutcomeDeviationValue()
    {
        double outcomePlannedValue;
        double outcomeActualValue;

        if (getCheckedTotals().mCount > 0)
        {
            outcomePlannedValue = ((PlanFactTurnoversTotals) getCheckedTotals()).mOutcomePlannedValue;
            outcomeActualValue = ((PlanFactTurnoversTotals) getCheckedTotals()).mOutcomeActualValue;
        }
        else
        {
            outcomePlannedValue = mOutcomePlannedValue;
            outcomeActualValue = getOutcomeActualValue();
        }

        return -(outcomePlannedValue - outcomeActualValue);
    }


    /**
     * evaluateChildTotals and the getters cast children and totals to these concrete types, so
     * these two factories must stay in step with those casts.
     */
    @Override
    protected PlanFactTurnovers instaniateChildren()
    {
        return new PlanFactTurnovers();
    }


    @Override
    protected ExpandableReportTotals instaniateTotals()
    {
        return new PlanFactTurnoversTotals();
    }


    /**
     * Adds one child's values, converted by its currency rate, into the checked totals object. It
     * uses the child's getters, so leaf redistribution is already applied. The rate is returned to
     * the caller.
     */
    @Override
    protected double evaluateChildTotals(PlanFactTurnovers children, BZObject object, ExpandableReportTotals totals)
    {
        PlanFactTurnover child = (PlanFactTurnover)object;
        PlanFactTurnoversTotals calcTotals = (PlanFactTurnoversTotals)totals;
        double transformRate = getCurrencyTransformRate(child);

        calcTotals.mIncomeActualValue += child.getIncomeActualValue() * transformRate;
        calcTotals.mOutcomeActualValue += child.getOutcomeActualValue() * transformRate;
        calcTotals.mIncomePlannedValue += child.getIncomePlannedValue() * transformRate;
        calcTotals.mOutcomePlannedValue += child.getOutcomePlannedValue() * transformRate;

        return transformRate;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // The content view is set up before the holder is built around the same view.
        setupContentView(view, adapter);
        return new PlanFactTurnover.ViewHolder(view, adapter);
    }

    static class ViewHolder extends bme.ui.flexibleadapter.BZExpandableViewHolder {
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void bindViewHolder(FlexibleAdapter adapter,
                               RecyclerView.ViewHolder holder,
                               int position,
                               List payloads) {
        super.bindViewHolder(adapter, holder, position, payloads);

        // The casts here require a BZFlexibleExpandableAdapter whose expandable items are
        // PlanFactTurnovers.
        BZFlexibleExpandableAdapter bzAdapter = (BZFlexibleExpandableAdapter) adapter;
        View view = ((BZExpandableViewHolder) holder).getContentView();
        DecimalFormat currency_format = bzAdapter.getCurrencyFormat();
        DecimalFormat format = bzAdapter.getMoneyFormat();
        PlanFactTurnovers report_pfts = (PlanFactTurnovers)bzAdapter.getExpandableItems();

        TextView itemDesc = ((TextView) view.findViewById(R.id.item_desc));

        long profile_currency_id = bzAdapter.getProfileCurrencyId(bzAdapter.getDatabaseHelper());
        // The currency line is shown only when the row's currency differs from the profile
        // currency.
        if (profile_currency_id == this.getCurrency().getID()) {
            itemDesc.setVisibility(TextView.GONE);
        } else {
            itemDesc.setVisibility(TextView.VISIBLE);
            itemDesc.setText(this.getCurrency(bzAdapter.getDatabaseHelper()).getLongName(currency_format));
            itemDesc.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        }

        // Each amount is passed with comparison value 0 and a pair of colours; the deviation calls
        // also receive the matching planned and actual values.
        ViewsHelper.setTextOrGoneLayoutIfEqual(view, R.id.layout_income_planned_group, R.id.textViewIncomePlannedValue, getIncomePlannedValue(), 0, format, BZAppColors.OUTCOME_TEXT_COLOR, BZAppColors.INCOME_TEXT_COLOR);
        ViewsHelper.setTextOrGoneLayoutIfEqual(view, R.id.layout_income_actual_group, R.id.textViewIncomeActualValue, getIncomeActualValue(), 0, format, BZAppColors.OUTCOME_TEXT_COLOR, BZAppColors.INCOME_TEXT_COLOR);
        ViewsHelper.setTextOrGoneIfAllZeros(view, R.id.textViewIncomeDeviationValue, getIncomeDeviationValue(), getIncomePlannedValue(), getIncomeActualValue(), format, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.INCOME_TEXT_COLOR);

        ViewsHelper.setTextOrGoneLayoutIfEqual(view, R.id.layout_outcome_planned_group, R.id.textViewOutcomePlannedValue, getOutcomePlannedValue(), 0, format, BZAppColors.OUTCOME_TEXT_COLOR, BZAppColors.INCOME_TEXT_COLOR);
        ViewsHelper.setTextOrGoneLayoutIfEqual(view, R.id.layout_outcome_actual_group, R.id.textViewOutcomeActualValue, getOutcomeActualValue(), 0, format, BZAppColors.OUTCOME_TEXT_COLOR, BZAppColors.INCOME_TEXT_COLOR);
        ViewsHelper.setTextOrGoneIfAllZeros(view, R.id.textViewOutcomeDeviationValue, getOutcomeDeviationValue(), getOutcomePlannedValue(), getOutcomeActualValue(), format, BZAppColors.NEGATIVE_AMOUNT_COLOR, BZAppColors.OUTCOME_TEXT_COLOR);

        // Progress bars appear only when the plan/actual indicator preference is on. Otherwise
        // both are hidden explicitly, so a recycled view does not keep an earlier bar.
        if (BZAppPreferences.getReportPlanFactPlanActualsIndicatorVisible(bzAdapter.getContext())) {

            ViewsHelper.setProgressBarOrGoneIfZero(view,
                    R.id.progressBarOutcome,
                    getOutcomePlannedValue(),
                    getOutcomeActualValue(),
                    BZAppColors.OUTCOME_TEXT_COLOR);

            ViewsHelper.setProgressBarOrGoneIfZero(view,
                    R.id.progressBarIncome,
                    getIncomePlannedValue(),
                    getIncomeActualValue(),
                    BZAppColors.INCOME_TEXT_COLOR);
        } else {
            ViewsHelper.setViewVisibility(view, R.id.progressBarOutcome, View.GONE);
            ViewsHelper.setViewVisibility(view, R.id.progressBarIncome, View.GONE);
        }
    }

    /**
     * Folds one child into this row's own stored fields, which gives the parent branch of the
     * actual getters its value. Calling it twice for the same child counts that child twice.
     */
    @Override
    protected void accumulateParentTotals(BZObject child, double transformRate, int aMode) {

        mIncomeActualValue += ((PlanFactTurnover)child).getIncomeActualValue() * transformRate;
        mOutcomeActualValue += ((PlanFactTurnover)child).getOutcomeActualValue() * transformRate;
        mIncomePlannedValue += ((PlanFactTurnover)child).getIncomePlannedValue() * transformRate;
        mOutcomePlannedValue += ((PlanFactTurnover)child).getOutcomePlannedValue() * transformRate;
    }


    /**
     * Uses the raw stored fields rather than the getters, so checked totals and leaf
     * redistribution do not affect the summary. Entries are separated by a comma, and outcome is
     * passed before income in each pair.
     */
    @Override
    public void putNotificationSummary(Context context, DatabaseHelper dbHelper, StringBuilder sb)
    {
        DecimalFormat format = dbHelper.getMoneyFormat();

        if (sb.length() > 0)
            sb.append (", ");

        sb.append(getName(context));
        ViewsHelper.putPairIfNonZero(context, sb, R.string.summary_plan,
                mOutcomePlannedValue, mIncomePlannedValue, format);
        ViewsHelper.putPairIfNonZero(context, sb, R.string.summary_actual,
                mOutcomeActualValue, mIncomeActualValue, format);
    }

    /**
     * Groups and children share one layout, so bindViewHolder finds the same view ids in both.
     */
    @Override
    public int getChildLayoutResource() {
        return R.layout.flex_report_plan_actuals_notated;
    }

    @Override
    public int getGroupLayoutResource() {
        return R.layout.flex_report_plan_actuals_notated;
    }
}
