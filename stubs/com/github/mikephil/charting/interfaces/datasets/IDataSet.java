// Stand-in for MPAndroidChart's IDataSet: only what this app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

/**
 * A labelled list of entries with the settings used to draw them.
 */
public interface IDataSet<T extends Entry> {
    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    /**
     * The entry whose x is nearest xValue; among equal x, the one whose y is nearest closestToY.
     * Null when the set is empty.
     */
    T getEntryForXValue(float xValue, float closestToY);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    /**
     * Colours repeat: index 5 of three colours is the third.
     */
    int getColor(int index);

    int getColor();

    IValueFormatter getValueFormatter();

    void setValueFormatter(IValueFormatter formatter);

    int getValueTextColor();

    void setValueTextColor(int color);

    /** In dp. */
    float getValueTextSize();

    void setValueTextSize(float size);

    void setDrawValues(boolean enabled);

    boolean isDrawValuesEnabled();

    void setHighlightEnabled(boolean enabled);

    boolean isHighlightEnabled();

    YAxis.AxisDependency getAxisDependency();
}
