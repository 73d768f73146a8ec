/*
 * Adds a dates-range pager to the searchable list view and keeps it in step with the adapter's
 * filters in both directions. When the content view is set up, the pager is seeded from the
 * adapter's current filters. After that, whenever a range spinner reports ready or the user moves
 * to another page, that spinner's range is written into the adapter's filters and the data is
 * reloaded. In the other direction, setFilters pushes newly set filters back into the pager.
 * Layouts without a datesRange view get none of this, and setRange then does nothing.
 */
package bme.activity.viewslist;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.IListAdapter;
import bme.database.filter.BZFilters;
import bme.ui.calendar.BaseDatesRangeSpinner;
import bme.ui.calendar.DatesRangeViewPager;

public abstract class RangedListPagerView extends SearchableListPagerView {
    private DatesRangeViewPager mDatesRange;

    public RangedListPagerView(Context context) {
        super(context);
    }

    /**
     * Writes the spinner's range into the adapter's own filter object in place, so callers must
     * call refreshData afterwards for the list to show it. Subclasses may override this to change
     * how a range is applied.
     */
    protected void applyRange(BaseDatesRangeSpinner rangeSpinner, IListAdapter adapter) {
        BZFilters filters = adapter.getFilters();
        rangeSpinner.applyToFilters(filters);
    }

    @Override
    protected void setupContentView(View view) {
        super.setupContentView(view);
        mDatesRange = view.findViewById(R.id.datesRange);
        if(mDatesRange != null) {
            // The pager is seeded from the current filters before any listener is attached, so its
            // initial range matches what the adapter already shows.
            mDatesRange.setRange(getAdapter().getFilters());
            mDatesRange.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener() {
                @Override
                public void onReady(BaseDatesRangeSpinner rangeSpinner) {
                    applyRange(rangeSpinner, getAdapter());
                    getAdapter().refreshData();
                }
            });
            mDatesRange.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Page changes are acted on only when the pager reports
                    // getNotifyDataSetChanged. A position with no spinner returns null and is
                    // skipped, which leaves the filters unchanged.
                    if(mDatesRange.getNotifyDataSetChanged()) {
                        BaseDatesRangeSpinner rangeSpinner = mDatesRange.getSpinner(position);
                        if(rangeSpinner != null) {
                            applyRange(rangeSpinner, getAdapter());
                            getAdapter().refreshData();
                        }
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    @Override
    public void setRange(BZFilters filters) {
        if(mDatesRange != null) {
            mDatesRange.setRange(filters);
        }
    }

    @Override
    public void setFilters(BZFilters filters) {
        super.setFilters(filters);
        // The superclass receives the filters first, then the same object is mirrored into the
        // pager so the visible range matches it.
        setRange(filters);
    }
}
