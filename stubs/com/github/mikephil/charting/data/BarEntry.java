// Stand-in for MPAndroidChart's BarEntry: only what this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Range;

/**
 * A bar, plain (one y) or stacked (several values; y is their sum). Stack segments are laid out
 * from 0: positive values upwards, negative ones downwards, each in its own order.
 */
public class BarEntry extends Entry {
    private float[] mYVals;
    private Range[] mRanges;

    public BarEntry(float x, float y) {
        super(x, y);
    }

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }

    public BarEntry(float x, float[] vals, Object data) {
        super(x, sum(vals), data);
        mYVals = vals;
        mRanges = new Range[vals.length];
        float positive = 0f;
        float negative = 0f;
        for (int i = 0; i < vals.length; i++) {
            if (vals[i] < 0) {
                mRanges[i] = new Range(negative + vals[i], negative);
                negative += vals[i];
            } else {
                mRanges[i] = new Range(positive, positive + vals[i]);
                positive += vals[i];
            }
        }
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float val : vals) {
            sum += val;
        }
        return sum;
    }

    /**
     * The stack values, or null for a plain bar.
     */
    public float[] getYVals() {
        return mYVals;
    }

    public boolean isStacked() {
        return mYVals != null;
    }

    /**
     * The span of each stack segment, or null for a plain bar.
     */
    public Range[] getRanges() {
        return mRanges;
    }

    /**
     * Bottom of the bar: the sum of the negative values, or min(y, 0) for a plain bar.
     */
    public float getBottom() {
        if (mRanges == null) {
            return Math.min(getY(), 0f);
        }
        float bottom = 0f;
        for (Range range : mRanges) {
            bottom = Math.min(bottom, range.from);
        }
        return bottom;
    }

    /**
     * Top of the bar: the sum of the positive values, or max(y, 0) for a plain bar.
     */
    public float getTop() {
        if (mRanges == null) {
            return Math.max(getY(), 0f);
        }
        float top = 0f;
        for (Range range : mRanges) {
            top = Math.max(top, range.to);
        }
        return top;
    }
}
