// Stand-in for MPAndroidChart's Legend: only what this app calls.
package com.github.mikephil.charting.components;

import java.util.List;

/**
 * Legend settings. Without custom entries the chart lists its data sets.
 */
public class Legend extends ComponentBase {
    public enum LegendForm {
        NONE,
        EMPTY,
        DEFAULT,
        SQUARE,
        CIRCLE,
        LINE
    }

    private boolean mWordWrapEnabled;
    private List<LegendEntry> mCustom;

    public void setWordWrapEnabled(boolean enabled) {
        mWordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return mWordWrapEnabled;
    }

    /**
     * These entries replace the data set list from now on (an empty list shows no legend).
     */
    public void setCustom(List<LegendEntry> entries) {
        mCustom = entries;
    }

    /**
     * The custom entries, or null when none were set.
     */
    public List<LegendEntry> getCustom() {
        return mCustom;
    }
}
