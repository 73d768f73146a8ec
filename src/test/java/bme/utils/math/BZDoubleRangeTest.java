package bme.utils.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class BZDoubleRangeTest {

    @Test
    public void sqlConditionPutsTheSmallerBoundFirst() {
        assertEquals("-5.0 AND 10.5", new BZDoubleRange(-5, 10.5).toSQLCondition());
        assertEquals("-5.0 AND 10.5", new BZDoubleRange(10.5, -5).toSQLCondition());
    }

    @Test
    public void rangesAreEqualOnlyWithTheSameBoundsInTheSameOrder() {
        assertEquals(new BZDoubleRange(1, 2), new BZDoubleRange(1, 2));
        assertEquals(new BZDoubleRange(1, 2).hashCode(), new BZDoubleRange(1, 2).hashCode());
        assertNotEquals(new BZDoubleRange(1, 2), new BZDoubleRange(2, 1));
        assertNotEquals(new BZDoubleRange(0, 0), new BZDoubleRange(0, 5));
    }
}
