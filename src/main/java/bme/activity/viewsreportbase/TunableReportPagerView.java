/*
 * Builds a report pager screen whose controls set how the rows are grouped (a first and a second
 * level), whether the second level is used, whether amounts are converted to a report currency and
 * at which rate, and which filters and sorting apply. The constructor and instaniateAdapter fill
 * the shared group, currency and rate objects and push them into the expandable adapter.
 * loadSettings restores them from saved JSON. setupContentView binds the widgets so that each
 * change is written to the adapter and followed by refreshData or sortData. The adapter must
 * already exist when setupContentView runs, because the toggle buttons read their initial state
 * from it.
 */
package bme.activity.viewsreportbase;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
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
import bme.ui.buttons.CheckableImageButton;
import bme.ui.calendar.BaseDatesRangeSpinner;
import bme.ui.objectview.ObjectSpinner;
import bme.ui.objectview.SortingsSpinner;
import bme.ui.spinner.FiltersSpinner;
import bme.ui.view.BZAppColors;
import bme.ui.view.IconTextView;
import bme.utils.android.BZTheme;

import org.json.JSONObject;

public class TunableReportPagerView extends RangedReportPagerView {
    private ObjectSpinner mGroupSpinner;
    private ObjectSpinner mSubgroupSpinner;
    private FiltersSpinner mFiltersSpinner;
    private SortingsSpinner mSortingsSpinner;
    /**
     * Group objects shared with the group spinners through setupSpinner, so values restored before
     * the spinners exist still show once the view is built.
     */
    private ReportGroup mReportFirstLevelGroup;
    private ReportGroup mReportSecondLevelGroup;
    private RateCalculation mRateCalculation;
    /**
     * Report currency and rate calculation handed to the adapter whenever the conversion toggle or
     * rate spinner changes; they start as the profile currency and the current rate.
     */
    private Currency mCurrency;
    private CheckableImageButton mSubgroupActiveButton;
    private ObjectSpinner mCurrencySpinner;
    private CheckableImageButton mCurrencyActiveButton;
    private ObjectSpinner mRateCalculationSpinner;

    /**
     * Only default values are loaded here; the group objects stay empty until instaniateAdapter
     * reads the adapter's modes.
     */
    public TunableReportPagerView(Context context) {
        super(context);
        DatabaseHelper dbh = new DatabaseHelper(context);
        mCurrency = new Currency();
        mRateCalculation = new RateCalculation();
        // Starts from the currency of Profile(-1), so a report with no saved currency still has
        // one to convert to.
        mCurrency.selectAsNamedObject(dbh, new Profile(-1).getCurrencyId(dbh));
        mRateCalculation.selectAsNamedObject(dbh, RateCalculations.CURRENT_RATE);
        mReportFirstLevelGroup = new ReportGroup();
        mReportSecondLevelGroup = new ReportGroup();
    }

    /**
     * After the parent creates the adapter, copies its current first and second level modes into
     * the group objects so the spinners show what the adapter actually uses. Conversion starts
     * switched off.
     */
    @Override
    public void instaniateAdapter(String strClassName) {
        super.instaniateAdapter(strClassName);
        IExpandableAdapter e = getIExpandableAdapter();
        // проставим текущие значения групп и валюты в отчете
        mReportFirstLevelGroup.selectAsNamedObject(e.getDatabaseHelper(), e.getMode());
        mReportSecondLevelGroup.selectAsNamedObject(e.getDatabaseHelper(), e.getChildrensMode());
        e.setCurrencyRateCalculation(mRateCalculation);
        e.setCurrencyActive(false);
        e.setCurrency(mCurrency);
    }

    /**
     * Restores grouping, rate, currency and toggle states from viewSettings after the parent has
     * applied the common settings; when viewSettings is null nothing here changes. Spinners and
     * buttons are updated only if the content view already exists; otherwise setupContentView
     * later picks up the restored objects.
     */
    @Override
    public void loadSettings(DatabaseHelper databaseHelper, ListViewSetting listViewSetting, BZFilters defaultFilters
            , JSONObject viewSettings, Sortings defaultSortings) {
        super.loadSettings(databaseHelper, listViewSetting, defaultFilters, viewSettings, defaultSortings);

        if (viewSettings != null) {
            IExpandableAdapter e = getIExpandableAdapter();

            // optInt gives 0 for a missing key, and only a positive mapped resource id is applied,
            // so an absent or unknown group keeps the adapter's current mode.
            int activeKey = BZStableIds.getResourceId(viewSettings.optInt("activeGroup"));
            if (activeKey > 0) {
                boolean foldersOn = viewSettings.optBoolean("activeGroupShowFolders", true);
                mReportFirstLevelGroup.selectAsNamedObject(databaseHelper, activeKey);
                mReportFirstLevelGroup.setFoldersOn(foldersOn);
                e.setModeNoRefresh(activeKey, foldersOn);
                if (mGroupSpinner != null) {
                    mGroupSpinner.setObject(mReportFirstLevelGroup);
                }
            }

            // Either key may hold the subgroup; a non-zero "activeSubgroup" wins. For example
            // activePage=5 with activeSubgroup=0 gives 5, while activeSubgroup=7 gives 7 whatever
            // activePage holds.
            int newer = viewSettings.optInt("activePage");
            int older = viewSettings.optInt("activeSubgroup");
            int activeSubgroup = older == 0 ? newer : older;
            activeSubgroup = BZStableIds.getResourceId(activeSubgroup);
            if (activeSubgroup > 0) {
                boolean foldersOn = viewSettings.optBoolean("activeSubgroupShowFolders", true);
                mReportSecondLevelGroup.selectAsNamedObject(databaseHelper, activeSubgroup);
                mReportSecondLevelGroup.setFoldersOn(foldersOn);
                e.setChildrensMode(activeSubgroup, foldersOn);
                if (mSubgroupSpinner != null) {
                    mSubgroupSpinner.setObject(mReportSecondLevelGroup);
                }
            }

            // Filters and sortings shown come from the defaults passed in, not from viewSettings.
            if (mFiltersSpinner != null) {
                mFiltersSpinner.setFilter(defaultFilters);
            }
            if (mSortingsSpinner != null) {
                mSortingsSpinner.setSortings(defaultSortings);
            }

            // A missing key reads as 0, which leaves the current-rate default in place.
            long reportRateCalculationId = viewSettings.optLong("reportCurrencyRateCalculation");
            if (reportRateCalculationId > 0) {
                mRateCalculation.selectAsNamedObject(databaseHelper, reportRateCalculationId);
                if (mRateCalculationSpinner != null) {
                    mRateCalculationSpinner.setObject(mRateCalculation);
                }

                e.setCurrencyRateCalculation(mRateCalculation);
            }

            // When the keys are absent, conversion defaults to off and the second grouping level
            // defaults to on.
            boolean viewReportCurrencyIsOn = viewSettings.optBoolean("reportCurrencyIsOn", false);
            boolean activeSubgroupIsOn = viewSettings.optBoolean("activeSubgroupIsOn", true);

            e.setCurrencyActive(viewReportCurrencyIsOn);
            e.setChildrensModeActive(activeSubgroupIsOn);

            if (mCurrencyActiveButton != null) {
                mCurrencyActiveButton.setChecked(viewReportCurrencyIsOn);
            }

            // The rate spinner is usable only while conversion is on, matching the toggle's click
            // handler.
            if (mRateCalculationSpinner != null) {
                mRateCalculationSpinner.setEnabled(viewReportCurrencyIsOn);
            }

            if (mSubgroupActiveButton != null) {
                mSubgroupActiveButton.setChecked(activeSubgroupIsOn);
            }

            // Both branches give the adapter mCurrency; without a saved id it keeps the profile
            // currency or whatever was selected before.
            long reportCurrencyId = viewSettings.optLong("reportCurrency");
            if (reportCurrencyId > 0) {
                mCurrency.selectAsNamedObject(databaseHelper, reportCurrencyId);
                if (mCurrencySpinner != null) {
                    mCurrencySpinner.setObject(mCurrency);
                }

                e.setCurrency(mCurrency);
            } else {
                e.setCurrency(mCurrency);
            }
        }
    }

    /**
     * Mirrors the filters the parent just applied into the filters spinner so its caption matches
     * the data.
     */
    @Override
    public void applyInitialFilters(boolean forward) {
        super.applyInitialFilters(forward);
        if (mFiltersSpinner != null) {
            mFiltersSpinner.setFilter(getFilters());
        }
    }

    /**
     * Mirrors the sortings the parent just applied into the sortings spinner.
     */
    @Override
    public void applyInitialSortings() {
        super.applyInitialSortings();
        if (mSortingsSpinner != null) {
            mSortingsSpinner.setSortings(getSortings());
        }
    }

    /**
     * Shared setup for both group spinners. The popup list is cast to ReportGroups, so this must
     * only be used for spinners that list report groups; folders are enabled in that list and no
     * parent filters are supplied.
     */
    protected ObjectSpinner setupSpinner(View rootView, int resourceId, BZNamedObject currentObject) {
        ObjectSpinner s = rootView.findViewById(resourceId);
        s.setObject(currentObject);
        s.setUsePersistedPopupObjects(true);
        s.setObjectSpinnerOnPreparePopupListener(new ObjectSpinner.ObjectSpinnerOnPreparePopupListener() {
            @Override
            public void onPreparePopupAdapter(BZNamedObjects namedObjects) {
                ((ReportGroups) namedObjects).setFoldersSupported(true);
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


        return s;
    }

    /**
     * Writes the chosen date range into the filters spinner's filter before the parent applies the
     * range, so the spinner's filter holds the same dates as the report.
     */
    @Override
    protected void applyRange(BaseDatesRangeSpinner spinner) {
        if (mFiltersSpinner != null) {
            spinner.applyToFilters(mFiltersSpinner.getFilter());
        }
        super.applyRange(spinner);
    }

    /**
     * The lookups of the filters and sortings spinners are not null-checked, so the layout from
     * getContentResource must contain both.
     */
    @Override
    protected void setupContentView(View contentView) {
        super.setupContentView(contentView);

        IconTextView iconTextView = contentView.findViewById(R.id.reportFirstLevelGroupIcon);
        if (iconTextView != null) {
            iconTextView.setIconText("\uf0ca", BZAppColors.SECONDARY_TEXT_COLOR, -1, " ");
        }
        iconTextView = contentView.findViewById(R.id.reportSecondLevelIcon);
        if (iconTextView != null) {
            iconTextView.setIconText("\uf0ca", BZAppColors.SECONDARY_TEXT_COLOR, -1, " ");
        }

        // Picking a first-level group sets the mode without refreshing, then refreshData reloads
        // once.
        mGroupSpinner = setupSpinner(contentView, R.id.reportFirstLevelGroup, mReportFirstLevelGroup);
        mGroupSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
            @Override
            public void onItemSelected(ObjectSpinner itemsSpinner, BZNamedObject selectedItem) {
                IExpandableAdapter e = getIExpandableAdapter();
                if (e != null) {
                    e.setModeNoRefresh((int) selectedItem.getID(), ((ReportGroup) selectedItem).getFoldersOn());
                    refreshData();
                }
            }
        });

        // Picking a second-level group sets the adapter's child mode with its folders flag and
        // reloads the data.
        mSubgroupSpinner = setupSpinner(contentView, R.id.reportSecondLevelGroup, mReportSecondLevelGroup);
        mSubgroupSpinner.setOnItemSelectedListener((itemsSpinner, selectedItem) -> {
            IExpandableAdapter e = getIExpandableAdapter();
            if (e != null) {
                e.setChildrensMode((int) selectedItem.getID(), ((ReportGroup) selectedItem).getFoldersOn());
                refreshData();
            }
        });

        // The swap button exchanges the two levels in place: it saves the first level's caption,
        // name, id and folders flag, copies the second level into the first, writes the saved
        // values into the second, then sets both adapter modes and refreshes once. For example
        // first = id 3 with folders on and second = id 8 with folders off gives adapter mode 8
        // (off) and child mode 3 (on).
        ImageButton imageButton = contentView.findViewById(R.id.reportGroupLevelsSwap);
        if (imageButton != null) {
            BZTheme.setImage(imageButton, getContext(), R.attr.ic_action_low_priority, R.drawable.ic_action_low_priority);
            // меняем местами группировки первого и второго уровня
            imageButton.setOnClickListener(v -> {
                CharSequence s = mGroupSpinner.getText();
                String c = mGroupSpinner.getObject().getName();
                long id = mGroupSpinner.getObject().getID();
                boolean boolVal = ((ReportGroup) (mGroupSpinner.getObject())).getFoldersOn();

                mGroupSpinner.setText(mSubgroupSpinner.getText());
                mGroupSpinner.getObject().setID(mSubgroupSpinner.getObject().getID());
                mGroupSpinner.getObject().setName(mSubgroupSpinner.getObject().getName());
                ((ReportGroup) (mGroupSpinner.getObject())).setFoldersOn(((ReportGroup) (mSubgroupSpinner.getObject())).getFoldersOn());

                mSubgroupSpinner.setText(s);
                mSubgroupSpinner.getObject().setID(id);
                mSubgroupSpinner.getObject().setName(c);
                ((ReportGroup) (mSubgroupSpinner.getObject())).setFoldersOn(boolVal);

                IExpandableAdapter e = getIExpandableAdapter();
                if (e != null) {
                    e.setModeNoRefresh((int) (mGroupSpinner.getObject().getID()), ((ReportGroup) (mGroupSpinner.getObject())).getFoldersOn());
                    e.setChildrensMode((int) (mSubgroupSpinner.getObject().getID()), ((ReportGroup) (mSubgroupSpinner.getObject())).getFoldersOn());
                    refreshData();
                }
            });
        }

        // The click handler reads isChecked after the button has toggled, so the adapter gets the
        // new state.
        mSubgroupActiveButton = contentView.findViewById(R.id.reportSecondLevelGroupActive);
        if (mSubgroupActiveButton != null) {
            mSubgroupActiveButton.setChecked(getIExpandableAdapter().getChildrensModeActive());
            mSubgroupActiveButton.setOnClickListener(v -> {
                getIExpandableAdapter().setChildrensModeActive(mSubgroupActiveButton.isChecked());
                refreshData();
            });
        }

        mCurrencySpinner = contentView.findViewById(R.id.spinnerCurrency);
        if (mCurrencySpinner != null) {
            mCurrencySpinner.setObject(mCurrency);
            mCurrencySpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
                @Override
                public void onItemSelected(ObjectSpinner itemsSpinner, BZNamedObject selectedItem) {
                    // mCurrencyActiveButton is looked up further down, but this listener only runs
                    // after setup has finished. Choosing a currency always switches conversion on
                    // and unlocks the rate spinner.
                    mCurrencyActiveButton.setChecked(true);
                    if (mRateCalculationSpinner != null) {
                        mRateCalculationSpinner.setEnabled(true);
                    }

                    IExpandableAdapter e = getIExpandableAdapter();
                    e.setCurrencyRateCalculation(mRateCalculation);
                    e.setCurrencyActive(mCurrencyActiveButton.isChecked());
                    // The adapter gets the selected item rather than mCurrency.
                    e.setCurrency((Currency) selectedItem);
                    refreshData();
                }
            });
        }

        // Enabled state follows the adapter's conversion flag, so the rate cannot be changed while
        // conversion is off.
        mRateCalculationSpinner = contentView.findViewById(R.id.spinnerRateCalculation);
        if (mRateCalculationSpinner != null) {
            mRateCalculationSpinner.setFixedIcon("\uf1ec");
            mRateCalculationSpinner.setObject(mRateCalculation);
            mRateCalculationSpinner.setEnabled(getIExpandableAdapter().getCurrencyActive());
            mRateCalculationSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
                @Override
                public void onItemSelected(ObjectSpinner itemsSpinner, BZNamedObject selectedItem) {
                    IExpandableAdapter e = getIExpandableAdapter();
                    // The selected rate goes to the adapter while the currency and toggle state
                    // are re-sent unchanged.
                    e.setCurrencyRateCalculation((RateCalculation) selectedItem);
                    e.setCurrencyActive(mCurrencyActiveButton.isChecked());
                    e.setCurrency(mCurrency);
                    refreshData();
                }
            });
        }

        // Toggling conversion also locks or unlocks the rate spinner and re-sends the current rate
        // and currency with the new flag.
        mCurrencyActiveButton = contentView.findViewById(R.id.reportCurrencyActive);
        if (mCurrencyActiveButton != null) {
            mCurrencyActiveButton.setChecked(getIExpandableAdapter().getCurrencyActive());
            mCurrencyActiveButton.setOnClickListener(v -> {
                mRateCalculationSpinner.setEnabled(mCurrencyActiveButton.isChecked());

                IExpandableAdapter e = getIExpandableAdapter();
                e.setCurrencyRateCalculation(mRateCalculation);
                e.setCurrencyActive(mCurrencyActiveButton.isChecked());
                e.setCurrency(mCurrency);
                refreshData();
            });
        }

        mFiltersSpinner = contentView.findViewById(R.id.reportFilters);
        mFiltersSpinner.setShowCaptionInside(true);
        mFiltersSpinner.setFilter(getFilters());  // обязательно поставим текущий фильтр.
        // When the user finishes editing filters, they become the view's filters and the data is
        // reloaded.
        mFiltersSpinner.setFiltersSpinnerOnReadyListener(filtersSpinner -> {
            setFilters(filtersSpinner.getFilter());
            refreshData();
        });

        mSortingsSpinner = contentView.findViewById(R.id.reportSortingOrder);
        mSortingsSpinner.setDatabaseHelper(getDatabaseHelper());
        mSortingsSpinner.setSortings(getSortings());  // обязательно поставим текущую сортировку.
        // Sorting changes go to sortData instead of a full refresh.
        mSortingsSpinner.setOnItemsChangedListener((sortingOrderSpinner, sortings) -> sortData(sortings));
    }

    public FiltersSpinner getFiltersSpinner() {
        return mFiltersSpinner;
    }

    /**
     * Layout that must hold every control id looked up in setupContentView.
     */
    @Override
    protected int getContentResource(Context context) {
        return R.layout.report_list_view_tunable_v3;
    }

}
