/*
 * Supplies the children collection and the field labels for a turnover report item; all amounts
 * and totals come from TotalsReportItem. The edit and export label sets share the same four
 * balance and turnover fields, and export puts the name and currency first.
 */
package bme.database.reports;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.basereports.TotalsReportItem;

import java.util.LinkedHashMap;

public class TotalTurnover extends TotalsReportItem<TotalTurnovers> {
    @Override
    protected TotalTurnovers instaniateChildren() {
        return new TotalTurnovers();
    }

    @Override
    protected void initFields(Context context, String intention, LinkedHashMap<String, String> aFields) {
        super.initFields(context, intention, aFields);
        if (intention.equals("edit")) {
            aFields.put("mStartValue", context.getString(R.string.content_description_opening_balance));
            aFields.put("mOutcomeValue", context.getString(R.string.content_description_outcome));
            aFields.put("mIncomeValue", context.getString(R.string.content_description_income));
            aFields.put("mFinalValue", context.getString(R.string.content_description_closing_balance));
        } else if (intention.equals("export")) {
            aFields.put("mName", context.getString(R.string.name));
            aFields.put("mCurrency", context.getString(R.string.bz_currency));
            aFields.put("mStartValue", context.getString(R.string.content_description_opening_balance));
            aFields.put("mOutcomeValue", context.getString(R.string.content_description_outcome));
            aFields.put("mIncomeValue", context.getString(R.string.content_description_income));
            aFields.put("mFinalValue", context.getString(R.string.content_description_closing_balance));
        }
    }
}
