package bme.utils.math;

import java.math.BigDecimal;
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
     * Keeps the given number of significant digits after the decimal point, which drops the
     * binary noise of a computed amount or rate: 100.00 - 30.00 - 25.50 with the currency's 2
     * digits gives 44.5, and 0.1 + 0.2 with 10 digits gives 0.3 (the callers pass a currency's
     * fraction digits or 10).
     */
    public static double roundToSignificantDigits(double value, int significantDigits) {
        return roundResult(value, significantDigits);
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
