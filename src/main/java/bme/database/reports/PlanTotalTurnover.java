/*
 * Describes one row of the planned totals report. instaniateChildren creates a new
 * PlanTotalTurnovers for its children, and initFields adds column labels for editing and for
 * export.
 */
package bme.database.reports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItem;

import java.util.LinkedHashMap;

public class PlanTotalTurnover extends TotalsReportItem<PlanTotalTurnovers> {

	@Override
	protected PlanTotalTurnovers instaniateChildren() {
		return new PlanTotalTurnovers();
	}

	@Override
	protected void initFields(Context context, String activity, LinkedHashMap<String, String> preValues) {
		
		// The base labels go in first, so any key put below replaces a base label with the same
		// key.
		super.initFields(context, activity, preValues);
		
		// activity must be non-null, since equals is called on it. Values other than "edit" and
		// "export" add nothing beyond the base labels.
		if(activity.equals("edit")){
			preValues.put("mStartValue", context.getString(R.string.content_description_opening_balance));
			preValues.put("mOutcomeValue", context.getString(R.string.content_description_outcome));
			preValues.put("mIncomeValue", context.getString(R.string.content_description_income));
			preValues.put("mFinalValue", context.getString(R.string.content_description_closing_balance));
		}
		else if(activity.equals("export")){
			// Only export also labels the name and currency columns. They are put ahead of the
			// four amount columns, which fixes their order in the LinkedHashMap unless the base
			// already added those keys.
			preValues.put("mName", context.getString(R.string.name));
			preValues.put("mCurrency", context.getString(R.string.bz_currency));
			preValues.put("mStartValue", context.getString(R.string.content_description_opening_balance));
			preValues.put("mOutcomeValue", context.getString(R.string.content_description_outcome));
			preValues.put("mIncomeValue", context.getString(R.string.content_description_income));
			preValues.put("mFinalValue", context.getString(R.string.content_description_closing_balance));
		}
	}
}
