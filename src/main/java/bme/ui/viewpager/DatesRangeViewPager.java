/*
 * Swipeable pager of date-range spinners: each page holds the current range shifted by whole
 * periods, so swiping steps back or forward through ranges of equal length. The outer class keeps
 * the range, its active flags, a history of replaced ranges and the listener. The inner adapter
 * reads that state to size itself and build spinners, and caches them by position so a new page
 * can derive its range from a neighbour. A range chosen in a spinner flows back through setRange,
 * which rebuilds every page.
 */
package bme.ui.viewpager;

import android.content.Context;
import android.content.res.TypedArray;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.ui.ranges.CustomRanges;
import bme.ui.spinner.BaseDatesRangeSpinner;
import bme.ui.spinner.DatesRangeSpinner;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.TimeZone;

public class DatesRangeViewPager extends ViewPager {

    /**
     * Page count when both range ends are set and active; the pager then starts at page 500, so
     * about 500 swipes are possible either way.
     */
    private static int MAX_COUNT = 1000;
    DatesRangeViewPagerAdapter mAdapter;
    public Calendar mRangeStart;
    public Calendar mRangeEnd;
    private boolean mRangeStartActive;
    private boolean mRangeEndActive;
    private View mRootParent;
    /**
     * Shared with every spinner the adapter builds; setRange adds each replaced range to it.
     */
    private CustomRanges mHistoryRanges;
    private int mTextAppearanceResourceId;
    private AttributeSet mAttributeSet;
    private Context mContext;
    private BaseDatesRangeSpinner.DatesRangeSpinnerListener mDatesRangeSpinnerListener;
    /**
     * Holds the notify argument of the setRange call in progress and is reset to true when that
     * call ends.
     */
    private boolean mNotifyDataSetChanged;
    private ViewPagerDraw mViewPagerDraw;

    public DatesRangeViewPager(Context context) {
        super(context);
        mNotifyDataSetChanged = true;
        mContext = context;
        mViewPagerDraw = new ViewPagerDraw(context);
        mHistoryRanges = new CustomRanges();
        mAdapter = new DatesRangeViewPagerAdapter();
        setAdapter(mAdapter);
    }

    public DatesRangeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mAttributeSet = attrs;

        mHistoryRanges = new CustomRanges();

        TypedArray ta = mContext.obtainStyledAttributes(mAttributeSet, new int[]{
                android.R.attr.textAppearance
        });
        mTextAppearanceResourceId = ta.getResourceId(0, 0);
        ta.recycle();

        mNotifyDataSetChanged = true;

        if (!isInEditMode()) {
            mViewPagerDraw = new ViewPagerDraw(context);
            mAdapter = new DatesRangeViewPagerAdapter();
            setAdapter(mAdapter);
        }
    }

    /**
     * True except while a setRange call runs, when it returns that call's notify argument, e.g.
     * false for a range taken from filters.
     */
    public boolean getNotifyDataSetChanged() {
        return mNotifyDataSetChanged;
    }

    /**
     * Copies only hour and minute into both ends, creating current-time calendars for missing
     * ends; the adapter is not notified, so built spinners keep their ranges.
     */
    protected void setRangeTime(Calendar time) {
        if (mRangeStart == null) {
            mRangeStart = Calendar.getInstance();
        }
        if (mRangeEnd == null) {
            mRangeEnd = Calendar.getInstance();
        }
        mRangeStart.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        mRangeStart.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        mRangeEnd.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        mRangeEnd.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
    }

    protected void setRange(Calendar rangeStart, Calendar rangeEnd,
                            boolean mRangeStartActive,
                            boolean mRangeEndActive,
                            boolean notifyDataSetChanged) {

        // Records the range about to be replaced, formatted with the old active flags, before the
        // fields are overwritten.
        String range = BaseDatesRangeSpinner.getFornattedRange(mContext, mRangeStart, mRangeEnd, this.mRangeStartActive, this.mRangeEndActive, true);
        mHistoryRanges.add(range, mRangeStart, mRangeEnd);

        mRangeStart = rangeStart;
        mRangeEnd = rangeEnd;

        this.mRangeStartActive = mRangeStartActive;
        this.mRangeEndActive = mRangeEndActive;
        mNotifyDataSetChanged = notifyDataSetChanged;
        // The adapter override clears the spinner cache and every page reports POSITION_NONE, so
        // all pages are rebuilt from the new range.
        mAdapter.notifyDataSetChanged();
        // Only a range with both ends set and active can be stepped through, so only then do
        // arrows show.
        if ((mRangeStart != null) && (mRangeEnd != null) && (this.mRangeStartActive) && (this.mRangeEndActive)) {
            mViewPagerDraw.setDrawArrows(true);
            //Устанавливаем посередине чтобы можно было двигать влево и вправо
            int currentItem = getCurrentItem();
            // Jumps to the middle only near the left edge, so a range chosen on a middle page
            // keeps the user's position.
            if (currentItem < 10) {
                setCurrentItem(MAX_COUNT / 2);
            }
        } else {
            mViewPagerDraw.setDrawArrows(false);
            // With a single page ViewPager clamps this to page 0.
            setCurrentItem(1);
        }
        mNotifyDataSetChanged = true;
    }

    public void setDatesRangeSpinnerListener(BaseDatesRangeSpinner.DatesRangeSpinnerListener datesRangeSpinnerListener) {
        this.mDatesRangeSpinnerListener = datesRangeSpinnerListener;
    }


    private Calendar getFilterCalendarValue(BZFilter BZFilter) {
        return BZFilter != null ? (Calendar) BZFilter.getValue() : null;
    }

    private boolean getFilterActive(BZFilter BZFilter) {
        return BZFilter != null ? BZFilter.getActive() : false;
    }

    /**
     * Start comes from the mDateTime filter and end from mDateTime_01; a missing filter gives a
     * null, inactive end, leaving the pager on one page.
     */
    public void setRange(BZFilters filters) {
        BZFilter dateTimeBZFilter = filters.getFilter("mDateTime");
        BZFilter dateTime_01BZFilter = filters.getFilter("mDateTime_01");
        setRange(getFilterCalendarValue(dateTimeBZFilter), 
                 getFilterCalendarValue(dateTime_01BZFilter), 
                 getFilterActive(dateTimeBZFilter), 
                 getFilterActive(dateTime_01BZFilter), false);
    }

    public BaseDatesRangeSpinner getCurrentSpinner() {
        return getSpinner(getCurrentItem());
    }

    /**
     * Only spinners currently instantiated are cached; any other position gives null.
     */
    public BaseDatesRangeSpinner getSpinner(int position) {
        LinkedHashMap<Integer, BaseDatesRangeSpinner> spinners = mAdapter.mSpinners;
        return spinners.get(position);
    }

    /**
     * Builds a spinner from the pager's attributes, inflating a layout if that constructor throws;
     * subclasses override it.
     */
    protected BaseDatesRangeSpinner createSpinnerInstance(Context context, AttributeSet attrs) {
        DatesRangeSpinner spinner;
        try {
            spinner = new DatesRangeSpinner(context, attrs);
        } catch (Exception e) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            spinner = (DatesRangeSpinner) inflater.inflate(R.layout.spinner_date_range_spinner, null, false);
        }
        return spinner;
    }

    public void disableScroll() {
        ViewParent p = this.getParent();
        while (p != null) {
            // ask every parent not to intercept touch events
            p.requestDisallowInterceptTouchEvent(true);

            p = p.getParent();
        }
    }

    public void enableScroll() {
        ViewParent p = this.getParent();
        while (p != null) {
            // allow every parent to intercept touch events again
            p.requestDisallowInterceptTouchEvent(false);
            p = p.getParent();
        }
    }

    /**
     * On touch down all ancestors are barred from intercepting so a horizontal swipe stays with
     * the pager; touch up releases them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                disableScroll();
                break;
            case MotionEvent.ACTION_UP:
                enableScroll();
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setRootParent(View rootParent) {
        this.mRootParent = rootParent;
    }

    public View getRootParent() {
        return mRootParent;
    }

    /**
     * Pages are spinners cached in mSpinners by position; each new page takes its range from an
     * already built neighbour, shifted by one period.
     */
    private class DatesRangeViewPagerAdapter extends PagerAdapter {

        private LinkedHashMap<Integer, BaseDatesRangeSpinner> mSpinners = new LinkedHashMap<>();

        public void notifyDataSetChanged() {
            mSpinners.clear();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One fixed page unless both ends are set and active.
            return (mRangeStart == null || mRangeEnd == null || !mRangeStartActive || !mRangeEndActive) ? 1 : MAX_COUNT;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and re-instantiate every page on
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }

        /**
         * Copies the instant into a new Calendar so spinners never share the pager's range
         * objects; null stays null.
         */
        private Calendar cloneCalendar(Calendar source) {

            Calendar result = null;
            if (source != null) {
                result = Calendar.getInstance();
                result.setTimeInMillis(source.getTimeInMillis());
            }
            return result;
        }

        private BaseDatesRangeSpinner getItem(int position) {

            BaseDatesRangeSpinner spinner = createSpinnerInstance(mContext, mAttributeSet);
            spinner.setRootParent(mRootParent);
            spinner.setHistoryRanges(mHistoryRanges);
            if (mTextAppearanceResourceId > 0)
                spinner.setTextAppearance(mContext, mTextAppearanceResourceId);

            spinner.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener() {
                @Override
                public void onReady(BaseDatesRangeSpinner spinner) {
                    // Only with an outer listener set does the spinner's range become the pager's:
                    // setRange rebuilds all pages, then the listener gets the spinner.
                    if (mDatesRangeSpinnerListener != null) {
                        // Передаем нашему слушателю
                        Calendar rangeStart = spinner.cloneRangeStart();
                        Calendar rangeEnd = spinner.cloneRangeEnd();
                        setRange(rangeStart, rangeEnd, spinner.getRangeStartActive(), spinner.getRangeEndActive(), true);
                        mDatesRangeSpinnerListener.onReady(spinner);
                    }
                }
            });

            spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            Calendar rangeStartCalendar = null;
            Calendar rangeEndCalendar = null;

            // Neighbour first: e.g. page 501 gets page 500's range shifted forward; with no page
            // 500, page 502's range shifted back.
            BaseDatesRangeSpinner definedSpinner = mSpinners.get(position - 1);
            //Если предыдущий Spinner определен, то берем его диапазон и сдвигаем вперед.
            if (definedSpinner != null) {
                rangeStartCalendar = definedSpinner.cloneRangeStart();
                rangeEndCalendar = definedSpinner.cloneRangeEnd();
                shiftRange(rangeStartCalendar, rangeEndCalendar, 1);
            } else {
                definedSpinner = mSpinners.get(position + 1);
                //Если следующий Spinner определен, то берем его диапазон и сдвигаем назад.
                if (definedSpinner != null) {
                    rangeStartCalendar = definedSpinner.cloneRangeStart();
                    rangeEndCalendar = definedSpinner.cloneRangeEnd();
                    shiftRange(rangeStartCalendar, rangeEndCalendar, -1);
                }
            }
            // No built neighbour, as for the first page after a rebuild, so the pager's own range
            // is copied.
            if (definedSpinner == null) {
                rangeStartCalendar = cloneCalendar(mRangeStart);
                rangeEndCalendar = cloneCalendar(mRangeEnd);
            }

            spinner.setRangeStartActive(mRangeStartActive);
            spinner.setRangeEndActive(mRangeEndActive);
            spinner.setRange(rangeStartCalendar, rangeEndCalendar);
            return spinner;
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            BaseDatesRangeSpinner spinner = mSpinners.get(position);
            if (spinner == null) {
                spinner = getItem(position);
                mSpinners.put(position, spinner);
            }

            ((ViewPager) collection).addView(spinner, 0);
            return spinner;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Dropping the cache entry means a page swiped back into view is rebuilt from its
            // neighbours.
            mSpinners.remove(position);
            ((ViewPager) container).removeView((View) object);
        }

        //utility method
        private long daysDiff(long millisStart, long millisEnd) {
            // Zone offsets turn both instants into local wall-clock time, so a daylight-saving
            // change inside the range does not alter the day count.
            long localStart = millisStart + TimeZone.getDefault().getOffset(millisStart);
            long localEnd = millisEnd + TimeZone.getDefault().getOffset(millisEnd);
            // Truncated whole days plus one gives an inclusive count: midnight to 23:59 six days
            // later is 6.99 days, truncated to 6, so 7.
            return 1 + (long) ((double) (localEnd - localStart) / (1000 * 60 * 60 * 24));
        }

        //utility method
        private int monthsDiff(Calendar rangeStart, Calendar rangeEnd) {
            // Inclusive count of calendar months touched, ignoring days: first to third month of
            // one year gives 1 + 0 + 2 = 3.
            int year1 = rangeStart.get(Calendar.YEAR);
            int year2 = rangeEnd.get(Calendar.YEAR);
            int month1 = rangeStart.get(Calendar.MONTH);
            int month2 = rangeEnd.get(Calendar.MONTH);
            return 1 + (year2 - year1) * 12 + (month2 - month1);
        }

        /**
         * Moves both calendars in place by one range length in the given direction, 1 or -1; a
         * null end leaves both unchanged.
         */
        private void shiftRange(Calendar rangeStart, Calendar rangeEnd, int direction) {

            if ((rangeStart != null) && (rangeEnd != null)) {
                long millisStart = rangeStart.getTimeInMillis();
                long millisEnd = rangeEnd.getTimeInMillis();
                int days = (int) daysDiff(millisStart, millisEnd);

                int rangeStartDay = rangeStart.get(Calendar.DAY_OF_MONTH);
                int rangeEndDay = rangeEnd.get(Calendar.DAY_OF_MONTH);
                int actualMinimumStart = rangeStart.getActualMinimum(Calendar.DAY_OF_MONTH);
                int actualMaximumEnd = rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH);

                // A range from a month's first day to a month's last day, such as a quarter, moves
                // by whole months; any other by its day count.
                boolean isMonth = ((rangeStartDay == actualMinimumStart) && (rangeEndDay == actualMaximumEnd));
                if (isMonth) {
                    int months = direction * monthsDiff(rangeStart, rangeEnd);
                    rangeStart.add(Calendar.MONTH, months);
                    rangeEnd.add(Calendar.MONTH, months);
                    // Restores the month end that adding months can cut short: a range ending
                    // February 28 moved forward lands on March 28, so it becomes 31.
                    rangeEnd.set(Calendar.DAY_OF_MONTH, rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                }

                if (!isMonth) {
                    // E.g. a seven-day week moves seven days; days is the inclusive count from
                    // daysDiff.
                    rangeStart.add(Calendar.DAY_OF_YEAR, days * direction);
                    rangeEnd.add(Calendar.DAY_OF_YEAR, days * direction);
                }
            }
        }
    }
}
