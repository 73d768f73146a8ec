package bme.utils.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BZMathTest {

    @Test
    public void roundResultRoundsHalvesAwayFromZeroOnTheDecimalValue() {
        assertEquals(2.35, BZMath.roundResult(2.345, 2), 0);
        assertEquals(-2.35, BZMath.roundResult(-2.345, 2), 0);
        // 1.005 is stored as 1.00499999..., yet it is rounded as written
        assertEquals(1.01, BZMath.roundResult(1.005, 2), 0);
        assertEquals(12.3, BZMath.roundResult(12.34999, 1), 0);
    }

    @Test
    public void roundToSignificantDigitsKeepsTheFractionDigitsOfAnAmount() {
        // the balancing detail of a split: 100.00 - 30.00 - 25.50 in a 2-digit currency
        assertEquals(44.5, BZMath.roundToSignificantDigits(100.00 - 30.00 - 25.50, 2), 0);
        assertEquals(1234.57, BZMath.roundToSignificantDigits(1234.5678, 2), 0);
        // float noise of a rate disappears at 10 digits
        assertEquals(0.3, BZMath.roundToSignificantDigits(0.1 + 0.2, 10), 0);
    }

    @Test
    public void isEvenCountsNegativeNumbersToo() {
        assertTrue(BZMath.isEven(0));
        assertTrue(BZMath.isEven(-4));
        assertFalse(BZMath.isEven(3));
        assertFalse(BZMath.isEven(-3));
    }
}
