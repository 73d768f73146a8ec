/*
 * Converts OFX date strings to Date and back for Simple XML. read first picks a format by exact
 * length: 8 characters for a date, 14 for date and time, 18 for date, time and milliseconds.
 * Longer strings also give a bracketed hour offset, which is subtracted as minutes. If that parse
 * fails it retries with truncation, which strips the bracket and cuts to 18, 14 or 8 characters; a
 * second failure yields the current time. write emits the 18-character millisecond form in GMT.
 */
package bme.formats.ofx;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.simpleframework.xml.transform.Transform;

public class OFXDateTransform implements Transform<Date> {

    static final long ONE_MINUTE_IN_MILLIS = 60000;

    /**
     * This format is not set to GMT, so date-only values are read as midnight in the device's
     * default zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat dateMillisecondFormat;
    DecimalFormat mOffsetFormat;
    Pattern mTimeZonePattern;

    int mCurrentOffset;

    public OFXDateTransform() {
        dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The formats that carry a time read in GMT, so subtracting the offset gives the true
        // instant.
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateMillisecondFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS", Locale.US);
        dateMillisecondFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        mOffsetFormat = new DecimalFormat("#");
        mTimeZonePattern = Pattern.compile("\\[[+-]?\\d.?\\d*");
    }


    private Date parseString(String accessDate, boolean truncate) throws ParseException {
        SimpleDateFormat format;
        int millis = 0;

        int len = accessDate.length();

        // Retry path: read and drop any bracketed offset, then cut to the longest known length.
        if (truncate) {
            int bracket = accessDate.indexOf('[');
            if (bracket >= 0) {
                millis = getTimeZoneOffsetMinutes(accessDate);
                accessDate = accessDate.substring(0, bracket);
                len = accessDate.length();
            }
            if (len > 18) {
                accessDate = accessDate.substring(0, 18);
            } else if (len > 14) {
                accessDate = accessDate.substring(0, 14);
            } else if (len > 8 && (bracket < 0 || len != 14)) {
                accessDate = accessDate.substring(0, 8);
            }
            len = accessDate.length();
        }

        if (len == 8) {
            //date
            format = dateFormat;
        } else if (len == 14) {
            //date + time [.+][offset:tzname]
            format = dateTimeFormat;
        } else if (len == 18) {
            //date + time [.+]ms[offset:tzname]
            format = dateMillisecondFormat;
        } else if (len > 18) {
            //parse offset
            format = dateMillisecondFormat;
            // Reached only for strings longer than 18; the millisecond format reads the first 18
            // characters and ignores the bracket text after them.
            millis = getTimeZoneOffsetMinutes(accessDate);
        } else {
            //default
            format = dateTimeFormat;
        }

        Date date = format.parse(accessDate);
        // The time is given in the zone of the offset, so GMT is that time less the offset.
        date.setTime(date.getTime() - (millis * ONE_MINUTE_IN_MILLIS));
        return date;
    }

    /**
     * Example: "[-5:EST]" matches "[-5:", parses as -5 and gives -300 minutes, so 12:00 EST reads
     * as 17:00 GMT; "[5.5:IST]" gives 330. No bracket gives 0.
     */
    private int getTimeZoneOffsetMinutes(String accessDate) {
        double res = 0;
        // A horizon of 0 searches the whole string for the first bracketed offset.
        Scanner mScanner = new Scanner(accessDate);
        mScanner.useLocale(Locale.US);
        String found = mScanner.findWithinHorizon(mTimeZonePattern, 0);
        if (found != null) {
            try {
                found = found.substring(1);
                // DecimalFormat with pattern "#" rejects a leading plus, so it is removed before
                // parsing.
                if (found.startsWith("+")) {
                    found = found.substring(1);
                }
                res = mOffsetFormat.parse(found).doubleValue();
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }
        mScanner.close();
        return (int) Math.round(res * 60);
    }

    @Override
    public Date read(String s) {
        Date dt;
        try {
            dt = parseString(s, false);
        } catch (ParseException pe) {
            pe.printStackTrace();
            try {
                dt = parseString(s, true);
            } catch (ParseException pe2) {
                pe2.printStackTrace();
                // read never throws, so a bad date does not stop the document parse but takes the
                // current moment.
                dt = new Date();
            }
        }
        return dt;
    }

    @Override
    public String write(Date d) throws Exception {
        return dateMillisecondFormat.format(d);
    }
}
