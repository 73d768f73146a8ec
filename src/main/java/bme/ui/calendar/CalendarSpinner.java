/*
 * Opens a single-day picker popup. It has a year table, a month pager with tabs, and a day grid
 * handled by CalendarDaysRange. Clicks on a year or a month go through setMonth, which stores the
 * year and month, moves the day grid and the pager, and makes sure the month format exists.
 * Picking a day sets a range covering that whole day. isRangeSupported returns false, and the
 * range objects must be created by initialize() before setMonth is called.
 */
package bme.ui.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import biz.velrilix.budgetlib.R;

import bme.ui.layout.FastTabLayout;
import bme.utils.datetime.BZCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarSpinner extends BaseDatesRangeSpinner {
    public CalendarSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Keeps the spinner's text centred vertically.
        setGravity(Gravity.CENTER_VERTICAL) ;
    }

    /**
     * The Date is turned into a range from the start to the end of the same day.
     */
    public void setDate(final Date date) {
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        BZCalendar.setStartOfDay(start);

        Calendar end = (Calendar)start.clone();
        BZCalendar.setEndOfDay(end);

        setRange(start, end);
    }

    /**
     * Unlike the Date overload, the given Calendar becomes the start as it is, with no cut to the
     * start of the day; only the clone used as the end is moved.
     */
    public void setDate(final Calendar date) {
        Calendar end = (Calendar)date.clone();
        BZCalendar.setEndOfDay(end);

        setRange(date, end);
    }

    /**
     * Looks up the existing content view, so this must only be called after instaniateContentView
     * has run.
     */
    public void setMonth(final int year, final int month) {
        setMonth(null, getContentView(), year, month);
    }

    public void setMonth(final LayoutInflater inflater, final View contentView, final int year, final int month) {
        mYear = year;
        mMonth = month;

        // mDaysRange must already exist; initialize() creates it.
        mDaysRange.setMonth(year, month);
        initializeMonthFormat();

        MonthViewPager viewPager = (MonthViewPager)contentView.findViewById(R.id.viewpager_months);
        viewPager.setMonth(year, month);
    }

    private void initializeMonthFormat() {
        if (null == mMonthFormat) {
            // Created once and reused; "LLLL" is the stand-alone month name in the default locale.
            mMonthFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
        }
    }

    /**
     * Each range is created only when it is still null, so repeated inflation reuses them. The
     * days range must come before the week captions, which take its month helper.
     */
    private void initialize() {
        if (null == mYearRange) mYearRange = new CalendarYearRange();
        if (null == mMonthRange) mMonthRange = new CalendarMonthRange();
        if (null == mDaysRange) mDaysRange = new CalendarDaysRange(this);
        if (null == mWeekCaptionsRange) mWeekCaptionsRange = new WeekCaptionsRange(mDaysRange.getMonthDisplayHelper());
    }

    /**
     * Year and month of the shown page; the month row passes 0 to 11 here.
     */
    private int mYear;
    private int mMonth;

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    private CalendarYearRange mYearRange;
    private CalendarMonthRange mMonthRange;
    private CalendarDaysRange mDaysRange;
    private WeekCaptionsRange mWeekCaptionsRange;
    private SimpleDateFormat mMonthFormat;
    @Override
    protected View instaniateContentView(Context context, View root) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.spinner_calendar, null);

        initialize();

        createRangeTable(inflater, contentView, R.id.table_years, R.layout.spinner_date_range_medium_no_bounds, R.id.list_years, mYearRange);

        MonthViewPager viewPager = (MonthViewPager) contentView.findViewById(R.id.viewpager_months);
        viewPager.setCalendarSpinner(this);

        // contentView is passed directly because it is still being built and is only returned at
        // the end of this method.
        setMonth(inflater, contentView, getRangeYear(), getRangeMonth());

        FastTabLayout tabs = (FastTabLayout) contentView.findViewById(R.id.viewpager_months_tabs);
        // The tabs are bound after the pager has its month set.
        tabs.setupWithViewPager(viewPager);

        return contentView;
    }

    @Override
    protected boolean isRangeSupported() {
        return false;
    }

    /**
     * A year click uses the key index as the year and keeps the current month; long clicks are
     * turned off.
     */
    protected class CalendarYearRange extends YearRange {
        @Override
        public void doOnClick(View v, int keyidx) {
            CalendarSpinner.this.setMonth(keyidx, mMonth);
        }

        @Override
        public boolean supportLongClick() {
            return false;
        }
    }

    /**
     * Twelve month keys, 0 to 11, in a single row; a click sets that month and keeps the current
     * year.
     */
    protected class CalendarMonthRange extends MonthRange {

        @Override
        public int getDuration() {
            return 12;
        }

        @Override
        public int getStart() {
            return 0;
        }

        @Override
        public boolean supportLongClick() {
            return false;
        }

        @Override
        public void doOnClick(View v, int keyidx) {
            CalendarSpinner.this.setMonth(mYear, keyidx);
        }

        @Override
        public int getRows() {
            return 1;
        }
    }

}
