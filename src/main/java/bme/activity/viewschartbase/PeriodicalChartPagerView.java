/*
 * Adds a report period choice to a tunable chart view. The period is held as a ReportGroup whose
 * id is written into the report items' mode, and it can come from the items' current mode or a
 * fixed fallback at construction, from saved settings, or from the second spinner. Picking a
 * period in the spinner starts an async reload. The tunable base's mode hooks are mapped onto the
 * report items, and charts are built from series instead of entries.
 */
package bme.activity.viewschartbase;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.basereports.ExpandableReportItems;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.ReportGroup;
import bme.database.virtualobjects.ReportGroups;
import bme.database.virtualobjects.Sortings;
import bme.ui.objectview.ObjectSpinner;

import com.github.mikephil.charting.charts.Chart;

import org.json.JSONObject;

abstract public class PeriodicalChartPagerView extends TunableChartPagerView
{
	private BZNamedObject mReportPeriod;
	private ObjectSpinner mSpinnerPeriod;

	/**
	 * super has already run createReportItems, so getExpandableReportItems is usable here; without
	 * items a fixed fallback id selects the period.
	 */
	public PeriodicalChartPagerView(Context context)
	{
		super(context);

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		mReportPeriod = new ReportGroup();
		ExpandableReportItems expandableReportItems = getExpandableReportItems();
		if (expandableReportItems != null)
			mReportPeriod.selectAsNamedObject(dbHelper, expandableReportItems.getMode());
		else
			mReportPeriod.selectAsNamedObject(dbHelper, 2131756532L);
	}

	/**
	 * Acts only when settings exist and activeSubgroup maps to a positive resource id (optInt
	 * yields 0 for a missing key). If the spinner is not created yet, setupContentView later shows
	 * mReportPeriod, so either call order ends with a matching spinner.
	 */
	@Override
	public void loadSettings(DatabaseHelper dbHelper, ListViewSetting setting, BZFilters filters,
		JSONObject settings, Sortings sortings)
	{
		super.loadSettings(dbHelper, setting, filters, settings, sortings);
		if (settings != null)
		{
			ExpandableReportItems expandableReportItems = getExpandableReportItems();
			int periodResourceID = BZStableIds.getResourceId(settings.optInt("activeSubgroup"));

			if (periodResourceID > 0)
			{
				mReportPeriod.selectAsNamedObject(dbHelper, periodResourceID);
				expandableReportItems.setMode(periodResourceID);

				if (mSpinnerPeriod != null)
				{
					mSpinnerPeriod.setObject(mReportPeriod);
				}
			}
		}
	}

	@Override
	protected void setupContentView(final View contentView)
	{
		super.setupContentView(contentView);

		// The first-level spinner's popup lists groups in mode 1 with folders, and the period
		// spinner lists mode 2. Both return null parent filters, and both cast the list to
		// ReportGroups.
		ObjectSpinner spinnerGroup = contentView.findViewById(R.id.reportFirstLevelGroup);
		spinnerGroup.setObjectSpinnerOnPreparePopupListener(new ObjectSpinner.ObjectSpinnerOnPreparePopupListener()
		{
			@Override
			public BZFilters onGetOriginalParentFilters()
			{
				return null;
			}

			@Override
			public BZFilters onSetParentFilters()
			{
				return null;
			}

			@Override
			public void onPreparePopupAdapter(BZNamedObjects lbItems)
			{
				ReportGroups reportGroups = (ReportGroups) lbItems;
				if (reportGroups != null)
				{
					reportGroups.setMode(1);
					reportGroups.setFoldersSupported(true);
				}
			}
		});

		mSpinnerPeriod = contentView.findViewById(R.id.reportSecondLevelGroup);
		mSpinnerPeriod.setObject(mReportPeriod);
		mSpinnerPeriod.setObjectSpinnerOnPreparePopupListener(new ObjectSpinner.ObjectSpinnerOnPreparePopupListener()
		{
			@Override
			public BZFilters onGetOriginalParentFilters()
			{
				return null;
			}

			@Override
			public BZFilters onSetParentFilters()
			{
				return null;
			}

			@Override
			public void onPreparePopupAdapter(BZNamedObjects lbItems)
			{
				ReportGroups reportGroups = (ReportGroups) lbItems;
				if (reportGroups != null)
				{
					reportGroups.setMode(2);
				}
			}
		});
		// The chosen object's id, narrowed to int, becomes the report mode before the reload;
		// nothing happens when there are no report items.
		mSpinnerPeriod.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener()
		{
			@Override
			public void onItemSelected(ObjectSpinner objectSpinner, BZNamedObject namedObject)
			{
				ExpandableReportItems expandableReportItems = getExpandableReportItems();
				if (expandableReportItems != null)
				{
					expandableReportItems.setMode((int) namedObject.getID());

					ProgressBar progressBar = contentView.findViewById(R.id.bottom_sheet_progress_bar);
					refreshDataAsync(progressBar);
				}
			}
		});
	}

	@Override
	protected void applyChartData(Chart<?> chart, ExpandableReportItems expandableReportItems)
	{
		loadEntries(chart, expandableReportItems.getChartSeries(getContext()));
	}

	/* virtual base */
	@Override
	protected int getReportMode()
	{
		// The mapping is crossed: getReportMode reads the items' children mode, while
		// getReportChildrenMode reads the items' mode, which holds the period. Both return -1
		// without items.
		ExpandableReportItems expandableReportItems = getExpandableReportItems();
		if (expandableReportItems != null)
			return expandableReportItems.getChildrensMode();

		return -1;
	}

	@Override
	protected void setReportMode(int reportMode)
	{
		ExpandableReportItems expandableReportItems = getExpandableReportItems();
		if (expandableReportItems != null)
			expandableReportItems.setChildrensMode(reportMode);
	}

	@Override
	protected int getReportChildrenMode()
	{
		ExpandableReportItems expandableReportItems = getExpandableReportItems();
		if (expandableReportItems != null)
			return expandableReportItems.getMode();

		return -1;
	}

	@Override
	protected void setReportShowFolders(boolean showFolders)
	{
		// Does nothing when there are no report items.
		ExpandableReportItems expandableReportItems = getExpandableReportItems();
		if (expandableReportItems != null)
			expandableReportItems.setChildrenShowFolders(showFolders);
	}
}
