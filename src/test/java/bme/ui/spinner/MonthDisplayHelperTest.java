package bme.ui.spinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonthDisplayHelperTest {
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void weekStartFollowsLocaleAndSetsWeekendColumns() {
        Locale.setDefault(Locale.GERMANY);
        MonthDisplayHelper monday = new MonthDisplayHelper(2024, Calendar.MARCH, -1);
        assertEquals(Calendar.MONDAY, monday.getWeekStartDay());
        assertFalse(monday.isWeekendDay(0));
        assertFalse(monday.isWeekendDay(4));
        assertTrue(monday.isWeekendDay(5));
        assertTrue(monday.isWeekendDay(6));

        Locale.setDefault(Locale.US);
        MonthDisplayHelper sunday = new MonthDisplayHelper(2024, Calendar.MARCH, -1);
        assertEquals(Calendar.SUNDAY, sunday.getWeekStartDay());
        assertTrue(sunday.isWeekendDay(0));
        assertFalse(sunday.isWeekendDay(1));
        assertTrue(sunday.isWeekendDay(6));

        // An explicit start day wins over the locale.
        assertEquals(Calendar.SATURDAY, new MonthDisplayHelper(2024, Calendar.MARCH, Calendar.SATURDAY).getWeekStartDay());
    }

    @Test
    public void setDaysRangeMovesForwardAndBack() {
        MonthDisplayHelper helper = new MonthDisplayHelper(2016, Calendar.OCTOBER, Calendar.MONDAY);

        helper.setDaysRange(2024, Calendar.FEBRUARY);
        assertEquals(2024, helper.getYear());
        assertEquals(Calendar.FEBRUARY, helper.getMonth());
        // 1 February 2024 is a Thursday: column 3 of the first row, and the 29th ends the month.
        assertEquals(1, helper.getDayAt(0, 3));
        assertFalse(helper.isWithinCurrentMonth(0, 2));
        assertEquals(29, helper.getDayAt(4, 3));
        assertTrue(helper.isWithinCurrentMonth(4, 3));
        assertFalse(helper.isWithinCurrentMonth(4, 4));

        Calendar date = Calendar.getInstance();
        date.set(2015, Calendar.MARCH, 20);
        helper.setDaysRange(date);
        assertEquals(2015, helper.getYear());
        assertEquals(Calendar.MARCH, helper.getMonth());

        Calendar first = helper.getDaysRangeAsCalendar();
        assertEquals(2015, first.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, first.get(Calendar.MONTH));
        assertEquals(1, first.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, first.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, first.get(Calendar.MINUTE));
    }

    @Test
    public void selectedAndCurrentDayOnlyInsideTheMonth() {
        // March 2024 from Monday: the first row shows 26-29 February, then 1-3 March.
        MonthDisplayHelper helper = new MonthDisplayHelper(2024, Calendar.MARCH, Calendar.MONDAY);
        Calendar selected = Calendar.getInstance();
        selected.set(2024, Calendar.MARCH, 27);

        assertTrue(helper.isSelectedDay(selected, 4, 2));
        // The first row shows 27 February, which is not the selected day.
        assertEquals(27, helper.getDayAt(0, 1));
        assertFalse(helper.isSelectedDay(selected, 0, 1));
        selected.set(Calendar.YEAR, 2023);
        assertFalse(helper.isSelectedDay(selected, 4, 2));
        assertFalse(helper.isSelectedDay(null, 4, 2));

        Calendar today = Calendar.getInstance();
        helper.setDaysRange(today);
        int row = helper.getRowOf(today.get(Calendar.DAY_OF_MONTH));
        int column = helper.getColumnOf(today.get(Calendar.DAY_OF_MONTH));
        assertTrue(helper.isCurrentDay(row, column));
        helper.setDaysRange(today.get(Calendar.YEAR) - 1, today.get(Calendar.MONTH));
        assertFalse(helper.isCurrentDay(row, column));
    }
}
