/*
 * Adds a swipeable date range to the chart view. The filters given to setFilters seed the range
 * pager. When a range spinner becomes ready, or a page is selected, its range is written into
 * those same filters and an async reload starts.
 */
package bme.activity.viewschartbase;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import biz.velrilix.budgetlib.R;

import bme.database.filter.BZFilters;
import bme.ui.calendar.BaseDatesRangeSpinner;
import bme.ui.calendar.DatesRangeViewPager;

abstract public class RangedChartPagerView extends SettingsChartPagerView
{
	private DatesRangeViewPager mDatesRange;

	public RangedChartPagerView(Context context)
	{
		super(context);
	}

	@Override
	public void setFilters(BZFilters filters)
	{
		// Filters are stored first. Before the content view exists, setRange does nothing, and
		// setupContentView later copies the range from getFilters.
		super.setFilters(filters);
		setRange(filters);
	}

	protected void applyRange(BaseDatesRangeSpinner rangeSpinner)
	{
		// Changes the filters object this view holds, so the reload's query condition picks up the
		// new dates. It needs the content view for the progress bar.
		rangeSpinner.applyToFilters(getFilters());

		final ProgressBar progressBar = getContentView().findViewById(R.id.bottom_sheet_progress_bar);
		refreshDataAsync(progressBar);
	}

	@Override
	protected void setupContentView(final View contentView)
	{
		super.setupContentView(contentView);

		mDatesRange = contentView.findViewById(R.id.datesRange);
		mDatesRange.setRange(getFilters());

		mDatesRange.setDatesRangeSpinnerListener(new BaseDatesRangeSpinner.DatesRangeSpinnerListener()
		{
			@Override
			public void onReady(BaseDatesRangeSpinner datesRangeSpinner)
			{
				applyRange(datesRangeSpinner);
			}
		});
		mDatesRange.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				// A page change reloads only when the pager reports getNotifyDataSetChanged, and
				// it skips positions that have no spinner.
				if (mDatesRange.getNotifyDataSetChanged())
				{
					final BaseDatesRangeSpinner rangeSpinner = mDatesRange.getSpinner(position);
					if (rangeSpinner != null)
					{
						applyRange(rangeSpinner);
					}
				}
			}
		});
	}

	@Override
	public void setRange(BZFilters filters)
	{
		if (mDatesRange != null)
			mDatesRange.setRange(filters);
	}
}
