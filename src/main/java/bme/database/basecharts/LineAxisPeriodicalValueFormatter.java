/*
 * Turns line-chart x-axis values into period labels: each value is cut to an int and passed, with
 * the report's mode, to the report items' period formatter, which returns the name for the end of
 * that range.
 */
package bme.database.basecharts;

import android.content.Context;

import bme.database.basereports.ExpandableReportItems;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class LineAxisPeriodicalValueFormatter implements IAxisValueFormatter {
    private Context mContext;
    private ExpandableReportItems mReportItems;

    public LineAxisPeriodicalValueFormatter(Context context, ExpandableReportItems reportItems) {
        super();
        mContext = context;
        mReportItems = reportItems;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // The cast truncates rather than rounds, so 3.7 and 3.0 both name range 3.
        return mReportItems.getPeriodFormatter().getEndRageName(mContext, (int) value, mReportItems.getMode());
    }

    @Override
    public int getDecimalDigits() {
        return 0;
    }
}
