/*
 * Formats bar values and axis values with two decimals and digit grouping, hiding zeros. Value
 * labels read the entry's double value rather than the float passed in, and give empty text for
 * hideable entries marked invisible.
 */
package bme.database.basecharts;

import bme.database.chartsmp.BZHideableEntry;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class BarValueFormatter implements IValueFormatter, IAxisValueFormatter {
    /**
     * Separators follow the default locale; with comma grouping and dot decimals, 1234.5 shows as
     * "1,234.50".
     */
    private DecimalFormat mFormat = new DecimalFormat("###,###,##0.00");

    public BarValueFormatter() {
        mFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Zero gives empty text, so zero bars and the zero axis line stay unlabelled.
        if (value == 0) return "";
        return mFormat.format(value);
    }

    public String getFormattedValue(double value, AxisBase axis) {
        if (value == 0) return "";
        return mFormat.format(value);
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        if (value == 0) return "";
        if (BZHideableEntry.class.isAssignableFrom(entry.getClass())) {
            if (((BZHideableEntry)entry).getVisible()) {
                // getDoubleValue keeps the stored amount's full precision instead of the float.
                return mFormat.format(entry.getDoubleValue());
            }
            else {
                return "";
            }
        }
        return mFormat.format(entry.getDoubleValue());
    }

    @Override
    public int getDecimalDigits() {
        return 2;
    }
}
