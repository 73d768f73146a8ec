package bme.utils.strings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BZJsonTest {

    @Test
    public void arrayElementsAreJoinedAndOtherTextIsKept() {
        assertEquals(" ,\u00A0", BZJson.toPlainString("[\" \", \",\", \"\u00A0\"]"));
        assertEquals("", BZJson.toPlainString("[]"));
        assertEquals(" ,", BZJson.toPlainString(" ,"));
    }
}
