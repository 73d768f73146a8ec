/*
 * Single-date version of the date-range pager: pages are calendar spinners, and a date is applied
 * as a range whose start and end are that date, both active.
 */
package bme.ui.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.BaseDatesRangeSpinner;
import bme.ui.spinner.CalendarSpinner;

import java.util.Calendar;
import java.util.Date;

public class DateViewPager extends DatesRangeViewPager {

    public DateViewPager(Context context) {
        super(context);
    }

    public DateViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected BaseDatesRangeSpinner createSpinnerInstance(Context context, AttributeSet attrs) {

        CalendarSpinner spinner;
        try {
            spinner = new CalendarSpinner(context, attrs);
        } catch (Exception e) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            spinner = (CalendarSpinner) inflater.inflate(R.layout.spinner_calendar_spinner, null, false);
        }
        spinner.setMaxLines(1);
        return spinner;
    }

    /**
     * Changes only hour and minute of the stored range, and no pages are rebuilt.
     */
    public void setTime(Calendar time) {
        setRangeTime(time);
    }

    public void setDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setDate(calendar);
    }

    /**
     * Start and end get the same Calendar object, so a later change to one shows in the other; the
     * notify flag passed is false.
     */
    public void setDate(Calendar date) {
        setRange(date, date, true, true, false);
    }

}
