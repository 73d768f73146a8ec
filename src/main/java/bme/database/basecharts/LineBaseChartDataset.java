/*
 * Turns each row into one line-chart point: x is the period-start column, y is the value column,
 * and the row id is stored on the entry so getSeriesId can read it back. The second createEntry
 * builds the filler points that padding inserts at missing x positions.
 */
package bme.database.basecharts;

import android.database.Cursor;

import bme.database.chartsmp.BZBarEntry;

import com.github.mikephil.charting.data.Entry;

public class LineBaseChartDataset extends SeriesBaseChartDataset<Entry> {
    @Override
    protected Entry createEntry(Cursor cursor) {
        long idItem = cursor.getLong(getLongIdIndex());
        float dateTime = cursor.getFloat(getLongPeriodStartIndex());
        double value = cursor.getDouble(getFloatValueIndex());

        BZBarEntry e = new BZBarEntry(dateTime, value, String.valueOf(idItem));
        e.setID(idItem);
        return e;
    }

    @Override
    protected BZBarEntry createEntry(long idItem, float x, double y) {
        BZBarEntry e = new BZBarEntry(x, y, String.valueOf(idItem));
        e.setID(idItem);
        return e;
    }

    @Override
    protected long getSeriesId(Entry e) {
        // The cast holds only because both createEntry versions always build a BZBarEntry.
        return ((BZBarEntry)e).getID();
    }
}
