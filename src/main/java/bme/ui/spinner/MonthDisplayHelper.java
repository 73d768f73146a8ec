package bme.ui.spinner;

import java.util.Calendar;

/**
 * Month grid of six weeks of seven days, as android.util.MonthDisplayHelper lays it out, with
 * the checks the calendar views need. Columns count from the week start day, so column 0 is that
 * day. A week start day of -1 takes the first day of the week of the default locale.
 */
public class MonthDisplayHelper extends android.util.MonthDisplayHelper {

    public MonthDisplayHelper(int year, int month, int weekStartDay) {
        super(year, month, weekStartDay == -1 ? Calendar.getInstance().getFirstDayOfWeek() : weekStartDay);
    }

    /**
     * Calendar.SUNDAY to SATURDAY for a column from 0 to 6.
     */
    private int getDayOfWeek(int column) {
        return (getWeekStartDay() - 1 + column) % 7 + 1;
    }

    /**
     * Saturday and Sunday are weekend days.
     */
    public boolean isWeekendDay(int column) {
        int dayOfWeek = getDayOfWeek(column);
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }

    /**
     * True for the cell of today's date, which only a cell inside the shown month can be.
     */
    public boolean isCurrentDay(int row, int column) {
        return isSelectedDay(Calendar.getInstance(), row, column);
    }

    /**
     * True when the cell shows the date of the given calendar in the shown month. A null calendar
     * selects nothing.
     */
    public boolean isSelectedDay(Calendar date, int row, int column) {
        return date != null
                && isWithinCurrentMonth(row, column)
                && date.get(Calendar.YEAR) == getYear()
                && date.get(Calendar.MONTH) == getMonth()
                && date.get(Calendar.DAY_OF_MONTH) == getDayAt(row, column);
    }

    /**
     * Moves the grid to the given year and zero-based month.
     */
    public void setDaysRange(int year, int month) {
        int steps = (year * 12 + month) - (getYear() * 12 + getMonth());
        for (; steps > 0; steps--) {
            nextMonth();
        }
        for (; steps < 0; steps++) {
            previousMonth();
        }
    }

    /**
     * Moves the grid to the month of the given date.
     */
    public void setDaysRange(Calendar date) {
        setDaysRange(date.get(Calendar.YEAR), date.get(Calendar.MONTH));
    }

    /**
     * The first day of the shown month at midnight.
     */
    public Calendar getDaysRangeAsCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(getYear(), getMonth(), 1);
        return calendar;
    }
}
