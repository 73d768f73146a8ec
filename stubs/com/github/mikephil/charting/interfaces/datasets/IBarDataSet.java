// Stand-in for MPAndroidChart's IBarDataSet: only what this app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
    /**
     * The largest number of stack values of any entry; 1 without stacked entries.
     */
    int getStackSize();
}
