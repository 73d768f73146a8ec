/*
 * Edits one profile date-time value with two widgets: a paged date spinner and a time spinner.
 * Both widgets write into the same Calendar, mValue, which is loaded from the profile when the
 * initial value is set. The date listeners copy only year, month and day from the selected range
 * start. The time listener sets only the hour and minute. Each change calls saveProfile at once.
 * On every rebind, the page listener from the previous bind is removed before a new one is added.
 */
package bme.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;
import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.R;

import bme.ui.calendar.BaseDatesRangeSpinner;
import bme.ui.calendar.DateViewPager;
import bme.ui.spinner.TimeSpinner;

import java.util.Calendar;

public class DateTimeProfilePreference extends ProfilePreference {

    private Calendar mValue;
    private DateViewPager mDateSpinner;
    private TimeSpinner mTimeSpinner;
    private ViewPager.OnPageChangeListener mPageChangeListener;

    public DateTimeProfilePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    public DateTimeProfilePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public DateTimeProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DateTimeProfilePreference(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        // The widget layout must contain the views with ids preference_item_date and
        // preference_item_time, which onBindViewHolder looks up.
        setLayoutResource(R.layout.preference_layout_linear);
        setWidgetLayoutResource(R.layout.preference_datetime);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {

        // The XML default is ignored. The value comes only from the profile.
        mValue = getProfileCalendar();
    }

    @Override
    public void performClick() {
        // Opens the spinner on the page currently shown. Nothing happens before the first bind, or
        // if no page spinner is available.
        if (mDateSpinner != null) {
            BaseDatesRangeSpinner dateSpinner = mDateSpinner.getCurrentSpinner();
            if (dateSpinner != null) dateSpinner.performClick();
        }
    }

    public DateViewPager getDateSpinner() {
        return mDateSpinner;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);

        // Rebinding the same preference would otherwise stack page listeners on the pager, and
        // each page change would then save several times.
        if (mDateSpinner != null && mPageChangeListener != null) {
            mDateSpinner.removeOnPageChangeListener(mPageChangeListener);
        }
        mDateSpinner = (DateViewPager)holder.findViewById(R.id.preference_item_date);
        mDateSpinner.setDate(mValue);
        mDateSpinner.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener() {
            @Override
            public void onReady(BaseDatesRangeSpinner spinner) {
                Calendar date = spinner.getRangeStart();
                // Time of day is kept. Example: a stored value of 2020-03-05 14:30 and a range
                // start of 2020-04-01 give 2020-04-01 14:30.
                mValue.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                saveProfile();
            }
        });

        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Saves only when the pager reports getNotifyDataSetChanged as true. While it is
                // false, page selection leaves mValue and the profile unchanged.
                if (mDateSpinner.getNotifyDataSetChanged()) {
                    BaseDatesRangeSpinner spinner = mDateSpinner.getSpinner(position);
                    if (spinner != null) {
                        Calendar date = spinner.getRangeStart();
                        mValue.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                        saveProfile();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        mDateSpinner.addOnPageChangeListener(mPageChangeListener);

        mTimeSpinner = (TimeSpinner)holder.findViewById(R.id.preference_item_time);
        // The same Calendar instance is given to both spinners, so a time change and a date change
        // both land in the one value that saveProfile stores.
        mTimeSpinner.setDate(mValue);
        mTimeSpinner.setOnItemsSelectedListener(new TimeSpinner.TimeSpinnerOnItemSelectedListener() {
            @Override
            public void onItemSelected(View view, Calendar date, int hour, int minute) {
                // Only the hour of day and the minute are set. Date fields are left untouched,
                // e.g. hour 14 and minute 30 give 14:30 on the same day.
                mValue.set(Calendar.HOUR_OF_DAY, hour);
                mValue.set(Calendar.MINUTE, minute);
                saveProfile();
            }
        });
    }
}
