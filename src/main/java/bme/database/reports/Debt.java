/*
 * One row of the debts report, with Debts as its child collection and the same layout for group
 * and child rows. It labels the balance and turnover fields for editing and export. It binds the
 * opening balance, outcome, income and closing balance into the row view, with a note under each
 * balance that depends on its sign.
 */
package bme.database.reports;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItem;
import bme.ui.view.BZAppColors;
import bme.ui.view.ViewsHelper;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;

public class Debt extends TotalsReportItem<Debts> {
	@Override
	protected Debts instaniateChildren() {
		return new Debts();
	}

	@Override
	protected void initFields(Context context,
							  String readFieldsType,
							  LinkedHashMap<String, String> sUserFields) {
		// The parent's labels come first. The edit set adds the four money fields, the export set
		// also adds name and currency, and any other readFieldsType keeps only the parent's
		// entries.
		super.initFields(context, readFieldsType, sUserFields);

		if ( readFieldsType.equals("edit") ) {
			sUserFields.put("mStartValue", context.getString(R.string.content_description_opening_balance));
			sUserFields.put("mOutcomeValue", context.getString(R.string.content_description_outcome));
			sUserFields.put("mIncomeValue", context.getString(R.string.content_description_income));
			sUserFields.put("mFinalValue", context.getString(R.string.content_description_closing_balance));
		} else if (readFieldsType.equals("export")) {
			sUserFields.put("mName", context.getString(R.string.name));
			sUserFields.put("mCurrency", context.getString(R.string.bz_currency));
			sUserFields.put("mStartValue", context.getString(R.string.content_description_opening_balance));
			sUserFields.put("mOutcomeValue", context.getString(R.string.content_description_outcome));
			sUserFields.put("mIncomeValue", context.getString(R.string.content_description_income));
			sUserFields.put("mFinalValue", context.getString(R.string.content_description_closing_balance));
		}
	}

	@Override
	protected void bindViewHolderTextValues(View v, DecimalFormat decimalFormat) {
		ViewsHelper.setTextOrGoneLayoutIfEqual(v, R.id.layout_start_group, R.id.textViewStartValue,
				getStartValue(), 0.0, decimalFormat, BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR, BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);

		/*
		 * set "start value" note (Label_4)
		 */

		TextView label_4 = (TextView) v.findViewById(R.id.textViewStartValueNote);
		// A positive opening balance shows the i_owe note, and zero or negative shows they_owe:
		// 150 gives the first, 0 or -40 the second.
		if ( getStartValue() > 0 ) {
			label_4.setText(R.string.content_description_i_owe);
		} else {
			label_4.setText(R.string.content_description_they_owe);
		}

		// With zero turnovers hidden, outcome and income use setTextOrGone with one colour each,
		// and the closing balance is always set. Otherwise both turnovers are always set, and the
		// closing group depends on whether either turnover is nonzero, so outcome 0 with income 0
		// passes false.
		if (isZeroTurnoversHidden()) {
			ViewsHelper.setTextOrGone(v, R.id.textViewOutcomeValue,
					getOutcomeValue(), decimalFormat, BZAppColors.OUTCOME_TEXT_COLOR);
			ViewsHelper.setTextOrGone(v, R.id.textViewIncomeValue,
					getIncomeValue(), decimalFormat, BZAppColors.INCOME_TEXT_COLOR);
			ViewsHelper.setText(v, R.id.textViewFinalValue,
					getFinalValue(), decimalFormat, BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR, BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);
		} else {
			ViewsHelper.setText(v, R.id.textViewOutcomeValue,
					getOutcomeValue(), decimalFormat, BZAppColors.OUTCOME_TEXT_COLOR, BZAppColors.INCOME_TEXT_COLOR);
			ViewsHelper.setText(v, R.id.textViewIncomeValue,
					getIncomeValue(), decimalFormat, BZAppColors.OUTCOME_TEXT_COLOR, BZAppColors.INCOME_TEXT_COLOR);

            ViewsHelper.setTextOrGoneLayoutIfFalse(v, R.id.layout_final_group, R.id.textViewFinalValue,
                    getFinalValue(), ((getOutcomeValue() != 0.0) || (getIncomeValue() != 0.0)),
                    decimalFormat, BZAppColors.NEGATIVE_TOTAL_TEXT_COLOR, BZAppColors.POSITIVE_TOTAL_TEXT_COLOR);
		}

		/*
		 * set "final value" note (Label_7)
		 */

		TextView label_7 = (TextView) v.findViewById(R.id.textViewFinalValueNote);

		// Same sign rule as the opening note, applied to the closing balance.
		if ( getFinalValue() > 0 ) {
			label_7.setText(R.string.content_description_i_owe);
		} else {
			label_7.setText(R.string.content_description_they_owe);
		}
	}

	@Override
	public int getChildLayoutResource() {
		return R.layout.flex_report_totals_start_final_notated;
	}

	@Override
	public int getGroupLayoutResource() {
		return R.layout.flex_report_totals_start_final_notated;
	}
}
