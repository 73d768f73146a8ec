package bme.utils.strings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlTest {

    @Test
    public void markupQuoteAndBackslashCharactersAreDropped() {
        assertEquals("bTom  Jerry's café/b", Html.removeHtmlSymbols("<b>Tom & Jerry's \"café\"</b>"));
        assertEquals("C:dir", Html.removeHtmlSymbols("C:\\dir"));
    }
}
