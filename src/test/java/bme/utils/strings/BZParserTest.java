package bme.utils.strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BZParserTest {

    @Test
    public void parseTextSplitsByRegexTrimsAndDropsEmptyItems() {
        assertEquals(Arrays.asList("a", "b c", "::x.*"), BZParser.parseText(" a, b c;;::x.* ;", "[,;]"));
        assertTrue(BZParser.parseText("", ",").isEmpty());
        assertTrue(BZParser.parseText(null, ",").isEmpty());
    }

    @Test
    public void onlyParsableArraysAndObjectsAreJSON() {
        assertTrue(BZParser.isJSON(" [\"a\", \"b\"]"));
        assertTrue(BZParser.isJSON("{\"a\": 1}"));
        assertFalse(BZParser.isJSON("[a, b"));
        assertFalse(BZParser.isJSON("a, b"));
        assertFalse(BZParser.isJSON(null));
    }

    @Test
    public void upperCharsMakeTheTableAlias() {
        assertEquals("BI", BZParser.getUpperChars("BudgetItems"));
        assertEquals("PTD", BZParser.getUpperChars("PermanentTransactionDetails"));
    }
}
