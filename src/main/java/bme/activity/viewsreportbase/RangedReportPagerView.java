/*
 * Adds a dates-range pager to the settings report view. setupContentView finds the
 * DatesRangeViewPager, seeds it from the current filters and listens to it. Two events write the
 * chosen range into the report's filters and reload the data: a spinner reporting ready, or a page
 * being selected while the pager's notify flag is set. setFilters also passes new filters to the
 * pager, so the pager stays in step with the report.
 */
package bme.activity.viewsreportbase;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilters;
import bme.ui.calendar.BaseDatesRangeSpinner;
import bme.ui.calendar.DatesRangeViewPager;

public abstract class RangedReportPagerView extends SettingsReportPagerView {
    private DatesRangeViewPager mDatesRange;

    public RangedReportPagerView(Context context) {
        super(context);
    }

    @Override
    public void setFilters(BZFilters filters) {
        super.setFilters(filters);

        setRange(filters);
    }

    /**
     * Writes the range into the same filters object that getFilters returns, and only then
     * reloads, so the reload sees the new range.
     */
    protected void applyRange(BaseDatesRangeSpinner rangeSpinner) {
        rangeSpinner.applyToFilters(getFilters());
        refreshData();
    }

    @Override
    protected void setupContentView(final View mainView) {
        super.setupContentView(mainView);

        mDatesRange = mainView.findViewById(R.id.datesRange);
        mDatesRange.setRange(getFilters());

        mDatesRange.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener() {
            @Override
            public void onReady(BaseDatesRangeSpinner rangeSpinner) {
                applyRange(rangeSpinner);
            }
        });

        mDatesRange.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page changes apply a range only while the pager's notify flag is set. getSpinner
                // may return null for a page, and such pages are skipped.
                if (mDatesRange.getNotifyDataSetChanged()) {
                    BaseDatesRangeSpinner rangeSpinner = mDatesRange.getSpinner(position);
                    if (rangeSpinner != null)
                        applyRange(rangeSpinner);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void setRange(BZFilters filters) {
        if (mDatesRange != null)
            mDatesRange.setRange(filters);
    }

    public DatesRangeViewPager getDatesRangeSpinner() {
        return mDatesRange;
    }
}
