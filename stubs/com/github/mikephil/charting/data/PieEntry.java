// Stand-in for MPAndroidChart's PieEntry: only what this app calls.
package com.github.mikephil.charting.data;

/**
 * A pie slice: a value (kept as y) and a label.
 */
public class PieEntry extends Entry {
    private String mLabel;

    public PieEntry(float value, String label, Object data) {
        super(0f, value, data);
        mLabel = label;
    }

    public float getValue() {
        return getY();
    }

    public String getLabel() {
        return mLabel;
    }
}
