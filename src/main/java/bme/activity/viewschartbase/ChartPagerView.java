/*
 * Shows a chart on a filterable pager page, with its data queried through a shared
 * ExpandableReportItems collection built from the current filters and custom condition. A refresh
 * runs beforeSelectChartData to clear the chart, selectChartData to run the query, applyChartData
 * to pass entries to the loadEntries hook, afterSelectChartData, and then invalidateChart to
 * redraw. refreshData does all of this on the calling thread. DataLoader splits the work so the
 * query runs in doInBackground and the chart is updated in onPostExecute. Only one loader is kept
 * at a time, and a request made while it is still working is queued as a restart flag.
 * setupContentView must run before any refresh, because it sets mChartView.
 */
package bme.activity.viewschartbase;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import biz.velrilix.budgetlib.R;

import bme.activity.viewsbase.FilterablePagerView;
import bme.database.adapters.BZDataLoader;
import bme.database.adapters.DatabaseHelper;
import bme.database.basereports.ExpandableReportItems;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

abstract public class ChartPagerView extends FilterablePagerView
{
	private Chart<?> mChartView;
	private BZFilters mFilters;
	private String mCustomCondition = "";
	private DataLoader mDataLoader;
	/**
	 * createReportItems runs from this field initializer, during base construction and before any
	 * subclass constructor body or subclass field initializer, so overrides must not rely on
	 * subclass state. The base returns null, and most methods here use this field without a null
	 * check, so subclasses that refresh must return a collection.
	 */
	private ExpandableReportItems mExpandableReportItems = createReportItems();

	public ChartPagerView(Context context)
	{
		super(context);
	}

	protected ExpandableReportItems getExpandableReportItems()
	{
		return mExpandableReportItems;
	}

	protected ExpandableReportItems createReportItems()
	{
		return null;
	}

	@Override
	public void setFilters(BZFilters filters)
	{
		this.mFilters = filters;
	}

	@Override
	public BZFilters getFilters()
	{
		return mFilters;
	}

	/**
	 * Returns an empty string when there are no report items, so callers always get a non-null
	 * condition.
	 */
	public String getFiltersConditions()
	{
		if (mExpandableReportItems != null)
			return mExpandableReportItems.getFiltersCondition(getContext(), mFilters, mCustomCondition);

		return "";
	}

	/**
	 * Sets the master id to this view's id before building the condition, then runs the query into
	 * the shared collection using a new DatabaseHelper. It runs on whichever thread calls it: the
	 * background thread via DataLoader, or the caller's thread via refreshData and
	 * selectDataForReminder.
	 */
	private void selectExpandableReportItems()
	{
		DatabaseHelper helper = new DatabaseHelper(getContext());
		mExpandableReportItems.setMasterId(getId());

		String masterCondition = mExpandableReportItems.getFiltersCondition(getContext(), mFilters, mCustomCondition);
		mExpandableReportItems.getSimpleObjects(helper, mFilters, "", masterCondition);
	}

	private void loadData(Chart<?> chart)
	{
		selectExpandableReportItems();
	}

	/**
	 * Hook that receives the raw entry list; the base does nothing with it, so the chart stays
	 * empty unless a subclass fills it.
	 */
	protected void loadEntries(Chart<?> chart, List entries)
	{

	}

	protected void applyChartData(Chart<?> chart, ExpandableReportItems expandableReportItems)
	{
		loadEntries(chart, expandableReportItems.getChartEntries(getContext()));
	}

	protected void afterSelectChartData()
	{

	}

	protected void selectChartDataForReminder(BZExpandableItems expandableItems)
	{

	}

	/**
	 * In the async path this runs inside doInBackground, so overrides must not touch views.
	 */
	protected void selectChartData(Chart<?> chart)
	{
		loadData(chart);
	}

	/**
	 * Clears old data so the chart never shows stale values while a load is in progress; in the
	 * async path it runs on the UI thread in onPreExecute.
	 */
	protected void beforeSelectChartData(Chart<?> chart)
	{
		if (chart != null)
		{
			chart.setData(null);
		}
	}

	/**
	 * Runs the query on the calling thread and returns the shared collection itself, so a later
	 * refresh overwrites what the caller holds.
	 */
	public BZExpandableItems selectDataForReminder()
	{
		selectExpandableReportItems();

		return mExpandableReportItems;
	}

	@Override
	public void refreshData()
	{
		beforeSelectChartData(mChartView);
		selectChartData(mChartView);
		applyChartData(mChartView, mExpandableReportItems);

		afterSelectChartData();
		invalidateChart(Easing.EasingOption.EaseInSine);
	}

	/**
	 * Handles three cases: no loader starts one, a FINISHED loader is replaced, and a pending or
	 * running loader only gets its restart flag set. Example: two quick refreshes start loader A,
	 * then find A running and flag it; A then discards its result and starts B. In the flag case
	 * the progressBar passed in is ignored.
	 */
	@Override
	public void refreshDataAsync(ProgressBar progressBar)
	{
		if (mDataLoader == null)
		{
			mDataLoader = new DataLoader();
			mDataLoader.setProgressBar(progressBar);
			mDataLoader.executeInParalel();
		}
		else
		{
			if (mDataLoader.getStatus() == AsyncTask.Status.FINISHED)
			{
				mDataLoader = new DataLoader();
				mDataLoader.setProgressBar(progressBar);
				mDataLoader.executeInParalel();
			}
			else
				mDataLoader.setRestartRestartRequired(true);
		}
	}

	public class DataLoader extends BZDataLoader
	{
		/**
		 * Set once onPostExecute starts, so a delayed progress display that fires late does
		 * nothing.
		 */
		private boolean mIsPostExecute;
		private ProgressBar mProgressBar;
		private boolean mRestartRequired = false;

		@Override
		protected Void doInBackground(Void... params)
		{
			mExpandableReportItems.setDataLoadingTask(this);
			selectChartData(mChartView);

			return null;
		}

		/**
		 * A positive delay posts the show on a Handler bound to the calling thread's looper, which
		 * is the UI thread when called from onPreExecute. With 500 ms, a load that finishes sooner
		 * never shows the bar, because the status and flag checks run again when the delay ends.
		 */
		private void showProgressBar(int delay)
		{
			if (delay > 0)
			{
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						if (getStatus() != AsyncTask.Status.FINISHED)
							if (!mIsPostExecute)
								if (mProgressBar != null)
								{
									mProgressBar.setVisibility(View.VISIBLE);
								}
					}
				}, delay);
			}
			else
			{
				if (!mIsPostExecute)
					if (mProgressBar != null)
					{
						mProgressBar.setVisibility(View.VISIBLE);
					}
			}
		}

		@Override
		protected void onPreExecute()
		{
			beforeSelectChartData(mChartView);

			mIsPostExecute = false;
			if (mProgressBar != null)
				showProgressBar(500);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			mIsPostExecute = true;
			// When a restart is flagged, this run's results are neither completed nor applied. The
			// new loader reuses this progress bar and replaces mDataLoader, and the bar stays in
			// its current state until the new loader finishes.
			if (mRestartRequired)
			{
				mDataLoader = new DataLoader();
				mDataLoader.setProgressBar(mProgressBar);
				mDataLoader.executeInParalel();
			}
			else
			{
				// complete selections
				mExpandableReportItems.completeBackgroundSelection();

				// The chart data is built only after completeBackgroundSelection, on the UI
				// thread.
				applyChartData(mChartView, mExpandableReportItems);

				afterSelectChartData();
				// Makes the chart recompute from its new data before invalidateChart animates it.
				mChartView.notifyDataSetChanged();
				invalidateChart(Easing.EasingOption.EaseInSine);
	
				if (mProgressBar != null)
					mProgressBar.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{

		}

		/**
		 * Read by refreshDataAsync callers indirectly: onPostExecute checks it to decide between
		 * restarting and applying results.
		 */
		public void setRestartRestartRequired(boolean restartRequired)
		{
			mRestartRequired = restartRequired;
		}

		@Override
		public boolean getRestartRestartRequired()
		{
			return mRestartRequired;
		}

		public void setProgressBar(ProgressBar progressBar)
		{
			mProgressBar = progressBar;
		}

		public boolean getIsPostExecute()
		{
			return mIsPostExecute;
		}
	}

	/**
	 * Below API 11 it does a plain redraw; otherwise a 500 ms Y-axis animation redraws the chart.
	 * Highlights are cleared in both cases.
	 */
	public void invalidateChart(Easing.EasingOption ease)
	{
		if (Build.VERSION.SDK_INT < 11)
		{
			mChartView.invalidate();
		}
		else
		{
			mChartView.animateY(500, ease);
		}
		mChartView.highlightValues(null);
	}

	/**
	 * A long press toggles value labels on every data set of the chart and always consumes the
	 * event, even when the chart has no data yet.
	 */
	protected Chart<?> createChartView(View view)
	{
		Chart chartView = view.findViewById(R.id.chart);
		chartView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				ChartData chartData = chartView.getData();
				if (chartData != null)
				{
					List<IDataSet<?>> dataSets = chartData.getDataSets();
					for (IDataSet dataSet : dataSets)
					{
						dataSet.setDrawValues(!dataSet.isDrawValuesEnabled());
					}
					chartView.notifyDataSetChanged();
				}
				return true;
			}
		});

		return chartView;
	}

	@Override
	protected void setupContentView(View contentView)
	{
		super.setupContentView(contentView);
		// The chart must exist before refreshDataAsync, since the loader reads mChartView; the
		// first load starts as soon as the view is set up.
		mChartView = createChartView(contentView);

		final ProgressBar progressBar = contentView.findViewById(R.id.bottom_sheet_progress_bar);
		refreshDataAsync(progressBar);

		final SwipeRefreshLayout swipeRefreshlayout = contentView.findViewById(R.id.main_layout);
		swipeRefreshlayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
				R.color.refresh_progress_3);
		swipeRefreshlayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				swipeRefreshlayout.setRefreshing(true);
				refreshDataAsync(progressBar);
				// A zero delay hides the swipe spinner on the next message-loop pass; load
				// progress is shown by the bottom progress bar instead.
				int timeOut = 0;
				swipeRefreshlayout.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						swipeRefreshlayout.setRefreshing(false);
					}
				}, timeOut);
			}
		});
	}

	public String getCustomCondition()
	{
		return mCustomCondition;
	}

	public void setCustomCondition(String customCondition)
	{
		this.mCustomCondition = customCondition;
	}

	/**
	 * Clears highlights 2000 ms later, on a Handler bound to the calling thread's looper.
	 */
	public void clearHighlight(final Chart<?> chart)
	{
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				chart.highlightValues(null);
			}
		}, 2000);
	}
}
