/*
 * A ViewPager whose pages are date-range spinners, so the user can swipe to the previous or next
 * period of the current range. The pager holds the current range and its two active flags. The
 * inner adapter builds each page from a cached neighbouring page shifted by one period, or from
 * the pager range when no neighbour is cached. When both bounds are set and active, the adapter
 * reports many pages and the pager jumps to the middle so the user can swipe both ways. A page
 * that reports ready pushes its range back through setRange, which records the old range in the
 * history and rebuilds every page.
 */
package bme.ui.calendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.ui.ranges.CustomRanges;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.TimeZone;

public class DatesRangeViewPager extends ViewPager {
    public Calendar mRangeStart;
    public Calendar mRangeEnd;
    /**
     * The adapter allows swiping only when both bounds are non-null and both of these flags are
     * true.
     */
    private boolean mRangeStartActive;
    private boolean mRangeEndActive;
    private BaseDatesRangeSpinner.DatesRangeSpinnerListener mDatesRangeSpinnerListener;
    /**
     * Arrow drawer; setRange turns its arrows on or off depending on whether swiping is possible.
     */
    private ViewPagerDraw mViewPagerDraw;
    DatesRangeViewPagerAdapter mAdapter;
    private Context mContext;
    private CustomRanges mHistoryRanges;
    /**
     * Holds the value passed to setRange only while that call rebuilds the pages, and is true at
     * all other times. A reader can therefore tell whether a rebuild came from a page (true) or
     * from filters (false).
     */
    private boolean mNotifyDataSetChanged = true;
    private View mRootParent;
    /**
     * Page count when swiping is possible; setRange starts at MAX_COUNT / 2 = 500, which leaves
     * about 500 pages each way.
     */
    private static int MAX_COUNT = 1000;
    private int mTextAppearanceResourceId;
    private AttributeSet mAttributeSet;

    public boolean getNotifyDataSetChanged() {
        return mNotifyDataSetChanged;
    }

    private class DatesRangeViewPagerAdapter extends PagerAdapter {
        /**
         * Keyed by page position. Entries are added in instantiateItem and removed in destroyItem,
         * so the map holds only the pages the pager currently has; getItem reads neighbours from
         * it.
         */
        private LinkedHashMap<Integer, BaseDatesRangeSpinner> mSpinners = new LinkedHashMap<>();

        @Override
        public void notifyDataSetChanged() {
            // The cache is emptied before the pages are rebuilt. The first rebuilt page then finds
            // no neighbour and takes the new pager range, and its neighbours are derived from that
            // page.
            mSpinners.clear();
            super.notifyDataSetChanged();
        }

        public DatesRangeViewPagerAdapter() {
        }

        @Override
        public int getCount() {
            // A partial or open range gets a single page, so it cannot be swiped.
            if (mRangeStart != null && mRangeEnd != null && mRangeStartActive && mRangeEndActive)
                return MAX_COUNT;
            else
                return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the spinner view itself as the page key.
            return view.equals(o);
        }

        /**
         * Copies only the instant into a Calendar.getInstance(), so the result uses the default
         * zone rather than the source's zone; null stays null.
         */
        private Calendar cloneCalendar(Calendar src) {
            Calendar result = null;
            if (src != null) {
                result = Calendar.getInstance();
                result.setTimeInMillis(src.getTimeInMillis());
            }
            return result;
        }

        /**
         * Builds a new spinner set up like the pager (root parent, history, text appearance),
         * hooks up its ready callback, and then gives it a range derived from its neighbours.
         */
        private BaseDatesRangeSpinner getItem(int position) {
            BaseDatesRangeSpinner spinner = createSpinnerInstance(mContext, mAttributeSet);

            spinner.setRootParent(mRootParent);
            spinner.setHistoryRanges(mHistoryRanges);

            if (mTextAppearanceResourceId > 0)
                spinner.setTextAppearance(mContext, mTextAppearanceResourceId);

            spinner.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener() {
                @Override
                public void onReady(BaseDatesRangeSpinner spinner) {
                    // The range is pushed back only when an outside listener is registered;
                    // without one, changes on a page do not reach the pager range.
                    if (DatesRangeViewPager.this.mDatesRangeSpinnerListener != null) {
                        Calendar rangeStart = spinner.cloneRangeStart();
                        Calendar rangeEnd = spinner.cloneRangeEnd();

                        // Passing true marks this rebuild as coming from a page; setRange then
                        // rebuilds every page around this range before the outside listener is
                        // told.
                        DatesRangeViewPager.this.setRange(rangeStart, rangeEnd, spinner.getRangeStartActive(), spinner.getRangeEndActive(), true);
                        DatesRangeViewPager.this.mDatesRangeSpinnerListener.onReady(spinner);
                    }
                }
            });

            spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Derive the range from a neighbouring page, shifted by one period; otherwise use the pager's range
            Calendar rangeStart = null;
            Calendar rangeEnd = null;
            // The previous page is preferred. For example, page 501 with page 500 cached gets page
            // 500's range shifted forward by one period.
            BaseDatesRangeSpinner prevSpinner = mSpinners.get(position - 1);
            if (prevSpinner != null) {
                rangeStart = prevSpinner.cloneRangeStart();
                rangeEnd = prevSpinner.cloneRangeEnd();
                shiftRange(rangeStart, rangeEnd, 1);
            } else {
                BaseDatesRangeSpinner nextSpinner = mSpinners.get(position + 1);
                if (nextSpinner != null) {
                    rangeStart = nextSpinner.cloneRangeStart();
                    rangeEnd = nextSpinner.cloneRangeEnd();
                    shiftRange(rangeStart, rangeEnd, -1);
                } else {
                    // Neither neighbour is cached, as for the first page built after a rebuild.
                    rangeStart = cloneCalendar(mRangeStart);
                    rangeEnd = cloneCalendar(mRangeEnd);
                }
            }

            spinner.setRangeStartActive(mRangeStartActive);
            spinner.setRangeEndActive(mRangeEndActive);
            spinner.setRange(rangeStart, rangeEnd);

            return spinner;
        }

        /**
         * Counts the months from d1's month to d2's month, both included. From January to March
         * 2024: (2024*12+2) - (2024*12+0) + 1 = 3.
         */
        private int monthsDiff(Calendar d1, Calendar d2) {
            int diff = d2.get(Calendar.YEAR) * 12 + d2.get(Calendar.MONTH) - (d1.get(Calendar.YEAR) * 12 + d1.get(Calendar.MONTH)) + 1;
            return diff;
        }

        /**
         * Moves both bounds in place by the range's own length, forward for mode 1 and backward
         * for mode -1. A range of 10–16 March (7 days) moved forward becomes 17–23 March.
         */
        private void shiftRange(Calendar rangeStart, Calendar rangeEnd, int mode) {
            if (rangeStart != null && rangeEnd != null) {
                int diff = (int) daysDiff(rangeStart.getTimeInMillis(), rangeEnd.getTimeInMillis());

                boolean isMonthSelected = false;
                int startDayOfMonth = rangeStart.get(Calendar.DAY_OF_MONTH);
                int endDayOfMonth = rangeEnd.get(Calendar.DAY_OF_MONTH);
                int actualStartDayOfMonth = rangeStart.getActualMinimum(Calendar.DAY_OF_MONTH);
                int actualEndDayOfMonth = rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH);
                // True when the range starts on the first day of a month and ends on the last day
                // of a month, which includes spans of several months such as 1 January to 31
                // March.
                isMonthSelected = (startDayOfMonth == actualStartDayOfMonth) && (endDayOfMonth == actualEndDayOfMonth);

                if (isMonthSelected) {
                    int monthsDiff = monthsDiff(rangeStart, rangeEnd) * mode;

                    rangeStart.add(Calendar.MONTH, monthsDiff);
                    rangeEnd.add(Calendar.MONTH, monthsDiff);

                    // Adding months clamps the day, so the end must be snapped back to the month's
                    // end. 1–29 February 2024 moved forward gives an end of 29 March, which is set
                    // to 31 March.
                    rangeEnd.set(Calendar.DAY_OF_MONTH, rangeEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                } else {
                    int duration = diff * mode;

                    rangeStart.add(Calendar.DAY_OF_YEAR, duration);
                    rangeEnd.add(Calendar.DAY_OF_YEAR, duration);
                }
            }
        }

        /**
         * Adds the default zone's offset at each instant, so a daylight-saving change inside the
         * range does not shift the count. The result is truncated and then 1 is added, so both
         * ends count: 10 March 00:00 to 16 March 23:59 gives 6.99, then 6, then 7.
         */
        private long daysDiff(long tmStart, long tmEnd) {
            TimeZone tz = TimeZone.getDefault();
            double diff = (tmEnd + tz.getOffset(tmEnd)) - (tmStart + tz.getOffset(tmStart));
            double days = diff / (24 * 60 * 60 * 1000.0);
            return (long) days + 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reuses the cached spinner for this position, if there is one.
            BaseDatesRangeSpinner spinner = mSpinners.get(position);
            if (spinner == null) {
                spinner = getItem(position);
                mSpinners.put(position, spinner);
            }
            ((ViewPager) container).addView(spinner, 0);
            return spinner;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Keeps the cache limited to the pages the pager still holds.
            mSpinners.remove(position);
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and re-create all pages.
            return POSITION_NONE;
        }
    }

    /**
     * Expects the filter's value to be a Calendar; a missing filter gives a null bound.
     */
    private Calendar getFilterCalendarValue(BZFilter filter) {
        Calendar result = null;
        if (filter != null)
            result = (Calendar) filter.getValue();
        return result;
    }

    /**
     * A missing filter counts as inactive.
     */
    private boolean getFilterActive(BZFilter filter) {
        boolean result = false;
        if (filter != null)
            result = filter.getActive();
        return result;
    }

    /**
     * No attributes are given, so the text appearance stays 0 and spinners are created with null
     * attributes.
     */
    public DatesRangeViewPager(Context context) {
        super(context);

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

        // Reads textAppearance from the layout attributes; the result is 0 when it is absent, and
        // getItem applies only positive ids.
        TypedArray a = mContext.obtainStyledAttributes(mAttributeSet, new int[]{
                android.R.attr.textAppearance});
        mTextAppearanceResourceId = a.getResourceId(0, 0);
        a.recycle();

        mNotifyDataSetChanged = true;
        // The arrow drawer and the adapter are created only outside the layout editor preview;
        // setRange relies on both.
        if (!isInEditMode()) {
            mViewPagerDraw = new ViewPagerDraw(context);
            mAdapter = new DatesRangeViewPagerAdapter();
            setAdapter(mAdapter);
        }
    }

    /**
     * Copies the hour and minute of time onto both bounds, creating a missing bound at the current
     * instant. It does not rebuild the pages or change the active flags.
     */
    protected void setRangeTime(Calendar time) {
        if (mRangeStart == null)
            mRangeStart = Calendar.getInstance();
        if (mRangeEnd == null)
            mRangeEnd = Calendar.getInstance();
        mRangeStart.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        mRangeStart.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        mRangeEnd.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        mRangeEnd.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
    }

    protected void setRange(Calendar rangeStart, Calendar rangeEnd, boolean rangeStartActive, boolean rangeEndActive, boolean notifyDataSetChanged) {
        // The history records the range being replaced, under its formatted name, before the
        // fields are overwritten.
        String intervalName = BaseDatesRangeSpinner.getFormattedRange(mContext, mRangeStart, mRangeEnd, mRangeStartActive, mRangeEndActive, true);
        mHistoryRanges.add(intervalName, mRangeStart, mRangeEnd);

        mRangeStart = rangeStart;
        mRangeEnd = rangeEnd;
        mRangeStartActive = rangeStartActive;
        mRangeEndActive = rangeEndActive;
        mNotifyDataSetChanged = notifyDataSetChanged;
        mAdapter.notifyDataSetChanged();
        if (mRangeStart != null && mRangeEnd != null &&
                mRangeStartActive && mRangeEndActive) {
            mViewPagerDraw.setDrawArrows(true);
            // The pager jumps to the middle only when it is near the start, for example from 0 to
            // 500 on the first call. A pager that has already been swiped keeps its position, and
            // its pages are rebuilt around it.
            if (getCurrentItem() < 10) {
                setCurrentItem(MAX_COUNT / 2);
            }
        } else {
            mViewPagerDraw.setDrawArrows(false);
            // With a single page, the ViewPager clamps this to page 0.
            setCurrentItem(1);
        }
        mNotifyDataSetChanged = true;
    }

    public void setDatesRangeSpinnerListener(BaseDatesRangeSpinner.DatesRangeSpinnerListener datesRangeSpinnerListener) {
        this.mDatesRangeSpinnerListener = datesRangeSpinnerListener;
    }

    /**
     * Takes the start bound from the mDateTime filter and the end bound from mDateTime_01. Passing
     * false marks the rebuild as not coming from a page.
     */
    public void setRange(BZFilters filters) {
        BZFilter df = filters.getFilter("mDateTime");
        BZFilter df2 = filters.getFilter("mDateTime_01");

        setRange(getFilterCalendarValue(df),
                getFilterCalendarValue(df2),
                getFilterActive(df),
                getFilterActive(df2),
                false);
    }

    public BaseDatesRangeSpinner getCurrentSpinner() {
        return getSpinner(getCurrentItem());
    }

    /**
     * Returns null when no spinner is cached for that position.
     */
    public BaseDatesRangeSpinner getSpinner(int position) {
        return mAdapter.mSpinners.get(position);
    }

    /**
     * Subclasses may override this to supply another spinner. If constructing one with the
     * attributes throws, a layout is inflated instead, and its root must be a DatesRangeSpinner.
     */
    protected BaseDatesRangeSpinner createSpinnerInstance(Context context, AttributeSet attributeSet) {
        BaseDatesRangeSpinner spinner = null;
        try {
            spinner = new DatesRangeSpinner(context, attributeSet);
        } catch (Exception e) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            spinner = (DatesRangeSpinner) inflater.inflate(R.layout.spinner_date_range_spinner, null, false);
        }
        return spinner;
    }

    /**
     * Asks every ancestor not to intercept touches, so an enclosing scrolling view cannot take
     * over the horizontal swipe.
     */
    public void disableScroll() {
        ViewParent p = getParent();
        while (p != null) {
            p.requestDisallowInterceptTouchEvent(true);
            p = p.getParent();
        }
    }

    public void enableScroll() {
        ViewParent p = getParent();
        while (p != null) {
            p.requestDisallowInterceptTouchEvent(false);
            p = p.getParent();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touch down blocks ancestor interception for the gesture, and touch up lifts the block.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                disableScroll();
                break;
            case MotionEvent.ACTION_UP:
                enableScroll();
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Only spinners created after this call receive the new value.
     */
    public void setRootParent(View rootParent) {
        mRootParent = rootParent;
    }

    public View getRootParent() {
        return mRootParent;
    }

}
