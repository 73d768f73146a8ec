/*
 * Builds stacked bars for series. Each row gives a bar with two values, read from the value column
 * and column 4, at x taken from the period-start column. That column is moved to 6 so the query
 * can hold the extra value columns. Filler points for missing periods are single-value bars tagged
 * with the series id.
 */
package bme.database.basecharts;

import android.database.Cursor;

import bme.database.chartsmp.BZBarEntry;

import com.github.mikephil.charting.data.BarEntry;

public class StackBarBaseChartDataset extends SeriesBaseChartDataset<BarEntry> {

    @Override
    protected BZBarEntry createEntry(Cursor cursor) {
        long idItem = cursor.getLong(getLongIdIndex());
        float dateTime = cursor.getFloat(getLongPeriodStartIndex());
        double[] values = new double[2];
        values[0] = cursor.getDouble(getFloatValueIndex());
        values[1] = cursor.getDouble(getFloatValue2Index());

        BZBarEntry e = new BZBarEntry(dateTime, values, String.valueOf(idItem));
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
    protected long getSeriesId(BarEntry e) {
        return ((BZBarEntry)e).getID();
    }


    /**
     * The query must return the second stacked value in column 4.
     */
    protected int getFloatValue2Index(){
        return 4;
    }
    protected int getFloatValue3Index(){
        return 5;
    }

    @Override
    protected int getLongPeriodStartIndex(){
        return 6;
    }
}
