// Stand-in for MPAndroidChart's ViewPortHandler: only what this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The area of a chart the data is drawn in, handed to value formatters.
 */
public class ViewPortHandler {
    private final RectF mContentRect = new RectF();

    public RectF getContentRect() {
        return mContentRect;
    }
}
