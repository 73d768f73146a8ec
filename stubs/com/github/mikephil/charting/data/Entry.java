// Stand-in for MPAndroidChart's Entry: only what this app calls, with this version's extra members.
package com.github.mikephil.charting.data;

/**
 * One value at x, with optional user data.
 */
public class Entry {
    private float mX;
    private float mY;
    private Object mData;

    public Entry() {
    }

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public Entry(float x, float y, Object data) {
        this(x, y);
        mData = data;
    }

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }

    /**
     * The value at full precision; here the float y. Subclasses keep a double of their own.
     */
    public double getDoubleValue() {
        return getY();
    }

    /**
     * The value that averages of a series use; here getDoubleValue().
     */
    public double getAverageValue() {
        return getDoubleValue();
    }

    /**
     * Called by the chart before the value of stack segment pos is formatted; currentYpos is the
     * pixel y where the label goes. Nothing here.
     */
    public void beforeFormatFalue(float currentYpos, int pos) {
    }
}
