/*
 * Checks that OFXDateTransform turns OFX date-time strings into Dates and writes them back.
 * Results are printed in GMT with milliseconds, so the expected text does not depend on the
 * machine's default time zone.
 */
package bme.formats.ofx;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class OFXDateTransformTest {

    /**
     * The format is built on each call and pinned to GMT, so every expected string below is a GMT
     * wall-clock time.
     */
    private static String gmt(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    @Test
    public void readsEachLengthAndWritesBack() throws Exception {
        OFXDateTransform transform = new OFXDateTransform();
        // Without a bracketed offset the value is read as GMT, so 10:20:30 stays 10:20:30.
        assertEquals("2024-03-15 10:20:30.000", gmt(transform.read("20240315102030")));
        assertEquals("2024-03-15 10:20:30.250", gmt(transform.read("20240315102030.250")));
        // a bracketed offset names the zone the time is given in
        assertEquals("2024-03-15 15:20:30.250", gmt(transform.read("20240315102030.250[-5:EST]")));
        // A fractional offset of 5.5 hours gives 10:20:30 - 5:30 = 04:50:30 GMT.
        assertEquals("2024-03-15 04:50:30.250", gmt(transform.read("20240315102030.250[5.5:IST]")));
        Date date = transform.read("20240315102030.250");
        // Writing a Date and reading the text back must give an equal Date, milliseconds included.
        assertEquals(date, transform.read(transform.write(date)));
    }

    @Test
    public void readsAnOffsetAfterSecondsWithoutMilliseconds() throws Exception {
        OFXDateTransform transform = new OFXDateTransform();
        // Here the bracket follows the seconds directly, and the milliseconds come out as .000.
        assertEquals("2024-03-15 15:20:30.000", gmt(transform.read("20240315102030[-5:EST]")));
    }

    @Test
    public void readsAnOffsetWithAPlusSign() throws Exception {
        OFXDateTransform transform = new OFXDateTransform();
        assertEquals("2024-03-15 04:50:30.250", gmt(transform.read("20240315102030.250[+5.5:IST]")));
    }
}
