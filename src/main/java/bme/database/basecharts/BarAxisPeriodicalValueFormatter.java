/*
 * Turns an x axis value into the period name for that position. The value is cast to an int and
 * used as a range index into the report's period formatter, named in the report's current mode.
 */
package bme.database.basecharts;

import android.content.Context;

import bme.database.basereports.ExpandableReportItems;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class BarAxisPeriodicalValueFormatter implements IAxisValueFormatter {
    private Context mContext;
    private ExpandableReportItems mReportItems;

    public BarAxisPeriodicalValueFormatter(Context context, ExpandableReportItems reportItems) {
        mContext = context;
        mReportItems = reportItems;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Fractional positions truncate to the index below; an index with no range gives an empty
        // label.
        return mReportItems.getPeriodFormatter().getName(mContext, (int) value, mReportItems.getMode());
    }

    @Override
    public int getDecimalDigits() {
        return 0;
    }
}
