/*
 * A date spinner whose popup is a month calendar, with rows of years and months, a weekday caption
 * row, a grid of days and buttons for the previous and next month. mYear and mMonth hold the month
 * on show and are shared by the buttons and the inner range classes. Every change goes through
 * setMonth, which updates the caption and rebuilds the day grid. Tapping a day of the shown month
 * sets the range to that whole day and closes the popup. The content view must be built first,
 * because that creates the range objects that setMonth uses.
 */
package bme.ui.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import biz.velrilix.budgetlib.R;

import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.datetime.BZCalendar;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarSpinner extends BaseDatesRangeSpinner {

	private CalendarMonthRange mMonthRange;
	private CalendarYearRange mYearRange;
	private CalendarDaysRange mDaysRange;
	private WeekCaptionsRange mWeekCaptionsRange;
	private SimpleDateFormat mMonthFormat;

	/**
	 * The month on show, 0-based as in Calendar, running from 0 to 11.
	 */
	private int mMonth;
	private int mYear;

	public CalendarSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	/**
	 * Selects one whole day, with the range running from the start to the end of the day that
	 * contains date.
	 */
	public void setDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		BZCalendar.setStartOfDay(c);
		Calendar e = (Calendar) c.clone();
		BZCalendar.setEndOfDay(e);
		setRange(c, e);
	}

	/**
	 * Unlike setDate(Date), the start is not moved to the start of the day. The end is a clone, so
	 * setEndOfDay does not change the caller's calendar, but date itself is passed on as the
	 * start.
	 */
	public void setDate(Calendar date) {
		Calendar c = (Calendar) date.clone();
		BZCalendar.setEndOfDay(c);
		setRange(date, c);
	}

	public void setMonth(int year, int month) {
		setMonth(null, getContentView(), year, month);
	}

	/**
	 * Records the month on show and points the days range at it. It then writes the caption as the
	 * stand-alone month name with the year and rebuilds the day table inside contentView.
	 */
	public void setMonth(LayoutInflater inflater, View contentView, int year, int month) {
		mYear = year;
		mMonth = month;
		mDaysRange.setMonth(year, month);
		initializeMonthFormat();
		TextView monthName = (TextView) contentView.findViewById(R.id.month_name);
		monthName.setText(mMonthFormat.format(mDaysRange.getMonthAsCalendar().getTime()));
		// Unlike the year and month tables, no list id is given for the days, so -1 is passed.
		createRangeTable(inflater, contentView, R.id.table_days, R.layout.spinner_date_range_medium_no_bounds, -1,  mDaysRange);
	}

	private void initializeMonthFormat() {
		// Created lazily on first use, then reused on every month change.
		if (mMonthFormat == null) {
			mMonthFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
		}
	}

	private void initialize() {
		// Each range is created only once and reused whenever the layout is inflated again. The
		// week captions share the days range's month helper, so both follow the same week start
		// day.
		if (mYearRange == null) { mYearRange = new CalendarYearRange(); }
		if (mMonthRange == null) { mMonthRange = new CalendarMonthRange(); }
		if (mDaysRange == null) { mDaysRange = new CalendarDaysRange(); }
		if (mWeekCaptionsRange == null) { mWeekCaptionsRange = new WeekCaptionsRange(mDaysRange.getMonthDisplayHelper()); }
	}

	@Override
	protected View instaniateContentView(Context context, View anchor, View view) {
		// A new layout is inflated when there is no view or when the root context differs from the
		// spinner's own context; otherwise the given view is returned unchanged.
		if ((view == null) || (getRootContext() != getContext())) {
			LayoutInflater layoutInflater
					= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.spinner_calendar, null);
			initialize();
			createRangeTable(layoutInflater, view, R.id.table_years, R.layout.spinner_date_range_medium_no_bounds, R.id.list_years, mYearRange);
			createRangeTable(layoutInflater, view, R.id.table_months, R.layout.spinner_date_range_small_no_bounds, R.id.list_months, mMonthRange);
			createRangeTable(layoutInflater, view, R.id.table_weeks, R.layout.spinner_date_range_small_no_selector, -1, mWeekCaptionsRange);
			//Month text
			TextView monthText = (TextView) view.findViewById(R.id.month_name);
			monthText.setTextColor(BZAppColors.SECTION_CAPTION_COLOR);
			// The month shown first comes from the spinner's current range.
			setMonth(layoutInflater, view, getRangeYear(), getRangeMonth());
			//next button
			IconTextView bnNext = (IconTextView) view.findViewById(R.id.bn_next_month);
			bnNext.setIcon("\uf105", BZAppColors.SECTION_CAPTION_COLOR, 0);
			bnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps forward and wraps past December; for example, month 11 of year Y
                    // becomes month 0 of Y+1.
                    mMonth = mMonth + 1;
                    if (mMonth > 11) {
                        mYear = mYear + 1;
                        mMonth = 0;
                    }
                    setMonth(mYear, mMonth);
                }
            });
			//prev button
			IconTextView bnPrev = (IconTextView) view.findViewById(R.id.bn_prev_month);
			bnPrev.setIcon("\uf104", BZAppColors.SECTION_CAPTION_COLOR, 0);
			bnPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps back and wraps before January, so month 0 of year Y becomes month 11
                    // of Y-1.
                    mMonth = mMonth - 1;
                    if (mMonth < 0) {
                        mYear = mYear - 1;
                        mMonth = 11;
                    }
                    setMonth(mYear, mMonth);
                }
            });
		}

		return view;
	}

	@Override
	protected boolean isRangaSupported() {
		return false;
	}

	protected class CalendarYearRange extends YearRange {

		protected CalendarYearRange() {
			super();
		}

		@Override
		public void doOnClick(View view, int position) {
			// The clicked position is passed directly as the year, and the month on show is kept.
			setMonth(position, mMonth);
		}

		@Override
		public boolean supportLongClick() {
			return false;
		}

	}

	protected class CalendarMonthRange extends MonthRange {

		protected CalendarMonthRange() {
			super();
		}

		@Override
		public void doOnClick(View view, int position) {
			// The position is the 0-based month, which matches a single row of 12 cells starting
			// at 0.
			setMonth(mYear, position);
		}

		@Override
		public int getDuration() {
			return 12;
		}

		@Override
		public int getStart() {
			return 0;
		}

		@Override
		public int getRows() {
			return 1;
		}

		@Override
		public boolean supportLongClick() {
			return false;
		}
	}

	protected class CalendarDaysRange extends DaysRange {

		protected CalendarDaysRange() {
			super();
		}

		@Override
		public void doOnClick(View view, int id) {
			// id is a cell index in a 7-column grid, e.g. 17 gives row 2, column 3.
			int row = id / 7;
			int col = id - row * 7;
			// Cells that show days of the neighbouring months are ignored, so tapping them neither
			// selects a day nor closes the popup.
			if (mMonthHelper.isWithinCurrentMonth(row, col)) {
				int n = mMonthHelper.getDayAt(row, col);
				Calendar c = Calendar.getInstance();
				// The date is built from the month on show rather than from the current range, so
				// it follows any navigation done in the popup.
				c.set(Calendar.YEAR, mYear);
				c.set(Calendar.MONTH, mMonth);
				c.set(Calendar.DAY_OF_MONTH, n);
				BZCalendar.setStartOfDay(c);
				Calendar e = (Calendar) c.clone();
				BZCalendar.setEndOfDay(e);
				setRange(c, e);
				setSelected(view);
				dismissPopupWindow();
			}
		}

		public MonthDisplayHelper getMonthDisplayHelper() {
			return mMonthHelper;
		}

		public int getWeekStartDay() {
			return mMonthHelper.getWeekStartDay();
		}

	}

	protected class WeekCaptionsRange extends Range {

		MonthDisplayHelper mMonthHelper;
		String[] mDayNames;
		AlphaAnimation mAnimationHalf;

		WeekCaptionsRange (MonthDisplayHelper monthHelper) {
			super();
			mMonthHelper = monthHelper;
			DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
			mDayNames = dateFormatSymbols.getShortWeekdays();
			// Fades each caption from invisible to 75% opacity over 50 ms and keeps the end state,
			// so the captions stay dimmed.
			mAnimationHalf = new AlphaAnimation(0.0f, 0.75f);
			mAnimationHalf.setDuration(50);
			mAnimationHalf.setFillAfter(true);
		}

		@Override
		public int getDuration() {
			return 7;
		}

		@Override
		public void doOnClick(View view, int id) {
		}

		@Override
		public CharSequence getName(int index, int row, int col) {
			// getShortWeekdays is indexed by Calendar day constants 1 to 7, so the column is
			// shifted by the week start day and wrapped. With start day 2 and column 6, n is 8,
			// which wraps to 1.
			int n = col + mMonthHelper.getWeekStartDay();
			if (n > 7) { n = n - 7; }
			return mDayNames[n];
		}

		@Override
		public int getStart() {
			return 1;
		}

		@Override
		public void applyStyle(TextView text, int index, int row, int col) {
			if (mMonthHelper.isWeekendDay(col)) {
				text.setTextColor(BZAppColors.WEEKEND_CALENDAR_COLOR); //weekends week days
			} else {
				text.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR); //other week days
			}
			text.startAnimation(mAnimationHalf); //start half-transparency animation
			//to avoid a some arrows select effect
			text.setClickable(false);
			text.setSelected(false);
		}
	}


}
