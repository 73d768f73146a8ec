// Stand-in for MPAndroidChart's XAxis: only what this app calls.
package com.github.mikephil.charting.components;

/**
 * The horizontal axis; labels go above (TOP) or below (BOTTOM) the data.
 */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP,
        BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
