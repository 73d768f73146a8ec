/*
 * Builds bar chart entries for a series dataset, either from a cursor row or from explicit values.
 * The row id goes into both the entry's data string and its ID, so getSeriesId and the base
 * class's filter building can read it back.
 */
package bme.database.basecharts;

import android.database.Cursor;

import bme.database.chartsmp.BZBarEntry;

import com.github.mikephil.charting.data.BarEntry;

public class BarBaseChartDataset extends SeriesBaseChartDataset<BarEntry>
{
    //region OVERRIDDEN_METHODS_USED
    @Override
    protected BZBarEntry createEntry(Cursor raw)
    {
        long id = raw.getLong(getLongIdIndex());
        BZBarEntry entry = new BZBarEntry(
            raw.getFloat(getLongPeriodStartIndex()), //Period ID
            raw.getDouble(getFloatValueIndex()), //Value
            String.valueOf(id)); //Item ID
        entry.setID(id);
        return entry;
    }

    @Override
    protected BZBarEntry createEntry(long id, float x, double y)
    {
        BZBarEntry entry = new BZBarEntry(x, //Period ID
            y, //Value
            String.valueOf(id)); //Item ID
        entry.setID(id);
        return entry;
    }

    @Override
    protected long getSeriesId(BarEntry entry)
    {
        // The cast needs a BZBarEntry, such as those built above; any other BarEntry throws
        // ClassCastException.
        return ((BZBarEntry)entry).getID();
    }
    //endregion
}
