/*
 * Checks that ActionDays.sortByName puts day groups newest first. Three days, each named after its
 * yyyyMMdd key, are added in mixed order.
 */
package bme.database.sqlbase;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import bme.database.sqlobjectsgroups.ActionDay;
import bme.database.sqlobjectsgroups.ActionDays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BZExpandableDayGroupsTest {

    @Test
    public void daysAreSortedNewestFirst() {
        ActionDays days = new ActionDays();
        for (long key : new long[] { 20231231, 20240105, 20240101 }) {
            ActionDay day = new ActionDay();
            day.setID(key);
            day.setName(String.valueOf(key));
            days.add(day);
        }
        // All keys have eight digits, so descending text order and descending date order agree.
        // The expected result is 20240105, 20240101, 20231231.
        days.sortByName();
        assertEquals(20240105, days.getObject(0).getID());
        assertEquals(20240101, days.getObject(1).getID());
        assertEquals(20231231, days.getObject(2).getID());
    }
}
