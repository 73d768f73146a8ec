// Stand-in for MPAndroidChart's PieDataSet: only what this app calls.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The slices of a pie; slice i takes colour i.
 */
public class PieDataSet extends DataSet<PieEntry> {
    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }
}
