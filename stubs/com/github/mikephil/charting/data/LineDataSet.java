// Stand-in for MPAndroidChart's LineDataSet: only what this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * A line through the entries in list order (callers sort them by x).
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    /** LINEAR draws straight segments, CUBIC_BEZIER a smooth curve. */
    public enum Mode {
        LINEAR,
        CUBIC_BEZIER
    }

    private Mode mMode = Mode.LINEAR;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    @Override
    public Mode getMode() {
        return mMode;
    }
}
