/*
 * Checks that ActionDay reads its numeric ID as a yyyyMMdd date. getDay yields a Calendar for a
 * valid key and null otherwise. getLongName formats a valid date in the test locale, or falls back
 * to the name. The day helper sets the ID and the name to the same key, so the fallback text is
 * known in advance.
 */
package bme.database.sqlbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import bme.database.sqlobjectsgroups.ActionDay;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The en-rUS qualifier fixes the locale, so the weekday and month names checked below are English.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "en-rUS")
public class BZExpandableDayGroupTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    private static ActionDay day(long key) {
        ActionDay day = new ActionDay();
        day.setID(key);
        day.setName(String.valueOf(key));
        return day;
    }

    @Test
    public void theYyyyMMddKeyIsShownAsADate() {
        Calendar date = day(20240105).getDay();
        assertEquals(2024, date.get(Calendar.YEAR));
        // Calendar months start at 0, so January is compared with the constant rather than 1.
        assertEquals(Calendar.JANUARY, date.get(Calendar.MONTH));
        assertEquals(5, date.get(Calendar.DAY_OF_MONTH));
        String longName = day(20240105).getLongName(mContext);
        // 5 January 2024 is a Friday. The test checks pieces of the text rather than the whole
        // string, so the exact separators do not matter.
        assertTrue(longName, longName.contains("Fri") && longName.contains("Jan") && longName.contains("5, 2024"));
    }

    @Test
    public void keysThatAreNoDateShowTheName() {
        // February has no 30th, so getDay returns null instead of rolling over into March. A zero
        // key gives null as well.
        assertNull(day(20240230).getDay());
        assertNull(day(0).getDay());
        // With no date, the long name is the plain name, here "0".
        assertEquals("0", day(0).getLongName(mContext));
    }
}
