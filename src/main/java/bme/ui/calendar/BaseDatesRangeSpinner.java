/*
 * Holds a date range as start and end Calendars, each with an active flag, and shows it as
 * formatted text on a spinner-style view; tapping the view opens a bottom-sheet dialog whose
 * content comes from instaniateContentView. Inner Range subclasses describe grids of weeks,
 * months, quarters, half-years, years, saved ranges and preset periods. createRangeTable lays a
 * grid out in a TableLayout, stores each cell's period value as its view id, and sends taps back
 * to the Range. The Range builds the Calendars and calls setRange, which refreshes the text. The
 * range is read from and written back to a BZFilters set through the "mDateTime" and
 * "mDateTime_01" filters, and listeners get onReady only when both bounds are non-null.
 */
package bme.ui.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import bme.activity.dialogs.BaseBottomSheetDialog;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.virtualobjects.Period;
import bme.database.virtualobjects.Periods;
import bme.ui.ranges.CustomRange;
import bme.ui.ranges.CustomRanges;
import bme.ui.spinner.PopupWindowHelper;
import bme.ui.spinner.TextViewSpinner;
import bme.ui.view.BZAppColors;
import bme.utils.datetime.BZCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Every Range subclass reads and writes mRangeStart and mRangeEnd through the enclosing instance,
 * so a grid always acts on the spinner that built it; setRange replaces those fields by reference.
 */
public class BaseDatesRangeSpinner extends TextViewSpinner {

    private PopupWindow mPopupWindow;
    /**
     * Scratch calendar reused by MonthRange.getName for month labels. The constructor pins it to
     * day 1 so setting MONTH never spills over: on the 31st, setting April would otherwise resolve
     * to May 1 and label the cell with the wrong month.
     */
    private Calendar mMonth = Calendar.getInstance();
    /**
     * Built lazily by initializeMonthFormat in the default locale; "LLL" is the stand-alone
     * abbreviated month name pattern.
     */
    private SimpleDateFormat mMonthFormat;
    /**
     * Bounds of the selected range; either may be null, which makes that side open. setRange
     * stores the caller's objects rather than copies.
     */
    private Calendar mRangeStart;
    private Calendar mRangeEnd;
    /**
     * Whether each bound counts: getFormattedRange treats a non-null but inactive bound like a
     * missing one, and applyToFilters writes these flags to the filters. setRange(Calendar,
     * Calendar) leaves them unchanged.
     */
    private boolean mRangeStartActive;
    private boolean mRangeEndActive;
    private DatesRangeSpinnerListener mDatesRangeSpinnerListener;
    private HistoryRange mHistoryRange;
    /**
     * The view last built by instaniateContentView for the dialog; replaced on every tap.
     */
    private View mContentView;
    private OnDrawListenner mOnDrawListenner;
    /**
     * Latest bottom-sheet dialog from showBottomDialog, kept so dismissPopupWindow can close it.
     */
    private BaseBottomSheetDialog mDialog;

    public BaseDatesRangeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // HistoryRange is an inner class tied to this instance; it is made here so
        // setHistoryRanges works before the dialog is ever opened.
        mHistoryRange = new HistoryRange();
        // isInEditMode is true in layout previews, where the tap listener that opens the dialog is
        // not attached.
        if (!isInEditMode()) {
            initializeListeners();
        }
    }

    /**
     * Creates the formatter once, on first use; MonthRange calls this before each label so the
     * formatter exists without being made in the constructor.
     */
    private void initializeMonthFormat() {
        if (mMonthFormat == null) {
            mMonthFormat = new SimpleDateFormat("LLL", Locale.getDefault());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A still-showing popup is dismissed when the view leaves its window, so it does not
        // outlive its anchor view.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Initialize popup window.
     */
    private void initialize() {

        // Made on first use, and made again whenever getRootContext() is not the view's own
        // context, so in that case every call yields a new PopupWindow built on the root context.
        if (mPopupWindow == null || getRootContext() != getContext()) {
            mPopupWindow = PopupWindowHelper.instaniatePopupWindow(getRootContext());
        }
    }

    public void setHistoryRanges(CustomRanges ranges) {
        // Replaces the saved ranges the history grid shows; a null list gives that grid zero
        // cells.
        mHistoryRange.setRanges(ranges);
    }

    /**
     * @return HistoryRange
     */
    public HistoryRange getHistoryRange() {
        return mHistoryRange;
    }

    /**
     * Helper method for dismissing popup window.
     *
     * @param send - notify the listener before dismissing the dialog
     */
    protected void dismissPopupWindow(boolean send) {
        // An existing popup takes precedence and the dialog branch is then skipped. On the dialog
        // path the listener is notified before closing, only when send is true and both bounds are
        // set.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        } else if (mDialog != null) {
            if (send && mDatesRangeSpinnerListener != null && mRangeStart != null && mRangeEnd != null) {
                mDatesRangeSpinnerListener.onReady(this);
            }
            mDialog.dismiss();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lets an outside drawer paint over the view after the normal drawing.
        if (mOnDrawListenner != null) {
            mOnDrawListenner.draw(canvas, this);
        }
    }

    //region Ranges

    /**
     * @param filter - filter
     * @return Calendar
     */
    private Calendar getFilterCalendarValue(BZFilter filter) {
        // A missing filter yields null, which the formatting code treats as an open side; a value
        // that is not a Calendar would raise ClassCastException from the cast.
        return filter != null ? (Calendar) filter.getValue() : null;
    }

    /**
     * @param filter - filter
     * @return boolean
     */
    private boolean getFilterActive(BZFilter filter) {
        // A missing filter counts as inactive.
        return filter != null ? filter.getActive() : false;
    }

    /**
     * @param filters  - filters
     * @param filedId  - filterId
     * @param calendar - calendar
     */
    private void setFilterCalendarValue(BZFilters filters, String filedId, Calendar calendar, boolean active) {
        // A null filters object or an unknown id changes nothing; otherwise the filter receives
        // the spinner's own Calendar object, not a copy, together with the active flag.
        if (filters != null) {
            BZFilter filter = filters.getFilter(filedId);
            if (filter != null) {
                filter.setValue(calendar);
                filter.setActive(active);
            }
        }
    }
    //endregion

    //region Formatted range

    /**
     * @param context      - context
     * @param startRange - range start
     * @param endRange   - range end
     * @param openEnded  - openEnded
     * @return String
     */
    public static String getFormattedRange(Context context, Date startRange, Date endRange, long rangeOffset, boolean openEnded) {
        // Four cases: both dates give one localized span; one date gives that date paired with the
        // open-side marker string; neither gives two markers when openEnded, else a single marker.
        // rangeOffset, in milliseconds, is added to the end only in the two-sided case.
        String rangeString;
        if (startRange != null && endRange != null) {
            rangeString = DateUtils.formatDateRange(context,
                    startRange.getTime(),
                    endRange.getTime() + rangeOffset,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (startRange == null && endRange != null) {
            rangeString = "\u221E" + " - " + DateUtils.formatDateTime(context,
                    endRange.getTime(),
                    DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (startRange != null && endRange == null) {
            rangeString = DateUtils.formatDateTime(context,
                    startRange.getTime(),
                    DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY) + " - " + "\u221E";
        } else if (openEnded) {
            rangeString = "\u221E" + " - " + "\u221E";
        } else {
            rangeString = "\u221E";
        }
        return rangeString;
    }

    /**
     * Same cases as the Date overload, but a bound counts only when it is non-null and its flag is
     * true, and no offset is added. For example, an active start with a set but inactive end falls
     * into the third branch and reads "start - marker".
     */
    public static String getFormattedRange(Context context,
                                           Calendar rangeStart,
                                           Calendar rangeEnd,
                                           boolean rangeStartActive,
                                           boolean rangeEndActive,
                                           boolean openEnded) {
        String rangeString;
        if (rangeStart != null && rangeEnd != null && rangeStartActive && rangeEndActive) {
            rangeString = DateUtils.formatDateRange(context,
                    rangeStart.getTimeInMillis(),
                    rangeEnd.getTimeInMillis(),
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if ((rangeStart == null || !rangeStartActive) && rangeEnd != null && rangeEndActive) {
            rangeString = "\u221E" + " - " + DateUtils.formatDateTime(context,
                    rangeEnd.getTimeInMillis(),
                    DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (rangeStart != null && rangeStartActive && (rangeEnd == null || !rangeEndActive)) {
            rangeString = DateUtils.formatDateTime(context,
                    rangeStart.getTimeInMillis(),
                    DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY) + " - " + "\u221E";
        } else if (openEnded) {
            rangeString = "\u221E" + " - " + "\u221E";
        } else {
            rangeString = "\u221E";
        }
        return rangeString;
    }

    /**
     * Refreshes string for selected range
     */
    protected void refreshText() {
        // openEnded comes from isRangeSupported, true in this class, so a range with no usable
        // bound shows a marker on each side; the text color is reset on every refresh.
        setText(getFormattedRange(getRootContext(), mRangeStart, mRangeEnd, mRangeStartActive, mRangeEndActive, isRangeSupported()));
        setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
    }

    /**
     * @param rangeStart - set rangeStart time
     */
    public void setRangeStartTime(Calendar rangeStart) {
        // With no start yet, a Calendar for the current moment is made, so the result is today's
        // date at the given hour and minute. Only hour and minute are copied; seconds,
        // milliseconds and the date are kept. The argument must be non-null, and the text is not
        // refreshed.
        if (mRangeStart == null) {
            mRangeStart = Calendar.getInstance();
        }
        mRangeStart.set(Calendar.HOUR_OF_DAY, rangeStart.get(Calendar.HOUR_OF_DAY));
        mRangeStart.set(Calendar.MINUTE, rangeStart.get(Calendar.MINUTE));
    }

    /**
     * @param rangeEnd - set rangeEnd time
     */
    public void setRangeEndTime(Calendar rangeEnd) {
        // Same rules as setRangeStartTime, applied to the end bound.
        if (mRangeEnd == null) {
            mRangeEnd = Calendar.getInstance();
        }
        mRangeEnd.set(Calendar.HOUR_OF_DAY, rangeEnd.get(Calendar.HOUR_OF_DAY));
        mRangeEnd.set(Calendar.MINUTE, rangeEnd.get(Calendar.MINUTE));
    }

    /**
     * Sets new range.
     *
     * @param rangeStart      - rangeStart.
     * @param rangeEnd        - rangeEnd.
     */
    public void setRange(Calendar rangeStart, Calendar rangeEnd) {
        // References are stored as given, so later changes to the caller's Calendars change this
        // range. The active flags are not touched, so a new bound appears in the text only if its
        // flag is already true.
        mRangeStart = rangeStart;
        mRangeEnd = rangeEnd;

        refreshText();
    }


    /**
     * @param listener - new listener for dates range changed.
     */
    public void setDatesRangeSpinnerListener(DatesRangeSpinnerListener listener) {
        mDatesRangeSpinnerListener = listener;
    }

    /**
     * Returns listener.
     */
    public DatesRangeSpinnerListener getDatesRangeSpinnerListener() {
        return mDatesRangeSpinnerListener;
    }

    /**
     * @param filters - update filters
     */
    public void setRange(BZFilters filters) {
        // filters must be non-null; a missing filter yields a null, inactive bound. The flags are
        // set before setRange so the refreshText inside it already sees them.
        BZFilter rangeStartFilter = filters.getFilter("mDateTime");
        BZFilter rangeEndFilter = filters.getFilter("mDateTime_01");
        Calendar rangeStart = getFilterCalendarValue(rangeStartFilter);
        mRangeStartActive = getFilterActive(rangeStartFilter);
        Calendar rangeEnd = getFilterCalendarValue(rangeEndFilter);
        mRangeEndActive = getFilterActive(rangeEndFilter);
        this.setRange(rangeStart, rangeEnd);
    }


    /**
     * @param filters - actual filters
     */
    public void applyToFilters(BZFilters filters) {
        // Writes back under the same ids that setRange(BZFilters) reads, so loading and then
        // applying round-trips the range.
        setFilterCalendarValue(filters, "mDateTime", mRangeStart, mRangeStartActive);
        setFilterCalendarValue(filters, "mDateTime_01", mRangeEnd, mRangeEndActive);
    }

    //endregion

    //region #Create range table

    /**
     * @param inflater   - inflater
     * @param popUpView  - popView
     * @param tableId    - tableResourceId
     * @param layoutId   - layourResourceId
     * @param scrollId   - scrollId
     * @param range      - UI range
     */
    public static void createRangeTable(LayoutInflater inflater, View popUpView, int tableId, int layoutId, int scrollId, Range range) {
        // Convenience form that always scrolls the grid to its middle.
        createRangeTable(inflater, popUpView, tableId, layoutId, scrollId, range, true);
    }

    /**
     * @param inflater   - inflater
     * @param popUpView  - popView
     * @param tableId    - tableResourceId
     * @param layoutId   - layourResourceId
     * @param scrollId   - scrollId
     * @param range      - UI range
     */
    public static void createRangeTable(LayoutInflater inflater,
                                        View popUpView,
                                        int tableId,
                                        int layoutId,
                                        int scrollId,
                                        Range range,
                                        boolean setMiddlePosition) {
        // If scrollId matches no view, scrolling is skipped; the table id must match a
        // TableLayout.
        final HorizontalScrollView scrollView = (HorizontalScrollView)popUpView.findViewById(scrollId);
        final TableLayout tableLayout = (TableLayout) popUpView.findViewById(tableId);
        int rangeDuration = range.getDuration();
        int rangeStart = range.getStart();
        int rangeRows = range.getRows();
        // Integer division drops any remainder: a duration of 10 with 3 rows gives 3 columns and 9
        // cells.
        int rangeColls = rangeDuration / rangeRows;
        boolean rotation90 = range.getIsRotated();
        for (int i = 0; i < rangeRows; i++) {
            // Add row with items
            TableRow row = (TableRow) tableLayout.getChildAt(i);
            // Rows and cells already in the table are reused rather than re-inflated, so a second
            // call on the same table only updates text, id and style.
            if (row == null) {
                row = new TableRow(inflater.getContext());
                tableLayout.addView(row);
            }
            for (int j = 0; j < rangeColls; j++) {
                final int k;
                // Rotation sets the fill order. Rotated fills down columns: MonthRange has 12
                // cells, 3 rows, 4 columns and start 0, so k = j*3 + i, the top row reads 0, 3, 6,
                // 9 and the first column reads 0, 1, 2. Unrotated fills across rows: with 5
                // columns and start 1, row 1 column 3 gives k = 1*5 + 1 + 3 = 9.
                if (rotation90) {
                    k = (j * rangeRows) + rangeStart + i;
                } else {
                    k = (i * rangeColls) + rangeStart + j;
                }
                TextView item = (TextView) row.getChildAt(j);
                if (item == null) {
                    item = (TextView) inflater.inflate(layoutId, row, false);
                    // Listeners are attached only when a cell is first inflated, so they stay
                    // bound to the Range passed at that time, even if a later call on the same
                    // table passes another.
                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The clicked view's id is the k set below, so doOnClick receives a
                            // period value (week number, month index, quarter, year or list
                            // position), not a table position.
                            range.doOnClick(v, v.getId());
                        }
                    });
                    if (range.supportLongClick()) {
                        item.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return range.doLongOnClick(v, v.getId());
                            }
                        });
                    }
                    row.addView(item);
                }
                item.setText(range.getName(k, i, j));
                // Click handlers read this id back, so it must hold the period value k.
                item.setId(k);
                // Styling runs after text and id are set, so it can override them; every
                // applyStyle in this class is empty.
                range.applyStyle(item, k, i, j);
            }
        }
        // Centering is deferred because the views have no width until layout has run.
        if (scrollView != null && setMiddlePosition) {
            setScrollViewMiddlePosition(scrollView, tableLayout);
        }

    }

    private static void setScrollViewMiddlePosition(final HorizontalScrollView scrollView, final TableLayout tableLayout){
        // Polls every 100 ms on a Handler bound to the calling thread's Looper until both widths
        // are positive, then centers. A 1200 px table in a 400 px scroll view scrolls to 600 - 200
        // = 400. While either width stays zero it keeps reposting.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int tableWidth = tableLayout.getWidth();
                int scrollViewWidth = scrollView.getWidth();
                if(tableWidth > 0 && scrollViewWidth > 0){
                    scrollView.scrollTo(tableWidth/2 - scrollViewWidth/2, 0);
                } else {
                    setScrollViewMiddlePosition(scrollView, tableLayout);
                }
            }
        }, 100);
    }

    /**
     * Class used for setting weekly range period
     */
    @SuppressWarnings("CanBeFinal")
    protected class WeekRange extends Range {
        /**
         * One row of ten consecutive week numbers, starting at the start bound's week or at 0 when
         * there is no start. With a single row, rotated and unrotated order give the same k =
         * start + j.
         */
        @Override
        public int getDuration() {
            return 10;
        }

        @Override
        public int getStart() {
            // Only the start bound is read, so an end-only range begins the row at 0.
            Calendar rangeStart = getRangeStart();
            return rangeStart != null ? rangeStart.get(Calendar.WEEK_OF_YEAR) : 0;
        }

        @Override
        public void doOnClick(View v, int rowId) {
            int year = getRangeYear();
            Calendar rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.YEAR, year);
            rangeStart.set(Calendar.WEEK_OF_YEAR, rowId);
            // The clicked week runs from the locale's first day of the week through that day + 6
            // days, using the year of the current range.
            rangeStart.set(Calendar.DAY_OF_WEEK, rangeStart.getFirstDayOfWeek());
            BZCalendar.setStartOfDay(rangeStart);

            // The end is a copy of the adjusted start moved six days forward before its time of
            // day is set, so the span ends on the last day of that week.
            Calendar rangeEnd = (Calendar) rangeStart.clone();
            rangeEnd.add(Calendar.DAY_OF_YEAR, 6);
            BZCalendar.setEndOfDay(rangeEnd);

            setRange(rangeStart, rangeEnd);
        }

        @Override
        public CharSequence getName(int rowId, int i, int j) {
            // Rebuilds the same span as doOnClick for the label; the format flags omit the year,
            // so cells show month, day and weekday only.
            int year = getRangeYear();
            Calendar rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.YEAR, year);
            rangeStart.set(Calendar.WEEK_OF_YEAR, rowId);
            rangeStart.set(Calendar.DAY_OF_WEEK, rangeStart.getFirstDayOfWeek());
            BZCalendar.setStartOfDay(rangeStart);

            Calendar rangeEnd = Calendar.getInstance();
            rangeEnd.setTimeInMillis(rangeStart.getTimeInMillis());
            rangeEnd.add(Calendar.DAY_OF_YEAR, 6);
            BZCalendar.setEndOfDay(rangeEnd);

            return DateUtils.formatDateRange(
                    getRootContext(),
                    rangeStart.getTimeInMillis(),
                    rangeEnd.getTimeInMillis(),
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY
                            | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
        }

        @Override
        public void applyStyle(TextView item, int k, int i, int j) {

        }

        /**
         * A single row, so the column count equals the duration of 10.
         */
        @Override
        public int getRows() {
            return 1;
        }
    }

    /**
     * Class used for setting monthly range period
     */
    @SuppressWarnings("CanBeFinal")
    protected class MonthRange extends Range {
        /**
         * Twelve cells starting at 0, matching Calendar.MONTH's zero-based months.
         */
        @Override
        public int getDuration() {
            return 12;
        }

        @Override
        public boolean getIsRotated() {
            return true;
        }

        @Override
        public int getStart() {
            return 0;
        }

        @Override
        public int getRows() {
            return 3;
        }

        @Override
        public void doOnClick(View v, int rowId) {
            // rowId is a zero-based month index. Day 1 is set together with year and month, so
            // today's day of month cannot push the start into the next month.
            int year = getRangeYear();
            Calendar rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.YEAR, year);
            rangeStart.set(Calendar.MONTH, rowId);
            rangeStart.set(Calendar.DAY_OF_MONTH, 1);
            BZCalendar.setStartOfDay(rangeStart);

            // The end clones the already-resolved start, which sits on day 1, so getActualMaximum
            // reads the chosen month's length: February of a leap year gives 29.
            Calendar rangeEnd = (Calendar) rangeStart.clone();
            rangeEnd.set(Calendar.MONTH, rowId);
            rangeEnd.set(Calendar.DAY_OF_MONTH, rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
            BZCalendar.setEndOfDay(rangeEnd);

            setRange(rangeStart, rangeEnd);
        }

        @Override
        public boolean doLongOnClick(View v, int rowId) {
            // Long press widens the month to whole weeks. In a locale whose week starts on Sunday,
            // a month beginning on a Wednesday moves back 1 - 4 = -3 days to the Sunday before it,
            // and one ending on a Friday moves 1 - 6 + 6 = +1 day to the Saturday after it.
            int year = getRangeYear();
            Calendar rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.YEAR, year);
            rangeStart.set(Calendar.MONTH, rowId);
            rangeStart.set(Calendar.DAY_OF_MONTH, 1);

            int calendarFirstDay = rangeStart.getFirstDayOfWeek();
            int weekDay = rangeStart.get(Calendar.DAY_OF_WEEK);
            rangeStart.add(Calendar.DAY_OF_WEEK, calendarFirstDay - weekDay);
            BZCalendar.setStartOfDay(rangeStart);

            Calendar rangeEnd = Calendar.getInstance();
            rangeEnd.set(Calendar.YEAR, year);
            rangeEnd.set(Calendar.MONTH, rowId);
            // Day 1 is set before the month's length is read, so a current day such as the 31st
            // cannot roll a shorter month into the next one first.
            rangeEnd.set(Calendar.DAY_OF_MONTH, 1);
            rangeEnd.set(Calendar.DAY_OF_MONTH, rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
            calendarFirstDay = rangeEnd.getFirstDayOfWeek();
            weekDay = rangeEnd.get(Calendar.DAY_OF_WEEK);
            rangeEnd.add(Calendar.DAY_OF_WEEK, calendarFirstDay - weekDay + 6);
            BZCalendar.setEndOfDay(rangeEnd);

            // Set Range
            setRange(rangeStart, rangeEnd);
            return true;
        }

        @Override
        public boolean supportLongClick() {
            return true;
        }

        @Override
        public CharSequence getName(int rowId, int i, int j) {
            // mMonth is shared, so each call overwrites the month the previous label used; the
            // label is formatted before returning, so earlier results stay correct.
            initializeMonthFormat();
            mMonth.set(Calendar.MONTH, rowId);
            return mMonthFormat.format(mMonth.getTime());
        }

        @Override
        public void applyStyle(TextView item, int k, int i, int j) {

        }
    }

    /**
     * Class used for setting quarterly range period
     */
    @SuppressWarnings("CanBeFinal")
    protected class QuarterRange extends Range {
        /**
         * Four cells numbered 1 to 4, each a block of three months.
         */
        @Override
        public int getDuration() {
            return 4;
        }

        @Override
        public int getStart() {
            return 1;
        }

        @Override
        public void doOnClick(View v, int rowId) {
            int year = getRangeYear();
            Calendar rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.YEAR, year);
            // Quarter n starts at zero-based month (n - 1) * 3 and ends two months later: quarter
            // 2 covers months 3 to 5, from the start of April to the end of June.
            rangeStart.set(Calendar.MONTH, (rowId - 1) * 3);
            rangeStart.set(Calendar.DAY_OF_MONTH, 1);
            BZCalendar.setStartOfDay(rangeStart);

            Calendar rangeEnd = (Calendar) rangeStart.clone();
            rangeEnd.set(Calendar.MONTH, (rowId - 1) * 3 + 2);
            rangeEnd.set(Calendar.DAY_OF_MONTH, rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
            BZCalendar.setEndOfDay(rangeEnd);

            setRange(rangeStart, rangeEnd);
        }

        @Override
        public boolean doLongOnClick(View v, int rowId) {
            int year = getRangeYear();
            Calendar rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.YEAR, year);
            rangeStart.set(Calendar.MONTH, (rowId - 1) * 3);
            rangeStart.set(Calendar.DAY_OF_MONTH, 1);

            int calendarFirstDay = rangeStart.getFirstDayOfWeek();
            int weekDay = rangeStart.get(Calendar.DAY_OF_WEEK);
            rangeStart.add(Calendar.DAY_OF_WEEK, calendarFirstDay - weekDay);
            BZCalendar.setStartOfDay(rangeStart);

            Calendar rangeEnd = Calendar.getInstance();
            rangeEnd.set(Calendar.YEAR, year);
            // rowId * 3 - 1 equals (rowId - 1) * 3 + 2, the quarter's last month, which is then
            // widened to whole weeks as in MonthRange.
            rangeEnd.set(Calendar.MONTH, rowId * 3 - 1);
            rangeEnd.set(Calendar.DAY_OF_MONTH, 1);
            rangeEnd.set(Calendar.DAY_OF_MONTH, rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
            calendarFirstDay = rangeEnd.getFirstDayOfWeek();
            weekDay = rangeEnd.get(Calendar.DAY_OF_WEEK);
            rangeEnd.add(Calendar.DAY_OF_WEEK, calendarFirstDay - weekDay + 6);
            BZCalendar.setEndOfDay(rangeEnd);

            // Set Range
            setRange(rangeStart, rangeEnd);

            return true;
        }

        @Override
        public boolean supportLongClick() {
            return true;
        }

        @Override
        public CharSequence getName(int rowId, int i, int j) {
            // Values 1 to 4 get fixed one-character labels; any other value falls back to its
            // number.
            if (rowId == 1) {
                return "\u2160";
            } else if (rowId == 2) {
                return "\u2161";
            } else if (rowId == 3) {
                return "\u2162";
            } else if (rowId == 4) {
                return "\u2163";
            } else {
                return String.valueOf(rowId);
            }
        }

        @Override
        public void applyStyle(TextView item, int k, int i, int j) {
            // do nothing
        }

    }

    /**
     * Class used for setting half year range period
     */
    @SuppressWarnings("CanBeFinal")
    protected class HalfYearRange extends Range {
        /**
         * Two cells numbered 1 and 2.
         */
        @Override
        public int getDuration() {
            return 2;
        }

        @Override
        public int getStart() {
            return 1;
        }

        @Override
        public void doOnClick(View v, int rowId) {
            int year = getRangeYear();
            Calendar rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.YEAR, year);
            // Half n covers months (n - 1) * 6 to (n - 1) * 6 + 5: half 2 covers months 6 to 11,
            // from July 1 to December 31.
            rangeStart.set(Calendar.MONTH, (rowId - 1) * 6);
            rangeStart.set(Calendar.DAY_OF_MONTH, 1);
            BZCalendar.setStartOfDay(rangeStart);

            Calendar rangeEnd = (Calendar) rangeStart.clone();
            rangeEnd.set(Calendar.MONTH, (rowId - 1) * 6 + 5);
            rangeEnd.set(Calendar.DAY_OF_MONTH, rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
            BZCalendar.setEndOfDay(rangeEnd);

            setRange(rangeStart, rangeEnd);
        }

        @Override
        public boolean doLongOnClick(View v, int rowId) {
            int year = getRangeYear();
            Calendar rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.YEAR, year);
            rangeStart.set(Calendar.MONTH, (rowId - 1) * 6);
            rangeStart.set(Calendar.DAY_OF_MONTH, 1);

            int calendarFirstDay = rangeStart.getFirstDayOfWeek();
            int weekDay = rangeStart.get(Calendar.DAY_OF_WEEK);
            rangeStart.add(Calendar.DAY_OF_WEEK, calendarFirstDay - weekDay);
            BZCalendar.setStartOfDay(rangeStart);

            Calendar rangeEnd = Calendar.getInstance();
            rangeEnd.set(Calendar.YEAR, year);
            // rowId * 6 - 1 is the half's last month, the same month doOnClick ends on.
            rangeEnd.set(Calendar.MONTH, rowId * 6 - 1);
            rangeEnd.set(Calendar.DAY_OF_MONTH, 1);
            rangeEnd.set(Calendar.DAY_OF_MONTH, rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
            calendarFirstDay = rangeEnd.getFirstDayOfWeek();
            weekDay = rangeEnd.get(Calendar.DAY_OF_WEEK);
            rangeEnd.add(Calendar.DAY_OF_WEEK, calendarFirstDay - weekDay + 6);
            BZCalendar.setEndOfDay(rangeEnd);

            // Set Range
            setRange(rangeStart, rangeEnd);

            return true;
        }

        @Override
        public boolean supportLongClick() {
            return true;
        }

        @Override
        public CharSequence getName(int rowId, int i, int j) {
            // Same labels as QuarterRange; with two cells only the first two appear.
            if (rowId == 1) {
                return "\u2160";
            } else if (rowId == 2) {
                return "\u2161";
            } else if (rowId == 3) {
                return "\u2162";
            } else if (rowId == 4) {
                return "\u2163";
            } else {
                return String.valueOf(rowId);
            }
        }

        @Override
        public void applyStyle(TextView item, int k, int i, int j) {
            // do nothing
        }
    }

    protected class YearRange extends Range {
        @Override
        public int getDuration() {
            // Fifty-one consecutive years; each cell's period value is the year itself.
            return 51;
        }

        @Override
        public int getStart() {
            // Centers on the year of the start, else the end, else today: (51 - 1) / 2 = 25, so a
            // range in year Y shows Y - 25 through Y + 25.
            Calendar from = mRangeStart != null ? mRangeStart : mRangeEnd != null ? mRangeEnd : Calendar.getInstance();
            return from.get(Calendar.YEAR) - (getDuration() - 1) / 2;
        }

        @Override
        public void doOnClick(View v, int rowId) {
            Calendar rangeStart = Calendar.getInstance();
            // rowId is the year. The start is its first day and the end its last day, 365 or 366
            // as getActualMaximum reports for that year.
            rangeStart.set(Calendar.YEAR, rowId);
            rangeStart.set(Calendar.DAY_OF_YEAR, 1);
            BZCalendar.setStartOfDay(rangeStart);

            Calendar rangeEnd = Calendar.getInstance();
            rangeEnd.set(Calendar.YEAR, rowId);
            rangeEnd.set(Calendar.DAY_OF_YEAR, rangeEnd.getActualMaximum(Calendar.DAY_OF_YEAR));
            BZCalendar.setEndOfDay(rangeEnd);

            setRange(rangeStart, rangeEnd);
        }

        @Override
        public boolean doLongOnClick(View v, int rowId) {
            int year = getRangeYear();

            Calendar rangeStart = Calendar.getInstance();
            rangeStart.set(Calendar.YEAR, rowId);
            rangeStart.set(Calendar.DAY_OF_YEAR, 1);

            int calendarFirstDay = rangeStart.getFirstDayOfWeek();
            int weekDay = rangeStart.get(Calendar.DAY_OF_WEEK);
            // Widens the chosen year to whole weeks with the same week arithmetic as MonthRange.
            rangeStart.add(Calendar.DAY_OF_WEEK, calendarFirstDay - weekDay);

            BZCalendar.setStartOfDay(rangeStart);

            Calendar rangeEnd = Calendar.getInstance();
            rangeEnd.set(Calendar.YEAR, rowId);
            rangeEnd.set(Calendar.DAY_OF_YEAR, rangeEnd.getActualMaximum(Calendar.DAY_OF_YEAR));
            calendarFirstDay = rangeEnd.getFirstDayOfWeek();
            weekDay = rangeEnd.get(Calendar.DAY_OF_WEEK);
            rangeEnd.add(Calendar.DAY_OF_WEEK, calendarFirstDay - weekDay + 6);
            BZCalendar.setEndOfDay(rangeEnd);

            // Set Range
            setRange(rangeStart, rangeEnd);

            return true;
        }

        @Override
        public boolean supportLongClick() {
            return true;
        }

        @Override
        public void applyStyle(TextView item, int k, int i, int j) {

        }
    }

    /**
     * Class used for setting history period
     */
    @SuppressWarnings("CanBeFinal")
    public class HistoryRange extends Range {
        /**
         * Saved ranges shown by this grid, set through setHistoryRanges; null gives an empty grid.
         */
        CustomRanges mRanges;

        @Override
        public int getDuration() {
            return mRanges != null ? mRanges.size() : 0;
        }

        @Override
        public int getStart() {
            return 0;
        }

        @Override
        public void doOnClick(View v, int rowId) {
            CustomRange customRange = mRanges.get(rowId);
            // Bounds are cloned, so later edits such as setRangeStartTime do not alter the stored
            // CustomRange; a null bound stays null and leaves that side open.
            setRange(cloneCalendar(customRange.mStart), cloneCalendar(customRange.mEnd));
        }

        @Override
        public boolean doLongOnClick(View v, int rowId) {
            return true;
        }

        @Override
        public boolean supportLongClick() {
            // Reported as unsupported, so createRangeTable never attaches a long-click listener
            // for this grid.
            return false;
        }

        @Override
        public CharSequence getName(int rowId, int i, int j) {
            CharSequence name = mRanges.get(rowId).mName;
            // Unnamed entries are labeled with their list position.
            return name == null ? String.valueOf(rowId) : name;
        }

        /**
         * @param ranges - set ranges
         */
        public void setRanges(CustomRanges ranges) {
            mRanges = ranges;
        }

        @Override
        public void applyStyle(TextView item, int k, int i, int j) {

        }
    }

    /**
     * Class used for setting preset period
     */
    @SuppressWarnings("CanBeFinal")
    protected class PresetRange extends Range {

        /**
         * Both are loaded when this inner object is constructed, using the view's context. The map
         * gives a name per period key; the list gives the key for each cell position.
         */
        HashMap<Long, String> mPresetRanges = Periods.getPeriods(getContext());
        ArrayList<Long> mPresetRengesPostions = Periods.getPeriodsPositions(getContext());

        @Override
        public int getDuration() {
            // The cell count follows the map while cells index the list, so the list needs an
            // entry for every position below that count.
            return mPresetRanges.size();
        }

        @Override
        public int getStart() {
            return 0;
        }

        @Override
        public void doOnClick(View v, int rowId) {
            // The cell position maps to a period key, which Period turns into the start and end
            // Calendars.
            long index = mPresetRengesPostions.get(rowId);
            Calendar rangeStart = Period.getPeriodStart((int) index);
            Calendar rangeEnd = Period.getPeriodEnd((int) index);
            setRange(rangeStart, rangeEnd);
        }

        @Override
        public boolean doLongOnClick(View v, int rowId) {
            return true;
        }

        @Override
        public boolean supportLongClick() {
            return false;
        }

        @Override
        public CharSequence getName(int rowId, int i, int j) {
            // A key with no name falls back to the cell position.
            long index = mPresetRengesPostions.get(rowId);
            CharSequence name = mPresetRanges.get(index);
            return name == null ? String.valueOf(rowId) : name;
        }

        @Override
        public void applyStyle(TextView item, int k, int i, int j) {

        }
    }

    //endregion

    //region #Setters & getters

    protected View getContentView() {
        // Null until the dialog has been shown at least once.
        return mContentView;
    }


    private void initializeListeners() {

        // Each tap builds a new content view and a new bottom-sheet dialog.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomDialog(v);
            }
        });
    }

    /**
     * Shows bottom sheet dialog with concrete view.
     *
     * @param v - view from which method is called.
     */
    private void showBottomDialog(View v) {
        // instaniateContentView returns null in this class; the content is whatever the runtime
        // class's implementation returns.
        mContentView = instaniateContentView(getContext(), v);

        // mDialog always points at the newest dialog, which is the one dismissPopupWindow closes.
        mDialog = new BaseBottomSheetDialog(getContext());
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BaseBottomSheetDialog d = (BaseBottomSheetDialog) dialogInterface;
                // expanded state
                d.setState(3);
            }
        });
        mDialog.setOnButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button notifies only when both bounds are set, the same rule as
                // dismissPopupWindow.
                if (mDatesRangeSpinnerListener != null && mRangeStart != null && mRangeEnd != null) {
                    mDatesRangeSpinnerListener.onReady(BaseDatesRangeSpinner.this);
                }
            }
        });
        mDialog.setCancelable(true);
        mDialog.setContentView(mContentView);
        mDialog.show();
    }

    /**
     * Shows popup window with concrete view.
     *
     * @param v              - view from which method is called.
     * @param xPopUpOffset   - x offset (not used).
     * @param yPopUpOffset   - y offset (not used).
     */
    private void showPopup(View v, int xPopUpOffset, int yPopUpOffset) {
        // hide keyboard
        hideKeyboard(getRootContext(), v);

        // initialize popup window if no initialized yet.
        initialize();

        mContentView = instaniateContentView(getRootContext(), v);

        mPopupWindow.setContentView(mContentView);
        mPopupWindow.setFocusable(true);
        if (getRootParent() == null) {
            PopupWindowHelper.preparePopupLayout(mPopupWindow);
            PopupWindowHelper.showAtLocation(mPopupWindow, v, 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else {
            PopupWindowHelper.preparePopupLayout(mPopupWindow);
            PopupWindowHelper.showAtLocation(mPopupWindow, getRootParent(), 0, 0, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }

        final BaseDatesRangeSpinner curSpinner = this;
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mDatesRangeSpinnerListener != null && mRangeStart != null && mRangeEnd != null) {
                    mDatesRangeSpinnerListener.onReady(curSpinner);
                }
            }
        });
    }

    /**
     * @return month of rangeStart, rangeEnd or the current date
     */
    public int getRangeMonth() {
        // Same fallback order as getRangeYear: start, then end, then the current date.
        if (mRangeStart != null) {
            return mRangeStart.get(Calendar.MONTH);
        } else if (mRangeEnd != null) {
            return mRangeEnd.get(Calendar.MONTH);
        } else {
            return Calendar.getInstance().get(Calendar.MONTH);
        }
    }

    /**
     * @return year of rangeStart, rangeEnd or the current date
     */
    public int getRangeYear() {
        // The start wins over the end, so a range crossing a year boundary gives the week, month,
        // quarter and half-year grids the start's year.
        if (mRangeStart != null) {
            return mRangeStart.get(Calendar.YEAR);
        } else if (mRangeEnd != null) {
            return mRangeEnd.get(Calendar.YEAR);
        } else {
            return Calendar.getInstance().get(Calendar.YEAR);
        }
    }


    /**
     * @return Calendar
     */
    @SuppressWarnings("SameParameterValue")
    private Calendar cloneCalendar(Calendar calendar) {
        // Only the instant is copied into a Calendar from Calendar.getInstance(), so the copy uses
        // the default zone and locale, not the source's. Null in gives null out.
        Calendar calendarClone = null;
        if (calendar != null) {
            calendarClone = Calendar.getInstance();
            calendarClone.setTimeInMillis(calendar.getTimeInMillis());
        }
        return calendarClone;
    }

    /**
     * @return Calendar
     */
    public Calendar cloneRangeStart() {
        // A copy the caller may change freely, unlike getRangeStart.
        return cloneCalendar(mRangeStart);
    }

    /**
     * Returns the live object; changing it alters the range without refreshing the text.
     */
    public Calendar getRangeStart() {
        return mRangeStart;
    }

    /**
     * @return Calendar
     */
    public Calendar cloneRangeEnd() {
        return cloneCalendar(mRangeEnd);
    }

    public Calendar getRangeEnd() {
        return mRangeEnd;
    }

    /**
     * @param listenner - set on draw listenner
     */
    public void setOnDrawListenner(OnDrawListenner listenner) {
        // Invoked from onDraw after the view has drawn itself.
        mOnDrawListenner = listenner;
    }

    /**
     * @return PopupWindow
     */
    protected PopupWindow getPopupWindow() {
        // May be null, since only initialize creates the popup.
        return mPopupWindow;
    }

    public void setRangeStartActive(boolean active) {
        // Does not refresh the text; the label reflects the new flag only on the next refreshText,
        // for example through setRange.
        mRangeStartActive = active;
    }

    public boolean getRangeStartActive() {
        return mRangeStartActive;
    }

    public void setRangeEndActive(boolean active) {
        mRangeEndActive = active;
    }

    public boolean getRangeEndActive() {
        return mRangeEndActive;
    }
    //endregion


    //region #Listeners & Callbacks
    /**
     * Helper class for dispatching data range change
     */
    public interface DatesRangeSpinnerListener {

        /**
         * @param w - the sender of event.
         */
        void onReady(BaseDatesRangeSpinner w);
    }
    //endregion

    protected boolean isRangeSupported() {
        // Passed as openEnded by refreshText; true here, so a range with no usable bound reads as
        // open on both sides.
        return true;
    }

    /**
     * Supplies the dialog content for showBottomDialog; returns null in this class.
     */
    protected View instaniateContentView(Context context, View v) {
        return null;
    }
}
