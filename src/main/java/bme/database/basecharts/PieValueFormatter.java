/*
 * Formats pie slices and axis values as money with two decimals. Once setTotal has stored a
 * non-zero total, it also appends each value's share of that total as a percentage. getFormat
 * hands the same DecimalFormat to other callers.
 */
package bme.database.basecharts;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class PieValueFormatter implements IValueFormatter, IAxisValueFormatter {
    private double mTotal;
    private DecimalFormat mFormat;

    public PieValueFormatter() {
        super();
        // The pattern always shows two decimals and groups thousands. With HALF_UP, 0.125 prints
        // as 0.13 and 1234.5 as 1,234.50, with separators from the default locale.
        mFormat = new DecimalFormat("###,###,##0.00");
        mFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Prints the stored mTotal, not the argument, and adds a second line with mTotal as a percent
     * of the argument: mTotal 50 and total 200 give "50.00\n25.00 %". A zero argument skips the
     * percent line.
     */
    public String getTotalFormattedValue(double total) {
        String formattedValue = mFormat.format(mTotal);
        if (total != 0D) {
            formattedValue = formattedValue.concat("\n").concat(mFormat.format((mTotal / total) * 100D)).concat(" %");
        }
        return formattedValue;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        String formattedValue;

        formattedValue = mFormat.format(value);
        if (mTotal != 0D) {
            formattedValue = formattedValue.concat(" = ").concat(mFormat.format((value / mTotal) * 100D)).concat(" %");
        }

        return formattedValue;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        String formattedValue;

        // Reads the entry's double rather than the float argument, so large amounts keep their
        // precision; 25 of a total 200 yields "25.00 = 12.50 %".
        formattedValue = mFormat.format(entry.getDoubleValue());
        if (mTotal != 0D) {
            formattedValue = formattedValue.concat(" = ").concat(mFormat.format((entry.getDoubleValue() / mTotal) * 100D)).concat(" %");
        }

        return formattedValue;
    }

    public void setTotal(double total) {
        mTotal = total;
    }

    public DecimalFormat getFormat() {
        return mFormat;
    }

    @Override
    public int getDecimalDigits() {
        return 2;
    }
}
