package bme.utils.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Rounding and comparison helpers for money values and rates.
 */
public class BZMath {

    /**
     * Rounds to the given number of fraction digits, halves away from zero: 2.345 with 2 digits
     * gives 2.35 and -2.345 gives -2.35. The decimal form of the double is rounded, so binary
     * noise such as 1.005 being stored as 1.00499... does not round it down.
     */
    public static double roundResult(double value, int fractionDigits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(fractionDigits, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Keeps the given number of significant digits, e.g. 0.0123456 with 3 digits gives 0.0123 and
     * 98765 gives 98800. Zero, NaN and infinities come back unchanged.
     */
    public static double roundToSignificantDigits(double value, int significantDigits) {
        if (value == 0 || Double.isNaN(value) || Double.isInfinite(value) || significantDigits <= 0) return value;
        return BigDecimal.valueOf(value).round(new MathContext(significantDigits, RoundingMode.HALF_UP)).doubleValue();
    }

    public static int compare(double value1, double value2) {
        return Double.compare(value1, value2);
    }

    public static int compare(long value1, long value2) {
        return Long.compare(value1, value2);
    }

    public static boolean isEven(int value) {
        return value % 2 == 0;
    }
}
