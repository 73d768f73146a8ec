// Stand-in for MPAndroidChart's AxisBase: only what this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * An axis: its range, label step (granularity), label formatter and limit lines.
 */
public abstract class AxisBase extends ComponentBase {
    private final DecimalFormat mDefaultFormat = new DecimalFormat("#,##0.##");
    private final List<LimitLine> mLimitLines = new ArrayList<>();
    private IAxisValueFormatter mValueFormatter;
    private float mGranularity = 1f;
    protected float mAxisMinimum;
    protected float mAxisMaximum;

    /**
     * Sets the range to the data's; an empty range is widened by 1 on each side.
     */
    public void calculate(float dataMin, float dataMax) {
        mAxisMinimum = dataMin;
        mAxisMaximum = dataMax;
        if (mAxisMaximum - mAxisMinimum == 0f) {
            mAxisMinimum -= 1f;
            mAxisMaximum += 1f;
        }
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    /**
     * The label at value: the formatter's text, or the number with up to two decimals.
     */
    public String getFormattedLabel(float value) {
        return mValueFormatter != null ? mValueFormatter.getFormattedValue(value, this) : mDefaultFormat.format(value);
    }

    public void addLimitLine(LimitLine limitLine) {
        mLimitLines.add(limitLine);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }
}
