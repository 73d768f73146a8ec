// Stand-in for MPAndroidChart's CombinedChart: only what this app calls, drawing bars then lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;

import java.util.Arrays;
import java.util.List;

/**
 * Bars with lines over them. A selection's data index is 0 for bars, 1 for lines; bars win where
 * both are near the touch.
 */
public class CombinedChart extends BarLineChartBase<CombinedData> {
    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BarData getBarData() {
        return mData == null ? null : mData.getBarData();
    }

    public LineData getLineData() {
        return mData == null ? null : mData.getLineData();
    }

    @Override
    protected List<ChartData<?>> getHighlightParts() {
        return Arrays.<ChartData<?>>asList(getBarData(), getLineData());
    }

    @Override
    protected void drawValues(Canvas canvas) {
        BarData barData = getBarData();
        if (barData != null) {
            drawBars(canvas, barData, 0);
        }
        LineData lineData = getLineData();
        if (lineData != null) {
            drawLines(canvas, lineData, 1);
        }
    }
}
