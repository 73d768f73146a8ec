/*
 * Builds on RangedChartPagerView with spinners for report group, currency, rate calculation and
 * report filters. The constructor picks defaults: the currency id from Profile(-1), the
 * current-rate calculation, and a report group matching the report mode, or the cash-flow menu id
 * when there are no report items. loadSettings applies a saved snapshot by re-selecting the shared
 * Currency, RateCalculation and group objects in place and pushing them to the report items. Each
 * spinner selection updates the report items and reloads data asynchronously.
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
import bme.database.sqlobjects.Currency;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.RateCalculation;
import bme.database.virtualobjects.RateCalculations;
import bme.database.virtualobjects.ReportGroup;
import bme.database.virtualobjects.ReportGroups;
import bme.database.virtualobjects.Sortings;
import bme.ui.calendar.BaseDatesRangeSpinner;
import bme.ui.objectview.ObjectSpinner;
import bme.ui.spinner.FiltersSpinner;

import org.json.JSONObject;

public abstract class TunableChartPagerView extends RangedChartPagerView {

    /**
     * Spinner fields stay null until setupContentView runs, so loadSettings and the filter helpers
     * check them before use.
     */
    private ObjectSpinner mGroupSpinner;
    private FiltersSpinner mFiltersSpinner;
    private ObjectSpinner mCurrencySpinner;
    private ObjectSpinner mRateCalculationSpinner;
    /**
     * These objects are re-selected in place, so the spinners and report items holding them see
     * the change.
     */
    private Currency mCurrency;
    private RateCalculation mRateCalculation;
    private BZNamedObject mReportGroup;

    public TunableChartPagerView(Context pContext) {
        super(pContext);

        DatabaseHelper rDB = new DatabaseHelper(pContext);
        mCurrency = new Currency();
        mRateCalculation = new RateCalculation();
        mCurrency.selectAsNamedObject(rDB, new Profile(-1).getCurrencyId(rDB));
        mRateCalculation.selectAsNamedObject(rDB, RateCalculations.CURRENT_RATE);
        mReportGroup = new ReportGroup();
        ExpandableReportItems rExpandableReportItems = getExpandableReportItems();
        // Report items are told to use currency conversion with the chosen currency and rate
        // calculation.
        if (rExpandableReportItems != null) {
            rExpandableReportItems.setCurrencyActive(true);
            rExpandableReportItems.setCurrencyRateCalculation(mRateCalculation);
            rExpandableReportItems.setCurrency(mCurrency);
            mReportGroup.selectAsNamedObject(rDB, getReportMode());
        } else {
            mReportGroup.selectAsNamedObject(rDB, R.id.reportMenuCashFlow);
        }
    }

    /**
     * After the base class stores the setting, extras are applied only when present. optInt and
     * optLong return 0 for a missing key, and 0 fails each "> 0" check, so that part is skipped.
     */
    @Override
    public void loadSettings(DatabaseHelper pDatabaseHelper, ListViewSetting pListViewSetting, BZFilters pReportFilters, JSONObject pExtras, Sortings pReportSortings) {
        super.loadSettings(pDatabaseHelper, pListViewSetting, pReportFilters, pExtras, pReportSortings);
        if (pExtras != null) {
            ExpandableReportItems rExpandableReportItems = getExpandableReportItems();
            // Converts the stored stable id back to a resource id; unmapped or missing ids give a
            // value of zero or less and leave the group unchanged.
            int rActiveReport = BZStableIds.getResourceId(pExtras.optInt("activeGroup"));
            if (rActiveReport > 0) {
                mReportGroup.selectAsNamedObject(pDatabaseHelper, rActiveReport);
                setReportMode(rActiveReport);
                if (mGroupSpinner != null) {
                    mGroupSpinner.setObject(mReportGroup);
                }
            }
            long rCurrencyRateCalculationID = pExtras.optLong("reportCurrencyRateCalculation");
            if (rCurrencyRateCalculationID > 0) {
                mRateCalculation.selectAsNamedObject(pDatabaseHelper, rCurrencyRateCalculationID);
                if (mRateCalculationSpinner != null) {
                    mRateCalculationSpinner.setObject(mRateCalculation);
                }
                rExpandableReportItems.setCurrencyRateCalculation(mRateCalculation);
            }
            long rCurrencyID = pExtras.optLong("activeCurrency");
            if (rCurrencyID > 0) {
                mCurrency.selectAsNamedObject(pDatabaseHelper, rCurrencyID);
                rExpandableReportItems.setCurrency(mCurrency);
                if (mCurrencySpinner != null) {
                    mCurrencySpinner.setObject(mCurrency);
                }
            } else {
                // With no saved currency the current one is reapplied, so the report still has a
                // currency after the rate calculation changes.
                rExpandableReportItems.setCurrency(mCurrency);
            }
            // The filter spinner only displays the setting's filters; applySetting installs them
            // with setFilters.
            if (mFiltersSpinner != null) {
                mFiltersSpinner.setFilter(pReportFilters);
            }
        }
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    /**
     * No-op when there are no report items.
     */
    protected void setReportShowFolders(boolean pShowFolders) {
        ExpandableReportItems rExpandableReportItems = getExpandableReportItems();
        if (rExpandableReportItems != null) {
            rExpandableReportItems.setShowFolders(pShowFolders);
        }
    }

    @Override
    public void applyInitialFilters(boolean pRefresh) {
        // Keeps the filter spinner showing the same filters as the view after a reset.
        super.applyInitialFilters(pRefresh);
        if (mFiltersSpinner != null) {
            mFiltersSpinner.setFilter(getFilters());
        }
    }

    @Override
    protected void applyRange(BaseDatesRangeSpinner pDateRangeSpinner) {
        // The spinner's own filter receives the new date range before the base class applies it,
        // so both stay on the same period.
        if (mFiltersSpinner != null) {
            pDateRangeSpinner.applyToFilters(mFiltersSpinner.getFilter());
        }
        super.applyRange(pDateRangeSpinner);
    }

    @Override
    protected void setupContentView(View pContentView) {
        super.setupContentView(pContentView);
        final View contentView = pContentView;
        mGroupSpinner = contentView.findViewById(R.id.reportFirstLevelGroup);
        mGroupSpinner.setUsePersistedPopupObjects(true);
        mGroupSpinner.setObjectSpinnerOnPreparePopupListener(new ObjectSpinner.ObjectSpinnerOnPreparePopupListener() {
            @Override
            public void onPreparePopupAdapter(BZNamedObjects pPopupObjects) {
                ((ReportGroups) pPopupObjects).setFoldersSupported(true);
            }

            @Override
            public BZFilters onGetOriginalParentFilters() {
                return null;
            }

            @Override
            public BZFilters onSetParentFilters() {
                return null;
            }
        });
        mGroupSpinner.setObject(mReportGroup);
        mGroupSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
            @Override
            public void onItemSelected(ObjectSpinner pObjectSpinner, BZNamedObject pNamedObject) {
                ReportGroup rReportGroup = (ReportGroup) pNamedObject;
                ExpandableReportItems rExpandableReportItems = getExpandableReportItems();
                if (rExpandableReportItems != null) {
                    // The group's id is used directly as the report mode and its folders flag
                    // controls folder display; data reloads even without report items.
                    setReportMode((int) rReportGroup.getID());
                    setReportShowFolders(rReportGroup.getFoldersOn());
                }
                ProgressBar rProgressBar = (ProgressBar) contentView.findViewById(R.id.bottom_sheet_progress_bar);
                refreshDataAsync(rProgressBar);
            }
        });
        mCurrencySpinner = contentView.findViewById(R.id.spinnerCurrency);
        mCurrencySpinner.setObject(mCurrency);
        mCurrencySpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
            @Override
            public void onItemSelected(ObjectSpinner pObjectSpinner, BZNamedObject pNamedObject) {
                ExpandableReportItems rExpandableReportItems = getExpandableReportItems();
                if (rExpandableReportItems != null) {
                    // The shared rate calculation is reapplied before the newly chosen currency,
                    // keeping the conversion rule unchanged.
                    rExpandableReportItems.setCurrencyRateCalculation(mRateCalculation);
                    rExpandableReportItems.setCurrency((Currency) pNamedObject);
                    ProgressBar rProgressBar = (ProgressBar) contentView.findViewById(R.id.bottom_sheet_progress_bar);
                    refreshDataAsync(rProgressBar);
                }
            }
        });
        mRateCalculationSpinner = contentView.findViewById(R.id.spinnerRateCalculation);
        // Unlike the other spinners this one may be absent from a layout, so its setup is skipped
        // when not found.
        if (mRateCalculationSpinner != null) {
            mRateCalculationSpinner.setFixedIcon("\uf1ec");
            mRateCalculationSpinner.setObject(mRateCalculation);
            mRateCalculationSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
                @Override
                public void onItemSelected(ObjectSpinner pObjectSpinner, BZNamedObject pNamedObject) {
                    ExpandableReportItems rExpandableReportItems = getExpandableReportItems();
                    if (rExpandableReportItems != null) {
                        rExpandableReportItems.setCurrencyRateCalculation((RateCalculation) pNamedObject);
                        rExpandableReportItems.setCurrency(mCurrency);
                        ProgressBar rProgressBar = (ProgressBar) contentView.findViewById(R.id.bottom_sheet_progress_bar);
                        refreshDataAsync(rProgressBar);
                    }
                }

            });
        }
        mFiltersSpinner = contentView.findViewById(R.id.reportFilters);
        mFiltersSpinner.setShowCaptionInside(true);
        mFiltersSpinner.setFilter(getFilters());
        // When the user finishes editing filters, the edited filter becomes the view's filter and
        // data reloads.
        mFiltersSpinner.setFiltersSpinnerOnReadyListener(new FiltersSpinner.FiltersSpinnerOnReadyListener() {
            @Override
            public void onReady(FiltersSpinner pFiltersSpinner) {
                setFilters(pFiltersSpinner.getFilter());
                ProgressBar rProgressBar = (ProgressBar) contentView.findViewById(R.id.bottom_sheet_progress_bar);
                refreshDataAsync(rProgressBar);
            }
        });
    }


}
