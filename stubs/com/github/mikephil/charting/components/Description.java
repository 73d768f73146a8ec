// Stand-in for MPAndroidChart's Description: only what this app calls.
package com.github.mikephil.charting.components;

/**
 * Text drawn in the chart's bottom right corner; empty by default.
 */
public class Description extends ComponentBase {
    private String mText = "";

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
