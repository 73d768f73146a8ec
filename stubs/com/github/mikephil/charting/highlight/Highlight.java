// Stand-in for MPAndroidChart's Highlight: only what this app calls.
package com.github.mikephil.charting.highlight;

/**
 * A selected value: x and y of the entry, the index of its data set and, for a stacked bar, of
 * its stack segment (-1 otherwise). In a combined chart the data index tells bars (0) from lines
 * (1); elsewhere it is 0.
 */
public class Highlight {
    private final float mX;
    private final float mY;
    private final int mDataSetIndex;
    private final int mStackIndex;
    private int mDataIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this(x, y, dataSetIndex, -1);
    }

    public Highlight(float x, float y, int dataSetIndex, int stackIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
        mStackIndex = stackIndex;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    public int getStackIndex() {
        return mStackIndex;
    }

    public int getDataIndex() {
        return mDataIndex;
    }

    public void setDataIndex(int dataIndex) {
        mDataIndex = dataIndex;
    }

    public boolean equalTo(Highlight h) {
        return h != null && h.mX == mX && h.mY == mY && h.mDataSetIndex == mDataSetIndex
                && h.mStackIndex == mStackIndex && h.mDataIndex == mDataIndex;
    }
}
