/*
 * Totals-report row with PlanFactTotals children, in which the income value is shown as plan and
 * the outcome value as fact. initFields labels these fields for editing and export. bindViewHolder
 * sets matching accessibility descriptions and an optional plan-versus-fact progress bar.
 * putNotificationSummary writes the same four figures into a shared notification text.
 */
package bme.database.reports;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.basereports.TotalsReportItem;
import bme.ui.flexibleadapter.BZExpandableViewHolder;
import bme.ui.preferences.BZAppPreferences;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

public class PlanFactTotal extends TotalsReportItem<PlanFactTotals>
{
	@Override
	protected PlanFactTotals instaniateChildren()
	{
		return new PlanFactTotals();
	}
	
	/**
	 * Only the "edit" and "export" activities get labels here; export also adds name and currency
	 * columns first. Any other activity keeps just the base fields.
	 */
	@Override	
	protected void initFields(Context context,
			String activity,
			LinkedHashMap<String, String> result)
	{
		super.initFields(context, activity, result);
		
		if (activity.equals("edit"))
		{
			result.put("mStartValue", context.getString(R.string.content_description_opening_balance));
			result.put("mIncomeValue", context.getString(R.string.content_description_plan));
			result.put("mOutcomeValue", context.getString(R.string.content_description_fact));
			result.put("mFinalValue", context.getString(R.string.content_description_closing_balance));
		}
		else if (activity.equals("export"))
		{
			result.put("mName", context.getString(R.string.name));
			result.put("mCurrency", context.getString(R.string.bz_currency));
			result.put("mStartValue", context.getString(R.string.content_description_opening_balance));
			result.put("mIncomeValue", context.getString(R.string.content_description_plan));
			result.put("mOutcomeValue", context.getString(R.string.content_description_fact));
			result.put("mFinalValue", context.getString(R.string.content_description_closing_balance));
		}
	}
	
	/**
	 * The outcome and income views get fact and plan descriptions, so screen readers announce what
	 * the values mean in this report rather than what the view ids suggest.
	 */
	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads)
	{
		super.bindViewHolder(adapter, holder, position, payloads);
		BZFlexibleExpandableAdapter flexibleAdapter = (BZFlexibleExpandableAdapter) adapter;
		
		BZExpandableViewHolder baseHolder = (BZExpandableViewHolder) holder;
		View v = baseHolder.getContentView();
		((TextView) v.findViewById(R.id.textViewOutcomeValue)).setContentDescription(flexibleAdapter.getContext().getString(R.string.content_description_fact));
		((TextView) v.findViewById(R.id.textViewIncomeValue)).setContentDescription(flexibleAdapter.getContext().getString(R.string.content_description_plan));
		
		Context context = flexibleAdapter.getContext();
		// When the preference is on, the bar compares the opening balance plus plan with the fact,
		// for example 100 + 50 against 120. Otherwise the bar is hidden.
		if (BZAppPreferences.getReportPlanFactTotalsPlanActualsIndicatorVisible(context))
			ViewsHelper.setProgressBarOrGoneIfZero(v, R.id.progressBarIndicator, getStartValue() + getIncomeValue(), getOutcomeValue(), BZAppColors.BALANCE_INDICATOR_HIGH_COLOR); 
		else
			ViewsHelper.setViewVisibility(v, R.id.progressBarIndicator, View.GONE);
	}
	
	/**
	 * The builder may already hold other items, so ", " is added first unless it is empty. Then
	 * the name and each labelled figure go through putPairIfNonZero in the helper's money format.
	 */
	@Override
	public void putNotificationSummary(Context context, DatabaseHelper helper, StringBuilder resultString)
	{
		DecimalFormat format = helper.getMoneyFormat();
		boolean initialTitle = (resultString.length() == 0);
		if (!initialTitle)
			resultString.append(", ");
		resultString.append(getName(context));
		ViewsHelper.putPairIfNonZero(context, resultString, R.string.content_description_opening_balance, getStartValue(), 0, format);
		ViewsHelper.putPairIfNonZero(context, resultString, R.string.summary_plan, getIncomeValue(), 0, format);
		ViewsHelper.putPairIfNonZero(context, resultString, R.string.summary_actual, getOutcomeValue(), 0, format);
		ViewsHelper.putPairIfNonZero(context, resultString, R.string.content_description_closing_balance, getFinalValue(), 0, format);
	}
	
	/**
	 * Groups and children share one layout.
	 */
	@Override
	public int getChildLayoutResource()
	{
		return R.layout.flex_report_totals_in_out_notated;
	}
	

	@Override
	public int getGroupLayoutResource()
	{
		return R.layout.flex_report_totals_in_out_notated;
	}
	
	/**
	 * Returning false means rows with zero turnovers are not hidden.
	 */
	@Override
	protected boolean isZeroTurnoversHidden()
	{
		return false;
	}
}
