/*
 * Handles taps on the calendar's day grid. The key index is split into a row and a column of a
 * seven-day week. The tapped day, in the shown month or a neighbouring one, becomes the spinner's
 * range from the start of that day to its end. The popup then closes.
 */
package bme.ui.calendar;

import android.view.View;

import bme.ui.spinner.MonthDisplayHelper;
import bme.utils.datetime.BZCalendar;

import java.util.Calendar;

class CalendarDaysRange extends DaysRange {

    public CalendarDaysRange(BaseDatesRangeSpinner spinner) {
        super(spinner);
    }

    @Override
    public void doOnClick(View v, int keyidx) {
        CalendarSpinner spinner = (CalendarSpinner) getSpinner();

        // Seven cells make a row: key 17 gives row 2 and column 3.
        int rowidx = keyidx / 7;
        int dayidx = keyidx - (rowidx * 7);

        if (mMonthHelper.isWithinCurrentMonth(rowidx, dayidx)) {
            int day = mMonthHelper.getDayAt(rowidx, dayidx);

            // The fields are set in order: year and month, then the day, then the time is cut to
            // the start of the day.
            Calendar start = Calendar.getInstance();
            start.set(Calendar.YEAR, mMonthHelper.getYear());
            start.set(Calendar.MONTH, mMonthHelper.getMonth());
            start.set(Calendar.DATE, day);
            BZCalendar.setStartOfDay(start);
            // The end is a clone, so moving it to the end of the day leaves start unchanged.
            Calendar end = (Calendar) start.clone();
            BZCalendar.setEndOfDay(end);

            spinner.setRange(start, end);

            setSelected(v);
            spinner.dismissPopupWindow(true);
        } else {
            // The grid shows cells from neighbouring months too, so the day number alone does not
            // say which month a cell belongs to.
            int day = mMonthHelper.getDayAt(rowidx, dayidx);

            Calendar start = Calendar.getInstance();
            start.set(Calendar.YEAR, mMonthHelper.getYear());
            start.set(Calendar.MONTH, mMonthHelper.getMonth());
            // Day 1 is set first so the month shift below cannot overflow from a long day of the
            // shown month.
            start.set(Calendar.DATE, 1);
            BZCalendar.setStartOfDay(start);

            // Days outside the current month: late days belong to the previous month, early ones to the next
            // The day is set once the month has moved, so March 31 shown before April stays March 31.
            if (day > 20) {
                start.add(Calendar.MONTH, -1);
            } else {
                start.add(Calendar.MONTH, +1);
            }
            start.set(Calendar.DATE, day);

            Calendar end = (Calendar) start.clone();
            BZCalendar.setEndOfDay(end);

            spinner.setRange(start, end);

            setSelected(v);
            spinner.dismissPopupWindow(true);
        }
    }

    /**
     * CalendarSpinner builds its week captions from this helper, so captions and grid share one
     * month layout and one week start day.
     */
    public MonthDisplayHelper getMonthDisplayHelper() {
        return mMonthHelper;
    }

    public int getWeekStartDay() {
        return mMonthHelper.getWeekStartDay();
    }

}
