// Stand-in for MPAndroidChart's BarDataSet: only what this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Bars; a stacked entry spans from the sum of its negative values to the sum of its positive
 * ones.
 */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private String[] mStackLabels = new String[0];

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    @Override
    protected float getEntryYMin(BarEntry entry) {
        return entry.getBottom();
    }

    @Override
    protected float getEntryYMax(BarEntry entry) {
        return entry.getTop();
    }

    @Override
    public int getStackSize() {
        int size = 1;
        for (BarEntry entry : mEntries) {
            if (entry.getYVals() != null) {
                size = Math.max(size, entry.getYVals().length);
            }
        }
        return size;
    }

    public void setStackLabels(String[] labels) {
        mStackLabels = labels;
    }

    public String[] getStackLabels() {
        return mStackLabels;
    }
}
