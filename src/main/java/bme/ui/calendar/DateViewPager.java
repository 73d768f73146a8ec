/*
 * A date pager whose pages are CalendarSpinner instances. Each setDate overload sets a range whose
 * start and end are the same moment, and setTime passes a time on to the pager.
 */
package bme.ui.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import biz.velrilix.budgetlib.R;

import java.util.Calendar;
import java.util.Date;

public class DateViewPager extends DatesRangeViewPager {

    public DateViewPager(final Context context) {
        super(context);
    }

    public DateViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected BaseDatesRangeSpinner createSpinnerInstance(
            final Context context,
            final AttributeSet attrs) {

        // If the constructor throws, a CalendarSpinner is inflated from a layout instead; the cast
        // needs that layout's root to be a CalendarSpinner.
        BaseDatesRangeSpinner calendarSpinner = null;
        try {
            calendarSpinner = new CalendarSpinner(context, attrs);
        } catch (Exception ex) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Object r = inflater.inflate(R.layout.spinner_calendar_spinner, null, false);
            calendarSpinner = ((CalendarSpinner)r);
        }

        // One line of text per spinner.
        calendarSpinner.setMaxLines(1);
        return calendarSpinner;
    }

    public void setTime(Calendar date) {
        setRangeTime(date);
    }

    public void setDate(final Calendar date) {
        // The same Calendar is passed as both start and end.
        setRange(date, date, true, true, false);
    }

    public void setDate(final Date date) {
        // The Date is wrapped in a fresh Calendar before use.
        Calendar d = Calendar.getInstance();
        d.setTime(date);
        setRange(d, d, true, true, false);
    }

}
