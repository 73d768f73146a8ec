/*
 * A popup for choosing a date range. It offers tables of history, presets, years, half-years,
 * quarters and months, start and end date pagers, start and end time spinners, and a check box
 * that turns each bound on or off. Changes made in the pagers or time spinners go through
 * updateRange, which sets the base range without writing back to the controls. The public setRange
 * also pushes the new range into all four controls through setDateTimeRange. The controls stay
 * null until instaniateContentView runs, so every write to them checks for null first.
 */
package bme.ui.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.R;

import bme.ui.spinner.TimeSpinner;

import java.util.Calendar;
import java.util.Date;

public class DatesRangeSpinner extends BaseDatesRangeSpinner {

    public DatesRangeSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    // Data
    private PresetRange mPresetRange = new PresetRange();
    private YearRange mYearRange = new YearRange();
    private HalfYearRange mHalfYearRange = new HalfYearRange();
    private QuarterRange mQuarterRange = new QuarterRange();
    private MonthRange mMonthRange = new MonthRange();

    // Controls
    private DateViewPager mStartDateSpinner;
    private DateViewPager mEndDateSpinner;
    private TimeSpinner mStartTimeSpinner;
    private TimeSpinner mEndTimeSpinner;

    @Override
    protected View instaniateContentView(Context context, View root) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.spinner_date_range, null);

        // The history table is only built when a history range exists and has a positive duration.
        if (null != getHistoryRange() && 0 < getHistoryRange().getDuration()) {
            createRangeTable(inflater, contentView, R.id.table_history, R.layout.spinner_date_range_small_bounds, R.id.list_history, getHistoryRange(), false);
        }
        createRangeTable(inflater, contentView, R.id.table_presets, R.layout.spinner_date_range_small_bounds, R.id.list_presets, mPresetRange);
        createRangeTable(inflater, contentView, R.id.table_years, R.layout.spinner_date_range_large_bounds, R.id.list_years, mYearRange);
        createRangeTable(inflater, contentView, R.id.table_halfyears, R.layout.spinner_date_range_large_bounds_equal_sizes, -1, mHalfYearRange);
        createRangeTable(inflater, contentView, R.id.table_quarters, R.layout.spinner_date_range_large_bounds_equal_sizes, -1, mQuarterRange);
        createRangeTable(inflater, contentView, R.id.table_months, R.layout.spinner_date_range_large_bounds_equal_sizes, -1, mMonthRange);

        mStartDateSpinner = (DateViewPager)contentView.findViewById(R.id.start_date);
        mStartDateSpinner.setRootParent(root);
        // The day picked in the start pager becomes the range start. It keeps the hour and minute
        // from the start time spinner, and the end stays as it was. The time spinner is assigned
        // further down but before any callback can fire.
        mStartDateSpinner.setDatesRangeSpinnerListener(new DatesRangeSpinnerListener() {
            @Override
            public void onReady(BaseDatesRangeSpinner spinner) {
                Calendar newRangeStart = spinner.getRangeStart();
                copyTime(newRangeStart, mStartTimeSpinner.getDate());
                updateRange(newRangeStart, getRangeEnd());
            }
        });
        mStartDateSpinner.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping acts only when the pager reports getNotifyDataSetChanged(). Pages
                // without a spinner yet return null and are skipped.
                if (mStartDateSpinner.getNotifyDataSetChanged()) {
                    BaseDatesRangeSpinner spinner = mStartDateSpinner.getSpinner(position);
                    if (null != spinner) {
                        Calendar newRangeStart = spinner.getRangeStart();
                        copyTime(newRangeStart, mStartTimeSpinner.getDate());
                        updateRange(newRangeStart, getRangeEnd());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mEndDateSpinner = (DateViewPager)contentView.findViewById(R.id.end_date);
        mEndDateSpinner.setRootParent(root);
        mEndDateSpinner.setDatesRangeSpinnerListener(new DatesRangeSpinnerListener() {
            @Override
            public void onReady(BaseDatesRangeSpinner spinner) {
                // Each page holds a single-day range, so its start is the picked end day; the end
                // time spinner's hour and minute are then applied to it.
                Calendar newRangeEnd = spinner.getRangeStart();
                copyTime(newRangeEnd, mEndTimeSpinner.getDate());
                updateRange(getRangeStart(), newRangeEnd);
            }
        });
        mEndDateSpinner.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (mEndDateSpinner.getNotifyDataSetChanged()) {
                    // As with the start pager, null pages and swipes without the notify flag leave
                    // the range end unchanged.
                    BaseDatesRangeSpinner spinner = mEndDateSpinner.getSpinner(position);
                    if (null != spinner) {
                        Calendar newRangeEnd = spinner.getRangeStart();
                        copyTime(newRangeEnd, mEndTimeSpinner.getDate());
                        updateRange(getRangeStart(), newRangeEnd);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mStartTimeSpinner = (TimeSpinner)contentView.findViewById(R.id.start_time);
        mStartTimeSpinner.setRootParent(root);
        mStartTimeSpinner.setOnItemsSelectedListener(new TimeSpinner.TimeSpinnerOnItemSelectedListener() {
            @Override
            public void onItemSelected(View v, final Calendar date, final int hour, final int minute) {
                // The new start time goes to the start pager and to the range start.
                mStartDateSpinner.setTime(date);
                setRangeStartTime(date);
            }
        });

        mEndTimeSpinner = (TimeSpinner)contentView.findViewById(R.id.end_time);
        mEndTimeSpinner.setRootParent(root);
        mEndTimeSpinner.setOnItemsSelectedListener(new TimeSpinner.TimeSpinnerOnItemSelectedListener() {
            @Override
            public void onItemSelected(View v, final Calendar date, final int hour, final int minute) {
                // The end time goes both to the end date pager and to the range end, so an end
                // day picked in the pager before is kept.
                mEndDateSpinner.setTime(date);
                setRangeEndTime(date);
            }
        });

        // Each check box starts from its bound's active flag; toggling it stores the flag and
        // redraws the spinner text.
        CheckBox cbStartOf = (CheckBox)contentView.findViewById(R.id.start_range_check);
        cbStartOf.setChecked(getRangeStartActive());
        cbStartOf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRangeStartActive(isChecked);
                refreshText();
            }
        });
        CheckBox cbEndOf = (CheckBox)contentView.findViewById(R.id.end_range_check);
        cbEndOf.setChecked(getRangeEndActive());
        cbEndOf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setRangeEndActive(isChecked);
                refreshText();
            }
        });

        // Runs only after all four controls are assigned, so each receives the current range.
        setDateTimeRange();

        View buttonDone = contentView.findViewById(R.id.bn_done);
        // The done button is optional in the layout; without it the popup is closed some other
        // way.
        if (null != buttonDone) {
            buttonDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPopupWindow().dismiss();
                }
            });
        }

        return contentView;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Methods
    private void setDateTimeRange() {
        if (null != mStartDateSpinner) {
            mStartDateSpinner.setDate(getRangeStart());
        }

        if (null != mEndDateSpinner) {
            mEndDateSpinner.setDate(getRangeEnd());
        }

        if (null != mStartTimeSpinner) {
            mStartTimeSpinner.setDate(getRangeStart());
        }

        if (null != mEndTimeSpinner) {
            mEndTimeSpinner.setDate(getRangeEnd());
        }
    }

    /**
     * Copies only the hour and minute. A target of day 5 at 00:00:40 and a source of 14:30 give
     * day 5 at 14:30:40, so seconds and milliseconds stay as they were.
     */
    private void copyTime(Calendar to, final Date from) {
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        to.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
        to.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
    }

    /**
     * Sets the base range without calling setDateTimeRange, so a change made in a control is not
     * written back over the controls.
     */
    private void updateRange(final Calendar start, final Calendar end) {
        super.setRange(start, end);
    }

    /**
     * After the base range is set, the date pagers and time spinners are updated; before inflation
     * they are null and skipped.
     */
    @Override
    public void setRange(final Calendar start, final Calendar end) {
        super.setRange(start, end);

        // Set range with current date and times
        setDateTimeRange();
    }

}
