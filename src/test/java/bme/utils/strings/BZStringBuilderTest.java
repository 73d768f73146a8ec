package bme.utils.strings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BZStringBuilderTest {

    @Test
    public void partsAreJoinedWithCommasSkippingEmptyOnes() {
        StringBuilder summary = new StringBuilder();
        BZStringBuilder.add(summary, "");
        BZStringBuilder.add(summary, "Transactions");
        BZStringBuilder.add(summary, null);
        BZStringBuilder.add(summary, "Rent");
        assertEquals("Transactions, Rent", summary.toString());
    }
}
