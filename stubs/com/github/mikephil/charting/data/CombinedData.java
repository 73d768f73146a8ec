// Stand-in for MPAndroidChart's CombinedData: only what this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;

/**
 * Bar data and line data in one chart. getDataSets() lists the bar sets, then the line sets; a
 * highlight's data index picks bars (0) or lines (1).
 */
public class CombinedData extends ChartData<IDataSet<? extends Entry>> {
    private BarData mBarData;
    private LineData mLineData;

    public CombinedData() {
        super();
    }

    public void setData(BarData data) {
        mBarData = data;
        collectDataSets();
    }

    public void setData(LineData data) {
        mLineData = data;
        collectDataSets();
    }

    public BarData getBarData() {
        return mBarData;
    }

    public LineData getLineData() {
        return mLineData;
    }

    /**
     * 0 gives the bar data, 1 the line data (either may be null).
     */
    public ChartData<?> getDataByIndex(int index) {
        return index == 0 ? mBarData : index == 1 ? mLineData : null;
    }

    private void collectDataSets() {
        mDataSets = new ArrayList<>();
        if (mBarData != null) {
            mDataSets.addAll(mBarData.getDataSets());
        }
        if (mLineData != null) {
            mDataSets.addAll(mLineData.getDataSets());
        }
    }

    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        ChartData<?> data = getDataByIndex(highlight.getDataIndex());
        return data == null ? null : data.getEntryForHighlight(highlight);
    }
}
