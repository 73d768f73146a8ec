/*
 * Shows a date range as text in a clickable view, and on tap opens a popup of cell grids for
 * picking a day, week, month, quarter, half-year, year, preset period or stored history range.
 * Each grid is an inner Range class that gives the cell count, rows, first index, labels, styling
 * and click handling. createRangeTable lays the cells out from a Range and stores each cell's
 * index as its view id. The Range's click handler turns that id into start and end calendars and
 * passes them to setRange, which stores them and redraws the text. The range and its two active
 * flags can also be read from and written back to a filter set, and the registered listener's
 * onReady runs when the popup closes with both ends set.
 */
package bme.ui.spinner;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.virtualobjects.Period;
import bme.database.virtualobjects.Periods;
import bme.ui.ranges.CustomRange;
import bme.ui.ranges.CustomRanges;
import bme.ui.view.BZAppColors;
import bme.ui.viewpager.OnDrawListenner;
import bme.utils.datetime.BZCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Subclasses build the popup layout by overriding instaniateContentView; this base class holds the
 * range state that all inner Range grids read and write.
 */
public class BaseDatesRangeSpinner extends TextViewSpinner {

	// variables

	private static final int DATE_TIME_SHORT = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY;
	/**
	 * Adds abbreviated month names to the single-date flags; used only when both ends are present
	 * and formatted together by formatDateRange.
	 */
	private static final int DATE_TIME_RANGE_SHORT = DATE_TIME_SHORT | DateUtils.FORMAT_ABBREV_MONTH;

	/**
	 * Built by instaniateContentView and handed back to it on each showing, so a subclass can
	 * reuse the previous view.
	 */
	private View mContentView;
	private PopupWindow mPopupWindow;

	/**
	 * Scratch calendar used only by MonthRange.getName to format month labels.
	 */
	private Calendar mMonth = Calendar.getInstance();
	{
		// Day pinned to 1 so that setting MONTH later never rolls over: with day 31, setting
		// February would resolve into March and give the wrong label.
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
	}

	/**
	 * Never null; its list of stored ranges arrives later through setHistoryRanges.
	 */
	private HistoryRange mHistoryRange;
	/**
	 * Either end may be null, meaning that side is open.
	 */
	private Calendar mRangeStart;
	private Calendar mRangeEnd;
	/**
	 * The active flags are kept apart from the calendars: a non-null end whose flag is false is
	 * still formatted as ∞.
	 */
	private boolean mRangeStartActive;
	private boolean mRangeEndActive;

	/**
	 * Notified from the popup's dismiss listener.
	 */
	private DatesRangeSpinnerListener mDatesRangeSpinnerListener;

	private OnDrawListenner mOnDrawListenner;

	/**
	 * Created on the first month label with the default locale at that moment; pattern LLL gives
	 * the standalone abbreviated month name.
	 */
	private SimpleDateFormat mMonthFormat;

	// setup
	public BaseDatesRangeSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_HORIZONTAL);
		mHistoryRange = new HistoryRange();

		// Skipped in the layout editor preview, where no popup is opened.
		if (!isInEditMode()) {
			initializeListeners();
		}
	}

	private void initializeMonthFormat() {
		if (mMonthFormat == null) {
			mMonthFormat = new SimpleDateFormat("LLL", Locale.getDefault());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dismissing here keeps a showing popup from staying open after this view leaves its
		// window.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	private void initialize() {
		// The popup is recreated when the root context differs from the view's own context;
		// otherwise the first instance is reused on every showing.
		if (mPopupWindow == null || getRootContext() != getContext()) {
			mPopupWindow = PopupWindowHelper.instaniatePopupWindow(getRootContext());
		}
	}

	public void setHistoryRanges(CustomRanges ranges) {
		mHistoryRange.setRanges(ranges);
	}

	public HistoryRange getHistoryRange() {
		return mHistoryRange;
	}

	protected void dismissPopupWindow() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mOnDrawListenner != null) {
			mOnDrawListenner.draw(canvas, this);
		}
	}

	private Calendar getFilterCalendarValue(BZFilter filter) {
		// Assumes the filter's value is a Calendar; any other type throws ClassCastException.
		return filter != null ? (Calendar) filter.getValue() : null;
	}

	private boolean getFilterActive(BZFilter filter) {
		return filter != null ? filter.getActive() : false;
	}

	/**
	 * A null filter set or a missing named filter is skipped without error.
	 */
	private void setFilterCalendarValue(BZFilters filters, String name, Calendar calendar, boolean active) {
		if (filters != null) {
			BZFilter filter = filters.getFilter(name);
			if (filter != null) {
				filter.setValue(calendar);
				filter.setActive(active);
			}
		}
	}

	/**
	 * Returns one of four shapes. Two dates give a formatted span, and a missing end becomes ∞ on
	 * that side. When both are missing the text is "∞ - ∞" if isStartCalendar is set, else a
	 * single "∞".
	 */
	public static String getFornattedRange(Context context, Date start, Date end, boolean isStartCalendar) {
		if (start != null && end != null) {
			return DateUtils.formatDateRange(context, start.getTime(), end.getTime(), DATE_TIME_RANGE_SHORT);
		} else if (start == null && end != null) {
			return "∞" + " - " + DateUtils.formatDateTime(context, end.getTime(), DATE_TIME_SHORT);
		} else if (start != null && end == null) {
			return DateUtils.formatDateTime(context, start.getTime(), DATE_TIME_SHORT) + " - " + "∞";
		} else if (isStartCalendar) {
			return "∞" + " - " + "∞";
		}
		return "∞";
	}

	/**
	 * Same four shapes as the Date overload, except that an end also counts as missing when its
	 * active flag is false; e.g. a non-null start with activeStart false and an active end gives
	 * "∞ - <end>".
	 */
	public static String getFornattedRange(Context context, Calendar start, Calendar end, boolean activeStart, boolean activeEnd, boolean isStartCalendar) {
		if (start != null && end != null && activeStart && activeEnd) {
			return DateUtils.formatDateRange(context, start.getTimeInMillis(), end.getTimeInMillis(), DATE_TIME_RANGE_SHORT);
		} else if ((start == null || !activeStart) && end != null && activeEnd) {
			return "∞" + " - " + DateUtils.formatDateTime(context, end.getTimeInMillis(), DATE_TIME_SHORT);
		} else if ((start != null && activeStart) && (end == null || !activeEnd)) {
			return DateUtils.formatDateTime(context, start.getTimeInMillis(), DATE_TIME_SHORT) + " - " + "∞";
		} else if (isStartCalendar) {
			return "∞" + " - " + "∞";
		}
		return "∞";
	}

	protected void refreshText() {
		// isRangaSupported is passed as isStartCalendar, so a subclass returning false shows a
		// single ∞ when neither end applies.
		setText(getFornattedRange(getRootContext(), mRangeStart, mRangeEnd, mRangeStartActive, mRangeEndActive, isRangaSupported()));
		setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
	}

	/**
	 * Only hour and minute are copied; the date, seconds and milliseconds of the stored start stay
	 * as they were. A missing start is first created from the current moment, and the text is not
	 * refreshed here.
	 */
	public void setRangeStartTime(Calendar time) {
		if (mRangeStart == null) {
			mRangeStart = Calendar.getInstance();
		}
		mRangeStart.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		mRangeStart.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
	}

	/**
	 * Same as setRangeStartTime, applied to the end calendar.
	 */
	public void setRangeEndTime(Calendar time) {
		if (mRangeEnd == null) {
			mRangeEnd = Calendar.getInstance();
		}
		mRangeEnd.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		mRangeEnd.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
	}

	/**
	 * Stores the given instances themselves and leaves the active flags untouched before redrawing
	 * the text; every Range click handler ends here.
	 */
	public void setRange(Calendar start, Calendar end) {
		mRangeStart = start;
		mRangeEnd = end;
		refreshText();
	}

	public void setDatesRangeSpinnerListener(DatesRangeSpinnerListener datesRangeSpinnerListener) {
		mDatesRangeSpinnerListener = datesRangeSpinnerListener;
	}

	public DatesRangeSpinnerListener getDatesRangeSpinnerListener() {
		return mDatesRangeSpinnerListener;
	}

	/**
	 * Start comes from filter mDateTime and end from mDateTime_01; filters itself must be
	 * non-null, while a missing filter gives a null, inactive end. The flags are set before
	 * setRange so that refreshText already sees them.
	 */
	public void setRange(BZFilters filters) {
		BZFilter rangaStartFilter = filters.getFilter("mDateTime");
		BZFilter rangaEndFilter = filters.getFilter("mDateTime_01");

		Calendar rangaStart = getFilterCalendarValue(rangaStartFilter);
		mRangeStartActive = getFilterActive(rangaStartFilter);
		Calendar rangaEnd = getFilterCalendarValue(rangaEndFilter);
		mRangeEndActive = getFilterActive(rangaEndFilter);
		setRange(rangaStart, rangaEnd);
	}

	/**
	 * Mirror of setRange(BZFilters), using the same two filter names.
	 */
	public void applyToFilters(BZFilters filters) {
		setFilterCalendarValue(filters, "mDateTime", mRangeStart, mRangeStartActive);
		setFilterCalendarValue(filters, "mDateTime_01", mRangeEnd, mRangeEndActive);
	}

	/**
	 * Scrolls the table to its middle by default.
	 */
	protected void createRangeTable(LayoutInflater inflater, View popupContentView, int tableLayoutId, int viewId, int scrollViewId, Range range) {
		createRangeTable(inflater, popupContentView, tableLayoutId, viewId, scrollViewId, range, true);
	}

	protected void createRangeTable(LayoutInflater inflater, View popupContentView, int tableLayoutId, int viewId, int scrollViewId, final Range range, boolean scrollToMiddle) {
		HorizontalScrollView hsv = (HorizontalScrollView) popupContentView.findViewById(scrollViewId);
		TableLayout tableLayout = (TableLayout) popupContentView.findViewById(tableLayoutId);
		int duration = range.getDuration();
		int offset = range.getStart();
		int rows = range.getRows();
		// Cells per row by integer division, so a duration not divisible by rows drops the
		// remainder; 12 months in 3 rows give 4 columns.
		int cols = duration / rows;
		boolean isRotated = range.getIsRotated();
		for (int rowI = 0; rowI < rows; rowI++) {
			// Rows and cells already in the table are reused across calls and only missing ones
			// are created, so refilling a grid adds no duplicates.
			TableRow tableRow = (TableRow) tableLayout.getChildAt(rowI);
			if (tableRow == null) {
				tableRow = new TableRow(getRootContext());
				tableLayout.addView(tableRow);
			}
			for (int colI = 0; colI < cols; colI++) {
				TextView currencyView;
				int index;
				// Rotated grids number cells down the columns: for 3 rows and offset 0, row 0
				// holds 0,3,6,9 and row 1 holds 1,4,7,10. Otherwise numbering runs along rows, so
				// the day grid's row 2, column 3 is 2*7+3 = 17.
				if (isRotated) {
					index = colI * rows + offset + rowI;
				} else {
					index = rowI * cols + offset + colI;
				}
				currencyView = (TextView) tableRow.getChildAt(colI);
				if (currencyView == null) {
					currencyView = (TextView) inflater.inflate(viewId, tableRow, false);
					// Listeners are attached only when a cell is first inflated, so they keep
					// calling the Range passed at that time even if a later call passes another
					// one.
					currencyView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							range.doOnClick(v, v.getId());
						}
					});
					if (range.supportLongClick()) {
						currencyView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								return range.doLongOnClick(v, v.getId());
							}
						});
					}
					tableRow.addView(currencyView);
				}
				CharSequence name = range.getName(index, rowI, colI);
				currencyView.setText(name);
				// The id carries the index into the click handlers, which read it back with
				// v.getId(); for weeks it is the week number and for years the year itself.
				currencyView.setId(index);
				range.applyStyle(currencyView, index, rowI, colI);
			}
		}
		if (hsv != null && scrollToMiddle) {
			setScrollViewMiddlePosition(hsv, tableLayout);
		}
	}

	// retries until both views have been laid out
	private void setScrollViewMiddlePosition(final HorizontalScrollView scrollView, final TableLayout tableLayout) {
		// Polls every 100 ms on the current thread's Looper until both widths are known, then
		// centres the table: a 1000 px table in a 400 px viewport scrolls to 500 - 200 = 300.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int mWidth = tableLayout.getWidth();
				int scrollViewWidth = scrollView.getWidth();

				if (mWidth > 0 && scrollViewWidth > 0) {
					scrollView.scrollTo(mWidth / 2 - scrollViewWidth / 2, 0);
				} else {
					setScrollViewMiddlePosition(scrollView, tableLayout);
				}
			}
		}, 100);
	}

	protected View getContentView() {
		return mContentView;
	}

	private void initializeListeners() {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopup(v, 0, 0);
			}
		});
	}

	/**
	 * The popup must exist before its content is set. The content view is rebuilt by the subclass
	 * hook, which receives the previous view for reuse.
	 */
	private void showPopup(View anchor, int offsetX, int offsetY) {
		hideKeyboard(getRootContext(), anchor);
		initialize();
		mContentView = instaniateContentView(getRootContext(), anchor, mContentView);

		mPopupWindow.setContentView(mContentView);
		mPopupWindow.setFocusable(true);

		// With no root parent the popup drops down from the anchor; otherwise it sits at the
		// bottom centre of the root parent.
		if (getRootParent() == null) {
			PopupWindowHelper.preparePopupLayout(mPopupWindow);
			PopupWindowHelper.showAsDropDown(mPopupWindow, anchor, offsetX, offsetY);
		} else {
			PopupWindowHelper.preparePopupLayout(mPopupWindow);
			PopupWindowHelper.showAtLocation(mPopupWindow, getRootParent(), 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		}
		final BaseDatesRangeSpinner curSpinner = this;
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// onReady is skipped whenever either end is null, so an open-ended range never
				// notifies the listener.
				if (mDatesRangeSpinnerListener != null && mRangeStart != null && mRangeEnd != null) {
					mDatesRangeSpinnerListener.onReady(curSpinner);
				}
			}
		});
	}

	/**
	 * Falls back from start to end to the current month; months are zero-based as in Calendar.
	 */
	public int getRangeMonth() {
		return mRangeStart != null ? mRangeStart.get(Calendar.MONTH) : (mRangeEnd != null ? mRangeEnd.get(Calendar.MONTH) : Calendar.getInstance().get(Calendar.MONTH));
	}

	/**
	 * Same fallback order as getRangeMonth; the grids use it to place a clicked cell in the shown
	 * year.
	 */
	public int getRangeYear() {
		return mRangeStart != null ? mRangeStart.get(Calendar.YEAR) : (mRangeEnd != null ? mRangeEnd.get(Calendar.YEAR) : Calendar.getInstance().get(Calendar.YEAR));
	}

	/**
	 * Copies only the instant into a Calendar with the default zone and locale; null stays null.
	 */
	private Calendar cloneCalendar(Calendar calendar) {
		Calendar newCalendar = null;
		if (calendar != null) {
			newCalendar = Calendar.getInstance();
			newCalendar.setTimeInMillis(calendar.getTimeInMillis());
		}
		return newCalendar;
	}

	public Calendar cloneRangeStart() {
		return cloneCalendar(mRangeStart);
	}

	/**
	 * Returns the live instance, so changes made through it alter the range without refreshing the
	 * text.
	 */
	public Calendar getRangeStart() {
		return mRangeStart;
	}

	public Calendar cloneRangeEnd() {
		return cloneCalendar(mRangeEnd);
	}

	public Calendar getRangeEnd() {
		return mRangeEnd;
	}

	public void setOnDrawListenner(OnDrawListenner mOnDrawListenner) {
		this.mOnDrawListenner = mOnDrawListenner;
	}

	protected PopupWindow getPopupWindow() {
		return mPopupWindow;
	}

	public void setRangeStartActive(boolean rangeStartActive) {
		mRangeStartActive = rangeStartActive;
	}

	public boolean getRangeStartActive() {
		return mRangeStartActive;
	}

	public void setRangeEndActive(boolean rangeEndActive) {
		mRangeEndActive = rangeEndActive;
	}

	public boolean getRangeEndActive() {
		return mRangeEndActive;
	}

	/**
	 * Subclasses return false to show a single ∞ instead of "∞ - ∞" when neither end applies.
	 */
	protected boolean isRangaSupported() {
		return true;
	}

	// override
	protected View instaniateContentView(Context context, View anchor, View view) {
		// The base returns the given view unchanged, which is null on the first showing;
		// subclasses override this to build or reuse the popup content.
		return view;
	}

	// helpers
	public static interface DatesRangeSpinnerListener {
		/**
		 * Called with this spinner once the popup closes with both ends set.
		 */
		abstract void onReady(BaseDatesRangeSpinner thisPointer);
	}

	/**
	 * Describes one grid: getDuration cells numbered from getStart and split into getRows rows,
	 * with per-cell label, style and click handling. The ids passed to the click methods are those
	 * cell numbers.
	 */
	public abstract class Range {

		private View mSelectedView;

		public CharSequence getName(int index, int row, int ol) {
			return String.valueOf(index);
		}

		/**
		 * Keeps one selected cell per Range: the previous one is cleared before the new one is
		 * marked.
		 */
		public void setSelected(View view) {
			if (mSelectedView != null) {
				mSelectedView.setSelected(false);
			}
			view.setSelected(true);
			mSelectedView = view;
		}

		public boolean getIsRotated() {
			return false;
		}

		public int getRows() {
			return 1;
		}

		public abstract void applyStyle(TextView textView, int index, int row, int col);

		public abstract void doOnClick(View view, int id);

		public boolean doLongOnClick(View view, int id) {
			return false;
		}

		public abstract int getDuration();

		public abstract int getStart();

		public boolean supportLongClick() {
			return false;
		}
	}

	/**
	 * A 6-by-7 grid of 42 day cells whose day numbers, weekend columns and month membership come
	 * from mMonthHelper; setMonth changes the shown month.
	 */
	protected class DaysRange extends Range {
		MonthDisplayHelper mMonthHelper;
		AlphaAnimation mAnimationFull;
		AlphaAnimation mAnimationHalf;

		/**
		 * Both fades keep their end alpha through setFillAfter, so after 250 ms in-month cells
		 * stay fully opaque and the other cells stay at half opacity.
		 */
		DaysRange() {
			mAnimationFull = new AlphaAnimation(0.0f, 1.0f);
			mAnimationFull.setDuration(250);
			mAnimationFull.setFillAfter(true);

			mAnimationHalf = new AlphaAnimation(0.0f, 0.5f);
			mAnimationHalf.setDuration(250);
			mAnimationHalf.setFillAfter(true);
			mMonthHelper = new MonthDisplayHelper(2016, Calendar.OCTOBER, -1);
		}

		@Override
		public void doOnClick(View nameView, int id) {
			// Year and month come from the current range, not from the helper, so the chosen day
			// is placed in the month of the range start, else the end, else now.
			int year = getRangeYear();
			int month = getRangeMonth();
			// Turns the index back into a grid position: id 17 gives week 17/7 = 2 and column 17 -
			// 14 = 3, whose day number the helper supplies.
			int week = id / 7;
			int day = mMonthHelper.getDayAt(week, id - week * 7);

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.MONTH, month);
			start.set(Calendar.DAY_OF_MONTH, day);
			BZCalendar.setStartOfDay(start);
			Calendar end = (Calendar) start.clone();
			BZCalendar.setEndOfDay(end);
			// The result is the single chosen day, from BZCalendar.setStartOfDay to setEndOfDay on
			// the same date.
			setRange(start, end);
		}

		@Override
		public CharSequence getName(int index, int row, int ol) {
			int day = mMonthHelper.getDayAt(row, ol);
			return String.valueOf(day);
		}

		public void setMonth(Calendar date) {
			mMonthHelper.setDaysRange(date);
		}

		public void setMonth(int days, int monthDay) {
			mMonthHelper.setDaysRange(days, monthDay);
		}

		public Calendar getMonthAsCalendar() {
			return mMonthHelper.getDaysRangeAsCalendar();
		}

		@Override
		public void applyStyle(TextView currencyView, int index, int row, int col) {

			// The base colour depends on the column alone; in-month cells may then be recoloured
			// as the current day.
			if (mMonthHelper.isWeekendDay(col)) {
				currencyView.setTextColor(BZAppColors.WEEKEND_CALENDAR_COLOR);
			} else {
				currencyView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
			}

			// Only cells of the current month are clickable, and the selection mark follows the
			// stored range start.
			if (mMonthHelper.isWithinCurrentMonth(row, col)) {
				currencyView.startAnimation(mAnimationFull);
				currencyView.setClickable(true);
				if (mMonthHelper.isCurrentDay(row, col)) {
					currencyView.setTextColor(BZAppColors.ITEM_MODIFIED_COLOR);
				}
				if (mMonthHelper.isSelectedDay(mRangeStart, row, col)) {
					setSelected(currencyView);
				} else {
					currencyView.setSelected(false);
				}
			} else {
				currencyView.startAnimation(mAnimationHalf);
				currencyView.setClickable(false);
				currencyView.setSelected(false);
			}
		}

		@Override
		public int getDuration() {
			return 42;
		}

		@Override
		public int getRows() {
			return 6;
		}

		@Override
		public int getStart() {
			return 0;
		}
	}

	/**
	 * One row of 10 week cells starting at the week of the range start, each labelled with its
	 * seven-day span.
	 */
	protected class WeekRange extends Range {

		protected WeekRange() {
		}

		@Override
		public void doOnClick(View nameView, int id) {
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			// The week number comes from the cell id, and the week starts on the locale's first day.
			start.set(Calendar.WEEK_OF_YEAR, id);
			start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());

			BZCalendar.setStartOfDay(start);
			Calendar end = (Calendar) start.clone();
			// Adds 6 days, so the range covers seven days ending on the last day of the same week.
			end.add(Calendar.DAY_OF_YEAR, 6);
			BZCalendar.setEndOfDay(end);

			setRange(start, end);
		}

		@Override
		public int getDuration() {
			return 10;
		}

		@Override
		public int getRows() {
			return 1;
		}

		@Override
		public void applyStyle(TextView textView, int index, int row, int col) {}

		@Override
		public int getStart() {
			// Week numbers start at the start calendar's WEEK_OF_YEAR, or at 0 when there is no
			// start.
			Calendar start = getRangeStart();
			return start != null ? start.get(Calendar.WEEK_OF_YEAR) : 0;
		}

		@Override
		public CharSequence getName(int index, int row, int ol) {
			// Rebuilds the same seven-day span as doOnClick for the given week number, so label
			// and click agree.
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.WEEK_OF_YEAR, index);
			start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());

			BZCalendar.setStartOfDay(start);
			Calendar end = Calendar.getInstance();
			end.setTimeInMillis(start.getTimeInMillis());
			end.add(Calendar.DAY_OF_YEAR, 6);
			BZCalendar.setEndOfDay(end);

			return DateUtils.formatDateRange(getRootContext(), start.getTimeInMillis(), end.getTimeInMillis(),
					DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
		}
	}

	/**
	 * Twelve month cells in 3 rows by 4 columns, numbered down the columns; ids are zero-based
	 * Calendar months.
	 */
	protected class MonthRange extends Range {

		protected MonthRange() {
		}

		@Override
		public void doOnClick(View nameView, int id) {
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.MONTH, id);
			start.set(Calendar.DAY_OF_MONTH, 1);

			BZCalendar.setStartOfDay(start);
			Calendar end = (Calendar) start.clone();
			// Sets the clone's month again before the last day is read from getActualMaximum.
			end.set(Calendar.MONTH, id);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));

			BZCalendar.setEndOfDay(end);
			setRange(start, end);
		}

		@Override
		public boolean doLongOnClick(View nameView, int id) {
			// Long click widens the month to whole weeks. With Monday as first day (2) and the 1st
			// on a Thursday (5), the start moves by 2 - 5 = -3 days to Monday. A last day on
			// Wednesday (4) moves the end by 2 - 4 + 6 = +4 days to Sunday.
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.MONTH, id);
			start.set(Calendar.DAY_OF_MONTH, 1);
			start.add(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek() - start.get(Calendar.DAY_OF_WEEK));

			BZCalendar.setStartOfDay(start);
			Calendar end = Calendar.getInstance();
			// The day is set to 1 before the month, so today's day of month cannot overflow a
			// shorter target month when getActualMaximum resolves the fields.
			end.set(Calendar.DAY_OF_MONTH, 1);
			end.set(Calendar.YEAR, year);
			end.set(Calendar.MONTH, id);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
			end.add(Calendar.DAY_OF_WEEK, end.getFirstDayOfWeek() - end.get(Calendar.DAY_OF_WEEK) + 6);

			BZCalendar.setEndOfDay(end);
			setRange(start, end);
			return true;
		}

		@Override
		public CharSequence getName(int index, int row, int ol) {
			// Label is the month at index, taken from mMonth, whose day stays 1.
			initializeMonthFormat();
			mMonth.set(Calendar.MONTH, index);
			return mMonthFormat.format(mMonth.getTime());
		}

		@Override
		public void applyStyle(TextView currencyView, int index, int row, int col) {
		}

		@Override
		public int getDuration() {
			return 12;
		}

		@Override
		public boolean getIsRotated() {
			return true;
		}

		@Override
		public int getRows() {
			return 3;
		}

		@Override
		public int getStart() {
			return 0;
		}

		@Override
		public boolean supportLongClick() {
			return true;
		}
		
	}


	/**
	 * Four cells with ids 1 to 4 in one row.
	 */
	protected class QuarterRange extends Range {

		protected QuarterRange() {
		}

		@Override
		public void doOnClick(View nameView, int id) {
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			// Quarter id covers months (id-1)*3 to id*3-1; id 2 gives months 3 to 5.
			start.set(Calendar.MONTH, (id - 1) * 3);
			start.set(Calendar.DAY_OF_MONTH, 1);

			BZCalendar.setStartOfDay(start);
			Calendar end = (Calendar) start.clone();
			end.set(Calendar.MONTH, id * 3 - 1);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));

			BZCalendar.setEndOfDay(end);
			setRange(start, end);
		}

		@Override
		public boolean doLongOnClick(View nameView, int id) {
			// Widens the quarter to whole weeks with the same offsets as MonthRange.doLongOnClick.
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.MONTH, (id - 1) * 3);
			start.set(Calendar.DAY_OF_MONTH, 1);
			start.add(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek() - start.get(Calendar.DAY_OF_WEEK));

			BZCalendar.setStartOfDay(start);
			Calendar end = Calendar.getInstance();
			end.set(Calendar.DAY_OF_MONTH, 1);
			end.set(Calendar.YEAR, year);
			end.set(Calendar.MONTH, id * 3 - 1);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
			end.add(Calendar.DAY_OF_WEEK, end.getFirstDayOfWeek() - end.get(Calendar.DAY_OF_WEEK) + 6);

			BZCalendar.setEndOfDay(end);
			setRange(start, end);
			return true;
		}

		@Override
		public CharSequence getName(int index, int row, int ol) {
			// Ids 1 to 4 are shown as Roman numerals; any other index falls back to its number.
			if (index == 1) {
				return "Ⅰ";
			} else if (index == 2) {
				return "Ⅱ";
			} else if (index == 3) {
				return "Ⅲ";
			} else if (index == 4) {
				return "Ⅳ";
			}
			return String.valueOf(index);
		}

		@Override
		public void applyStyle(TextView currencyView, int index, int row, int col) {}

		@Override
		public int getDuration() {
			return 4;
		}

		@Override
		public int getStart() {
			return 1;
		}

		@Override
		public boolean supportLongClick() {
			return true;
		}
		
	}

	/**
	 * Two cells: id 1 spans months 0 to 5 and id 2 spans months 6 to 11.
	 */
	protected class HalfYearRange extends Range {

		protected HalfYearRange() {
		}

		@Override
		public void doOnClick(View nameView, int id) {
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.MONTH, (id - 1) * 6);
			start.set(Calendar.DAY_OF_MONTH, 1);

			BZCalendar.setStartOfDay(start);
			Calendar end = (Calendar) start.clone();
			end.set(Calendar.MONTH, id * 6 - 1);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));

			BZCalendar.setEndOfDay(end);
			setRange(start, end);
		}

		@Override
		public boolean doLongOnClick(View nameView, int id) {
			// Week-widened form of the half year, computed as for months.
			int year = getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, year);
			start.set(Calendar.MONTH, (id - 1) * 6);
			start.set(Calendar.DAY_OF_MONTH, 1);
			start.add(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek() - start.get(Calendar.DAY_OF_WEEK));

			BZCalendar.setStartOfDay(start);
			Calendar end = Calendar.getInstance();
			end.set(Calendar.DAY_OF_MONTH, 1);
			end.set(Calendar.YEAR, year);
			end.set(Calendar.MONTH, id * 6 - 1);
			end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
			end.add(Calendar.DAY_OF_WEEK, end.getFirstDayOfWeek() - end.get(Calendar.DAY_OF_WEEK) + 6);

			BZCalendar.setEndOfDay(end);
			setRange(start, end);
			return true;
		}

		@Override
		public CharSequence getName(int index, int row, int ol) {
			if (index == 1) {
				return "Ⅰ";
			} else if (index == 2) {
				return "Ⅱ";
			} else if (index == 3) {
				return "Ⅲ";
			} else if (index == 4) {
				return "Ⅳ";
			}
			return String.valueOf(index);
		}

		@Override
		public void applyStyle(TextView currencyView, int index, int row, int col) {}

		@Override
		public int getDuration() {
			return 2;
		}

		@Override
		public int getStart() {
			return 1;
		}

		@Override
		public boolean supportLongClick() {
			return true;
		}
		
	}


	/**
	 * 51 cells in one row whose ids are the years themselves; a click spans the first to the last
	 * day of that year.
	 */
	protected class YearRange extends Range {

		protected YearRange() {
		}

		@Override
		public void doOnClick(View nameView, int id) {
			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, id);
			start.set(Calendar.DAY_OF_YEAR, 1);

			BZCalendar.setStartOfDay(start);
			Calendar end = Calendar.getInstance();
			end.set(Calendar.YEAR, id);
			end.set(Calendar.DAY_OF_YEAR, end.getActualMaximum(Calendar.DAY_OF_YEAR));
			BZCalendar.setEndOfDay(end);
			setRange(start, end);
		}

		@Override
		public boolean doLongOnClick(View nameView, int id) {
			getRangeYear();

			Calendar start = Calendar.getInstance();
			start.set(Calendar.YEAR, id);
			start.set(Calendar.DAY_OF_YEAR, 1);
			// Start moves back to the first day of its week and end forward to the last, with the
			// same offsets as MonthRange.doLongOnClick.
			start.add(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek() - start.get(Calendar.DAY_OF_WEEK));

			BZCalendar.setStartOfDay(start);
			Calendar end = Calendar.getInstance();
			end.set(Calendar.YEAR, id);
			end.set(Calendar.DAY_OF_YEAR, end.getActualMaximum(Calendar.DAY_OF_YEAR));
			end.add(Calendar.DAY_OF_WEEK, end.getFirstDayOfWeek() - end.get(Calendar.DAY_OF_WEEK) + 6);

			BZCalendar.setEndOfDay(end);
			setRange(start, end);
			return true;
		}

		@Override
		public void applyStyle(TextView currencyView, int index, int row, int col) {
		}

		@Override
		public int getDuration() {
			return 51;
		}

		@Override
		public boolean supportLongClick() {
			return true;
		}

		// centers the selected (or current) year in the table
		@Override
		public int getStart() {
			Calendar start = mRangeStart != null ? mRangeStart : mRangeEnd;
			if (start == null) {
				start = Calendar.getInstance();
			}
			// With 51 cells the offset is (51 - 1) / 2 = 25, so year Y gives cells Y-25 to Y+25,
			// and Y sits in column 25, the middle.
			return start.get(Calendar.YEAR) - ((getDuration() - 1) / 2);
		}
		
	}

	/**
	 * Cells list the periods from Periods: a position list maps each cell index to a period key,
	 * and a map gives each key's label.
	 */
	protected class PresetRange extends Range {
		HashMap<Long, String> mPresetRanges;
		ArrayList<Long> mPresetRengesPostions;

		protected PresetRange() {
			mPresetRanges = Periods.getPeriods(getContext());
			mPresetRengesPostions = Periods.getPeriodsPositions(getContext());
		}

		@Override
		public int getDuration() {
			return mPresetRanges.size();
		}

		@Override
		public void doOnClick(View nameView, int id) {
			// The cell id indexes the position list; the Long key is narrowed to int and given to
			// Period for the start and end.
			Long key = mPresetRengesPostions.get(id);
			int rangeId = key.intValue();
			Calendar start = Period.getPeriodStart(rangeId);
			Calendar end = Period.getPeriodEnd(rangeId);
			setRange(start, end);
		}

		@Override
		public boolean doLongOnClick(View view, int id) {
			return true;
		}

		@Override
		public CharSequence getName(int index, int row, int ol) {
			// A key with no label shows the index instead.
			CharSequence name = mPresetRanges.get(mPresetRengesPostions.get(index));
			return name == null ? String.valueOf(index) : name;
		}

		@Override
		public int getStart() {
			return 0;
		}
		
		@Override
		public void applyStyle(TextView textView, int index, int row, int col) {}

		@Override
		public boolean supportLongClick() {
			return false;
		}
		
	}

	/**
	 * Cells list stored CustomRanges by name.
	 */
	public class HistoryRange extends Range {
		CustomRanges mRanges;

		public HistoryRange() {
		}

		@Override
		public int getDuration() {
			// With no list set the duration is 0, so createRangeTable builds no cells.
			return mRanges != null ? mRanges.size() : 0;
		}

		@Override
		public void doOnClick(View nameView, int id) {
			CustomRange range = mRanges.get(id);
			// Copies of the stored range's Calendar instances are passed on.
			setRange(cloneCalendar(range.mStart), cloneCalendar(range.mEnd));
		}

		@Override
		public boolean doLongOnClick(View view, int id) {
			return true;
		}

		@Override
		public CharSequence getName(int index, int row, int ol) {
			// Unnamed entries show their index.
			CharSequence name = mRanges.get(index).mName;
			return name == null ? String.valueOf(index) : name;
		}

		@Override
		public int getStart() {
			return 0;
		}

		@Override
		public boolean supportLongClick() {
			return false;
		}

		public void setRanges(CustomRanges ranges) {
			mRanges = ranges;
		}

		@Override
		public void applyStyle(TextView textView, int index, int row, int col) {}
	}
}
