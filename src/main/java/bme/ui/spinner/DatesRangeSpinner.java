/*
 * Builds and runs the popup content for choosing a date-time range. It fills tables of ready-made
 * ranges (history, presets, years, half-years, quarters, months), two date pagers and two time
 * spinners for the start and end, two checkboxes that switch each bound on or off, and an optional
 * done button. Changes in a date pager keep the hour and minute shown in the matching time spinner
 * and are written with updateRange, which leaves the widgets alone. A setRange call from outside
 * also pushes the new range back into all four widgets.
 */
package bme.ui.spinner;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import biz.velrilix.budgetlib.R;

import bme.ui.viewpager.DateViewPager;
import bme.utils.android.BZTheme;

import java.util.Calendar;
import java.util.Date;

public class DatesRangeSpinner extends BaseDatesRangeSpinner {
    private DateViewPager mStartDateSpinner;
    private DateViewPager mEndDateSpinner;
    private TimeSpinner mStartTimeSpinner;
    private TimeSpinner mEndTimeSpinner;

    /**
     * Range sources for the preset, year, half-year, quarter and month tables; each is created
     * once per spinner and reused each time the content is inflated.
     */
    private PresetRange mPresetRange = new PresetRange();
    private YearRange mYearRange = new YearRange();
    private HalfYearRange mHalfYearRange = new HalfYearRange();
    private QuarterRange mQuarterRange = new QuarterRange();
    private MonthRange mMonthRange = new MonthRange();

    @SuppressWarnings("UnusedDeclaration")
    public DatesRangeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View instaniateContentView(final Context context, final View rootParent, View convertView) {
        // Inflates a new layout when no view is cached or when the root context differs from the
        // spinner's own context; otherwise the cached view is returned unchanged.
        if (convertView == null || getRootContext() != getContext()) {
                LayoutInflater uiInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = uiInflater.inflate(R.layout.spinner_date_range, null);

                // The history table is built only when a history range exists and its duration is
                // positive, so an empty history adds no table.
                if(getHistoryRange() != null && getHistoryRange().getDuration() > 0)
                    createRangeTable(uiInflater,convertView,R.id.table_history,R.layout.spinner_date_range_small_bounds, R.id.list_history,getHistoryRange(),false);

                createRangeTable(uiInflater,convertView,R.id.table_presets,R.layout.spinner_date_range_small_bounds,R.id.list_presets,mPresetRange);

                createRangeTable(uiInflater,convertView,R.id.table_years,R.layout.spinner_date_range_large_bounds,R.id.list_years,mYearRange);

                // The half-year, quarter and month tables use the equal-sizes layout and pass -1
                // where the others pass a list view id.
                createRangeTable(uiInflater,convertView,R.id.table_halfyears,R.layout.spinner_date_range_large_bounds_equal_sizes, -1, mHalfYearRange);

                createRangeTable(uiInflater,convertView,R.id.table_quarters,R.layout.spinner_date_range_large_bounds_equal_sizes, -1 ,mQuarterRange);

                createRangeTable(uiInflater,convertView,R.id.table_months,R.layout.spinner_date_range_large_bounds_equal_sizes, -1,mMonthRange);

                // The pager needs the root parent and a listener; onReady replaces the range start
                // with the chosen spinner's start.
                mStartDateSpinner = (DateViewPager) convertView.findViewById(R.id.start_date);
                mStartDateSpinner.setRootParent(rootParent);
                mStartDateSpinner.setDatesRangeSpinnerListener(new DatesRangeSpinnerListener() {
                    @Override
                    public void onReady(BaseDatesRangeSpinner spinner) {
                            final Calendar newStart = spinner.getRangeStart();
                            // The pager supplies the date and the time spinner supplies the clock,
                            // so if the start time spinner shows 14:30, the new start gets hour 14
                            // and minute 30.
                            copyTime(newStart, mStartTimeSpinner.getDate());
                            updateRange(newStart,getRangeEnd());
                    }
                });

                mStartDateSpinner.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // A page selection is acted on only while the pager reports
                        // getNotifyDataSetChanged as true; otherwise the selected page changes
                        // nothing.
                        if (mStartDateSpinner.getNotifyDataSetChanged()) {
                            BaseDatesRangeSpinner newSpinner = mStartDateSpinner.getSpinner(position);

                            // getSpinner can return null for a position, and then the range stays
                            // as it was.
                            if (newSpinner != null) {
                                final Calendar newStart = newSpinner.getRangeStart();
                                copyTime(newStart, mStartTimeSpinner.getDate());
                                updateRange(newStart,getRangeEnd());
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                mEndDateSpinner = (DateViewPager) convertView.findViewById(R.id.end_date);
                mEndDateSpinner.setRootParent(rootParent);
                mEndDateSpinner.setDatesRangeSpinnerListener(new DatesRangeSpinnerListener() {
                    @Override
                    public void onReady(BaseDatesRangeSpinner spinner) {
                        // The end bound is taken from the chosen spinner's range start, not its
                        // range end, and then gets the end time spinner's hour and minute.
                        final Calendar newEnd = spinner.getRangeStart();
                        copyTime(newEnd,mEndTimeSpinner.getDate());
                        updateRange(getRangeStart(),newEnd);
                    }
                });

                mEndDateSpinner.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (mEndDateSpinner.getNotifyDataSetChanged()) {
                            BaseDatesRangeSpinner newSpinner = mEndDateSpinner.getSpinner(position);
                            if (newSpinner != null) {
                                final Calendar newEnd = newSpinner.getRangeStart();
                                copyTime(newEnd, mEndTimeSpinner.getDate());
                                updateRange(getRangeStart(),newEnd);
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                mStartTimeSpinner = (TimeSpinner) convertView.findViewById(R.id.start_time);
                mStartTimeSpinner.setRootParent(rootParent);
                mStartTimeSpinner.setOnItemsSelectedListener(new TimeSpinner.TimeSpinnerOnItemSelectedListener() {
                    @Override
                    public void onItemSelected(View view,Calendar newDate,int hour,int minute) {
                        // A new start time is pushed into the start date pager as well as into the
                        // range start, so later page changes keep it.
                        mStartDateSpinner.setTime(newDate);
                        setRangeStartTime(newDate);
                    }
                });

                mEndTimeSpinner = (TimeSpinner) convertView.findViewById(R.id.end_time);
                mEndTimeSpinner.setRootParent(rootParent);
                mEndTimeSpinner.setOnItemsSelectedListener(new TimeSpinner.TimeSpinnerOnItemSelectedListener() {
                            @Override
                            public void onItemSelected(View view, Calendar newDate, int hour, int minute) {
                                // The end date is updated with the new value before its time is
                                // set on the range end.
                                updateRange(getRangeStart(), newDate);
                                setRangeEndTime(newDate);
                            }
                        }
                );

                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.start_range_check);
                // The checked state is set before the listener is attached, so the initial value
                // does not trigger setRangeStartActive or refreshText.
                checkBox.setChecked(getRangeStartActive());
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setRangeStartActive(isChecked);
                        refreshText();
                    }
                });

                checkBox = (CheckBox) convertView.findViewById(R.id.end_range_check);
                checkBox.setChecked(getRangeEndActive());
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setRangeEndActive(isChecked);
                        refreshText();
                    }
                });

                // Runs after all four widgets have been found, so each one shows the current
                // range.
                setDateTimeRange();

                ImageButton bn = (ImageButton) convertView.findViewById(R.id.bn_done);
                // The done button is optional in the layout; without it, nothing is wired up to
                // dismiss the popup.
                if(bn != null) {
                    BZTheme.setImage(bn, getRootContext(), R.attr.ic_action_action_done_all, R.drawable.ic_action_action_done_all);
                    bn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getPopupWindow().dismiss();
                        }
                    });
                }
        }
        return convertView;
    }

    /**
     * Each widget is checked for null because setRange can run before the content view has been
     * inflated.
     */
    private void setDateTimeRange() {
            if(mStartDateSpinner != null) mStartDateSpinner.setDate(getRangeStart());
            if(mEndDateSpinner != null) mEndDateSpinner.setDate(getRangeEnd());
            if(mStartTimeSpinner != null) mStartTimeSpinner.setDate(getRangeStart());
            if(mEndTimeSpinner != null) mEndTimeSpinner.setDate(getRangeEnd());
    }

    /**
     * Changes start in place, copying only the hour of day and minute from date, read in the
     * default time zone; seconds and milliseconds stay as they were in start.
     */
    private void copyTime(final Calendar start,final Date date) {
        Calendar timeCal = Calendar.getInstance();
        timeCal.setTime(date);
        start.set(Calendar.HOUR_OF_DAY,timeCal.get(Calendar.HOUR_OF_DAY));
        start.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
    }

    /**
     * Calls the base setRange directly so the widget callbacks do not push the range back into the
     * widgets that reported it.
     */
    private void updateRange(final Calendar start,final Calendar end) {
        super.setRange(start,end);
    }

    /**
     * The range set from outside is also shown in the date pagers and time spinners.
     */
    @Override
    public void setRange(Calendar mRangeStart, Calendar mRangeEnd) {
        super.setRange(mRangeStart, mRangeEnd);
        setDateTimeRange();
    }
}
