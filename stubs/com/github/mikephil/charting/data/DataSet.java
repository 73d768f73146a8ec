// Stand-in for MPAndroidChart's DataSet: only what this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the entries of one series and how to draw them. Minimum and maximum are computed from the
 * entries on each call, so entries moved later (groupBars) are always accounted for.
 */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    private static final IValueFormatter DEFAULT_FORMATTER = new IValueFormatter() {
        private final DecimalFormat mFormat = new DecimalFormat("#,##0.##");

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    };

    protected final List<T> mEntries;
    private final String mLabel;
    private List<Integer> mColors = new ArrayList<>();
    private IValueFormatter mValueFormatter;
    private int mValueTextColor = Color.BLACK;
    private float mValueTextSize = 9f;
    private boolean mDrawValues = true;
    private boolean mHighlightEnabled = true;

    public DataSet(List<T> entries, String label) {
        mEntries = entries == null ? new ArrayList<T>() : entries;
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public T getEntryForXValue(float xValue, float closestToY) {
        // This scans every entry, so the list need not be sorted; the library's DataSet
        // binary-searches and expects its entries sorted by x.
        T best = null;
        for (T entry : mEntries) {
            if (best == null) {
                best = entry;
                continue;
            }
            float dx = Math.abs(entry.getX() - xValue);
            float bestDx = Math.abs(best.getX() - xValue);
            if (dx < bestDx || (dx == bestDx
                    && Math.abs(entry.getY() - closestToY) < Math.abs(best.getY() - closestToY))) {
                best = entry;
            }
        }
        return best;
    }

    /** Lowest value an entry reaches; its y here. */
    protected float getEntryYMin(T entry) {
        return entry.getY();
    }

    /** Highest value an entry reaches; its y here. */
    protected float getEntryYMax(T entry) {
        return entry.getY();
    }

    @Override
    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (T entry : mEntries) {
            min = Math.min(min, entry.getX());
        }
        return mEntries.isEmpty() ? 0f : min;
    }

    @Override
    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (T entry : mEntries) {
            max = Math.max(max, entry.getX());
        }
        return mEntries.isEmpty() ? 0f : max;
    }

    @Override
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T entry : mEntries) {
            min = Math.min(min, getEntryYMin(entry));
        }
        return mEntries.isEmpty() ? 0f : min;
    }

    @Override
    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T entry : mEntries) {
            max = Math.max(max, getEntryYMax(entry));
        }
        return mEntries.isEmpty() ? 0f : max;
    }

    public void setColors(int... colors) {
        mColors = new ArrayList<>();
        for (int color : colors) {
            mColors.add(color);
        }
    }

    /**
     * The colours with their alpha replaced by alpha (0-255).
     */
    public void setColors(int[] colors, int alpha) {
        mColors = new ArrayList<>();
        for (int color : colors) {
            mColors.add(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
        }
    }

    public void setColor(int color) {
        setColors(color);
    }

    @Override
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    @Override
    public int getColor() {
        return mColors.get(0);
    }

    @Override
    public IValueFormatter getValueFormatter() {
        return mValueFormatter == null ? DEFAULT_FORMATTER : mValueFormatter;
    }

    @Override
    public void setValueFormatter(IValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    @Override
    public int getValueTextColor() {
        return mValueTextColor;
    }

    @Override
    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    @Override
    public float getValueTextSize() {
        return mValueTextSize;
    }

    @Override
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    @Override
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    @Override
    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    @Override
    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }

    /**
     * This stub always returns LEFT and has no setAxisDependency, unlike the library, which
     * returns the axis that was set (LEFT by default). So ChartData.getYMin(RIGHT) here always
     * falls back to all sets.
     */
    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return YAxis.AxisDependency.LEFT;
    }
}
