/*
 * Pages through months, one month per page, where the page index encodes the month as year * 12 +
 * month. Each page is inflated fresh, with a day grid and a weekday caption row built by
 * BaseDatesRangeSpinner.createRangeTable. A page's title is the local month name and year in upper
 * case. Each page's day grid gets the spinner held at the time the page is built.
 */
package bme.ui.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.MonthDisplayHelper;
import bme.ui.view.WrapContentViewPager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MonthViewPager extends WrapContentViewPager {
    private CalendarSpinner mCalendarSpinner;
    /**
     * LLLL is the standalone month name.
     */
    SimpleDateFormat mMonthFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());

    private class MonthsViewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // 100000 pages covers years 0 through 8333; page 99999 is April 8333.
            return 100000;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view.equals(o);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int month = unpackMonthFrom(position);
            int year = unpackYearFrom(position);

            Calendar time = Calendar.getInstance();
            // Setting day 1 together with the year and month stops a current day such as the 31st
            // from rolling the month over.
            time.set(year, month, 1);

            return mMonthFormat.format(time.getTime()).toUpperCase(Locale.getDefault());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int month = unpackMonthFrom(position);
            int year = unpackYearFrom(position);

            // This helper only supplies the week start and weekend columns for the caption row.
            MonthDisplayHelper monthHelper = new MonthDisplayHelper(year, month, -1);

            WeekCaptionsRange weekCaptionsRange = new WeekCaptionsRange(monthHelper);
            CalendarDaysRange daysRange = new CalendarDaysRange(mCalendarSpinner);
            daysRange.setMonth(year, month);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View item = inflater.inflate(R.layout.popup_view_months, null, false);
            BaseDatesRangeSpinner.createRangeTable(inflater, item, R.id.table_days, R.layout.spinner_date_range_medium_no_bounds, -1, daysRange);

            BaseDatesRangeSpinner.createRangeTable(inflater, item, R.id.table_weeks, R.layout.spinner_date_range_small_no_selector, -1, weekCaptionsRange);

            container.addView(item, 0);

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes a data change re-create every page.
            return POSITION_NONE;
        }
    }

    /**
     * The month is 0-based, like Calendar months; page 24290 gives 24290 % 12 = 2 (March) and
     * 24290 / 12 = 2024.
     */
    public static int unpackMonthFrom(int packedDates){
        int month = packedDates % 12;
        return month;
    }

    public static int unpackYearFrom(int packedDates){
        int year = packedDates / 12;
        return year;
    }

    /**
     * The inverse of the unpack methods: year 2024 with Calendar.MARCH (2) gives 24290.
     */
    public static int packDateToInt(int year, int month) {
        return (year * 12 + month);
    }

    public MonthViewPager(Context context) {
        super(context);
        setAdapter(new MonthsViewPagerAdapter());
    }

    public MonthViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new MonthsViewPagerAdapter());
    }

    public void setCalendarSpinner(CalendarSpinner calendarSpinner) {
        mCalendarSpinner = calendarSpinner;
    }

    public void setMonth(int year, int month) {
        int currentPos = packDateToInt(year, month);
        setCurrentItem(currentPos);
    }

}
