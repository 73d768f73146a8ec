/*
 * Provides one row of seven local short weekday names, ordered from the helper's first day of the
 * week. They are shown above a month grid as dimmed captions that cannot be clicked.
 */
package bme.ui.calendar;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import bme.ui.spinner.MonthDisplayHelper;
import bme.ui.view.BZAppColors;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

class WeekCaptionsRange extends Range {
    MonthDisplayHelper mMonthHelper;
    AlphaAnimation mAnimationHalf;
    String[] mDayNames;

    WeekCaptionsRange(MonthDisplayHelper monthHelper) {
        mMonthHelper = monthHelper;

        // The array is indexed by the Calendar day constants, SUNDAY (1) through SATURDAY (7).
        mDayNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();

        mAnimationHalf = new AlphaAnimation(0, 0.75f);
        mAnimationHalf.setDuration(50);
        mAnimationHalf.setFillAfter(true);
    }

    @Override
    public int getStart() {
        return 1;
    }

    @Override
    public int getDuration() {
        return 7;
    }

    @Override
    public CharSequence getName(int position, int row, int column) {
        // Treats the week start as a Calendar day constant and wraps past Saturday. With a Monday
        // start (2), column 6 gives 8, which wraps to 1 (Sunday).
        column = mMonthHelper.getWeekStartDay() + column;
        if(column > Calendar.SATURDAY)
            column = column - Calendar.SATURDAY;
        return mDayNames[column];
    }

    @Override
    public void applyStyle(TextView item, int position, int row, int column) {
        if (mMonthHelper.isWeekendDay(column))
            item.setTextColor(BZAppColors.WEEKEND_CALENDAR_COLOR);
        else
            item.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
        item.startAnimation(mAnimationHalf);
        // Captions are never clickable or selected.
        item.setClickable(false);
        item.setSelected(false);
    }

    @Override
    public void doOnClick(View v, int tag) {
    }
}
