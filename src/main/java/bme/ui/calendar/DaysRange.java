/*
 * A 6-by-7 grid of day cells for one month, backed by a MonthDisplayHelper and used as a Range
 * that fills a spinner's table. Each cell's label and style come from the helper's day at that row
 * and column. Clicking a cell sets the owning spinner's range to that whole day. The helper shows
 * the month given in the constructor until setMonth is called.
 */
package bme.ui.calendar;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import bme.ui.spinner.MonthDisplayHelper;
import bme.ui.view.BZAppColors;
import bme.utils.datetime.BZCalendar;

import java.util.Calendar;

class DaysRange extends Range {
    private final BaseDatesRangeSpinner mBaseDatesRangeSpinner;
    AlphaAnimation mAnimationFull;
    AlphaAnimation mAnimationHalf;
    MonthDisplayHelper mMonthHelper = null;

    /**
     * Days inside the shown month fade in fully, while days from neighbouring months fade only to
     * 0.7; fillAfter keeps the final alpha.
     */
    DaysRange(BaseDatesRangeSpinner baseDatesRangeSpinner) {
        mBaseDatesRangeSpinner = baseDatesRangeSpinner;
        mAnimationFull = new AlphaAnimation(0, 1);
        mAnimationFull.setDuration(250);
        mAnimationFull.setFillAfter(true);
        mAnimationHalf = new AlphaAnimation(0, 0.7f);
        mAnimationHalf.setDuration(250);
        mAnimationHalf.setFillAfter(true);
        mMonthHelper = new MonthDisplayHelper(2016, Calendar.OCTOBER, -1);
    }

    @Override
    public int getStart() {
        return 0;
    }

    /**
     * 6 rows times 7 columns.
     */
    @Override
    public int getDuration() {
        return 42;
    }

    @Override
    public int getRows() {
        return 6;
    }

    @Override
    public CharSequence getName(int position, int row, int column) {
        return String.valueOf(mMonthHelper.getDayAt(row, column));
    }

    /**
     * Turns a cell index into row and column; for example, position 17 gives row 2, column 3.
     */
    @Override
    public void doOnClick(View v, int position) {
        // The year and month come from the spinner, not from the helper.
        int year = mBaseDatesRangeSpinner.getRangeYear();
        int month = mBaseDatesRangeSpinner.getRangeMonth();
        int row = position / 7;
        int column = position - row * 7;

        int day = mMonthHelper.getDayAt(row, column);

        Calendar start = Calendar.getInstance();
        start.set(Calendar.YEAR, year);
        start.set(Calendar.MONTH, month);
        start.set(Calendar.DAY_OF_MONTH, day);
        // start and end cover the same day, from its start to its end.
        BZCalendar.setStartOfDay(start);
        Calendar end = (Calendar) start.clone();
        BZCalendar.setEndOfDay(end);

        mBaseDatesRangeSpinner.setRange(start, end);
    }

    public void setMonth(int year, int month) {
        mMonthHelper.setDaysRange(year, month);
    }

    public void setMonth(Calendar calendar) {
        mMonthHelper.setDaysRange(calendar);
    }

    public Calendar getMonthAsCalendar() {
        return mMonthHelper.getDaysRangeAsCalendar();
    }

    @Override
    public void applyStyle(TextView item, int position, int row, int column) {
        // The weekend colour is set first; today's colour overrides it below.
        if (mMonthHelper.isWeekendDay(column))
            item.setTextColor(BZAppColors.WEEKEND_CALENDAR_COLOR);
        else
            item.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);

        boolean isDaySelected = false;

        if (mMonthHelper.isWithinCurrentMonth(row, column)) {
            item.startAnimation(mAnimationFull);
            item.setClickable(true);

            if (mMonthHelper.isCurrentDay(row, column))
                item.setTextColor(BZAppColors.ITEM_MODIFIED_COLOR);

            // A cell is selected when it matches the spinner's range start.
            isDaySelected = mMonthHelper.isSelectedDay(mBaseDatesRangeSpinner.getRangeStart(), row, column);
        } else {
            item.startAnimation(mAnimationHalf);
            item.setSelected(false);
        }
        // Range.setSelected also clears the view selected before.
        if (isDaySelected) {
            setSelected(item);
        } else {
            item.setSelected(false);
        }
    }

    public BaseDatesRangeSpinner getSpinner() {
        return mBaseDatesRangeSpinner;
    }

}
