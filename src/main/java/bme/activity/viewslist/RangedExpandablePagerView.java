/*
 * Adds a dates-range pager to the expandable page. After base setup it hides the range view when
 * the adapter does not support range selection. Otherwise it seeds the range view from the
 * adapter's filters and reloads data when a range becomes ready or a new page is selected. Each
 * reload writes the spinner's range into the adapter's filters, calls the omRangeApplied hook and
 * then refreshes asynchronously.
 */
package bme.activity.viewslist;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilters;
import bme.ui.calendar.BaseDatesRangeSpinner;
import bme.ui.calendar.DatesRangeViewPager;

public abstract class RangedExpandablePagerView extends ExpandablePagerView {
    /**
     * Null until setupContentView runs, so setRange does nothing before then.
     */
    private DatesRangeViewPager mDatesRange;

    public RangedExpandablePagerView(Context context) {
        super(context);
    }

    @Override
    protected void setupContentView(View view) {
        super.setupContentView (view);

        mDatesRange = (DatesRangeViewPager) view.findViewById(R.id.datesRange);

        if ((getAdapter() != null) && !getAdapter().isRangeSelectionSupported ()) {
            mDatesRange.setVisibility(View.GONE);
        } else {
            mDatesRange.setRange(getAdapter().getFilters());
            mDatesRange.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener() {
                @Override
                public void onReady(BaseDatesRangeSpinner spinner) {
                    // Filters are updated before the hook and the reload, so both see the new
                    // range.
                    spinner.applyToFilters (getAdapter().getFilters());

                    omRangeApplied (spinner);
                    final ProgressBar progressBar = (ProgressBar) getContentView().findViewById(R.id.bottom_sheet_progress_bar);
                    getAdapter().refreshDataAsync(progressBar);
                }
            });

            mDatesRange.addOnPageChangeListener (new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // A page change reloads only while getNotifyDataSetChanged is true and a
                    // spinner exists for that position; otherwise the filters stay as they were.
                    if (mDatesRange.getNotifyDataSetChanged()) {
                        BaseDatesRangeSpinner spinner = mDatesRange.getSpinner (position);
                        if (spinner != null) {

                            spinner.applyToFilters (getAdapter().getFilters());

                            omRangeApplied (spinner);

                            final ProgressBar progressBar = (ProgressBar) getContentView().findViewById(R.id.bottom_sheet_progress_bar);
                            getAdapter().refreshDataAsync(progressBar);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    @Override
    public void setFilters(BZFilters filters) {
        // The adapter gets the new filters first, then the range view is moved to match them.
        super.setFilters(filters);

        setRange (filters);
    }

    @Override
    public void setRange(BZFilters filters) {
        if (mDatesRange != null) {
            mDatesRange.setRange(filters);
        }
    }

    /**
     * Empty hook for subclasses. It runs after the spinner's range is written into the filters and
     * before the data reload starts.
     */
    protected void omRangeApplied (BaseDatesRangeSpinner spinner) {
    }

    public DatesRangeViewPager getDatesRangeSpinner () {
        return mDatesRange;
    }
}
