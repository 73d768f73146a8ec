// Stand-in for MPAndroidChart's Range: only what this app calls.
package com.github.mikephil.charting.highlight;

/**
 * The span of one stack segment of a bar, from <= to.
 */
public final class Range {
    public final float from;
    public final float to;

    public Range(float from, float to) {
        this.from = from;
        this.to = to;
    }

    public boolean contains(float value) {
        return value >= from && value <= to;
    }
}
