/*
 * Draws a combined bar-and-line chart whose axis range calculation can widen the x range so the
 * outermost bars are not clipped. The library calls calcMinMax when data is set or refreshed. When
 * the data has a bar part, this version sets the x axis and both y axes straight from the combined
 * data's extremes; otherwise it defers to the base chart. setFitBars takes effect only the next
 * time calcMinMax runs.
 */
package bme.database.basecharts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.LineData;

public class BZCombinedChart extends CombinedChart {
    /**
     * When true, calcMinMax pads the x range by half a bar width on each side.
     */
    private boolean mFitBars = false;

    public BZCombinedChart(Context context) {
        super(context);
    }

    public BZCombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BZCombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void calcMinMax() {
        if (mData != null) {
            BarData bd = mData.getBarData();

            if (bd != null) {
                if (mFitBars) {
                    // Example: x values 1 to 5 with bar width 0.8 give an axis from 0.6 to 5.4, so
                    // each edge bar fits fully.
                    mXAxis.calculate(mData.getXMin() - bd.getBarWidth() / 2f, mData.getXMax() + bd.getBarWidth() / 2f);
                }
                else {
                    mXAxis.calculate(mData.getXMin(), mData.getXMax());
                }
                // Each y axis takes the min and max of only the data sets bound to it.
                mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
                mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));
            }
            else {
                super.calcMinMax();
            }
        }
        else {
            super.calcMinMax();
        }
    }

    public void setFitBars(boolean value) {
        mFitBars = value;
    }

    @Override
    public BarData getBarData() {
        // Before any data is set these return null instead of dereferencing mData.
        return mData == null ? null : mData.getBarData();
    }

    @Override
    public LineData getLineData() {
        return mData == null ? null : mData.getLineData();
    }
}
