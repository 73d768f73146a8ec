/*
 * Adds saved report settings to a chart pager view: a collapsible bottom sheet, a spinner of
 * stored ListViewSetting records, and a button that opens the reminders tied to the chosen
 * setting. loadSettings records the active setting, and the spinner and reminders button share it.
 * Picking a stored setting runs applySetting, which reloads it from the database, keeps the
 * current date range, and offers a snackbar to apply the saved range instead. Creating or listing
 * settings passes parent filters that carry a JSON snapshot of the current report state, built by
 * putSettingsExtras.
 */
package bme.activity.viewschartbase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.basereports.ExpandableReportItems;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.Reminders;
import bme.database.virtualobjects.BZStableIds;
import bme.database.virtualobjects.ListViews;
import bme.database.virtualobjects.Sortings;
import bme.ui.menu.MenuDirectories;
import bme.ui.objectview.ContextListener;
import bme.ui.objectview.ObjectSpinner;
import bme.ui.objectview.SpinnerListener;
import bme.ui.view.BZAppColors;
import bme.utils.android.BZTheme;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SettingsChartPagerView extends ChartPagerView {

    /**
     * Setting shown in the spinner and used to filter reminders; set by loadSettings, or set to an
     * empty ListViewSetting in setupContentView when none was loaded.
     */
    private ListViewSetting mListViewSetting;

    public SettingsChartPagerView(Context pContext) {
        super(pContext);
    }

    /**
     * At this level only the setting is kept; the filters, extras and sortings arguments are
     * ignored here.
     */
    @Override
    public void loadSettings(DatabaseHelper pDatabaseHelper, ListViewSetting pListViewSetting, BZFilters pReportFilters, JSONObject pExtras, Sortings pReportSortings) {
        mListViewSetting = pListViewSetting;
    }

    /**
     * Returns -1 when no report items exist, so callers must treat -1 as "no mode" rather than a
     * real group id.
     */
    protected int getReportMode() {
        ExpandableReportItems rExpandableReportItems = getExpandableReportItems();
        if (rExpandableReportItems != null) {
            return rExpandableReportItems.getMode();
        } else {
            return -1;
        }
    }

    /**
     * Same -1 fallback as getReportMode, applied to the children (subgroup) mode.
     */
    protected int getReportChildrenMode() {
        ExpandableReportItems rExpandableReportItems = getExpandableReportItems();
        if (rExpandableReportItems != null) {
            return rExpandableReportItems.getChildrensMode();
        } else {
            return -1;
        }
    }

    /**
     * Silently does nothing when there are no report items.
     */
    protected void setReportMode(int pMode) {
        ExpandableReportItems rExpandableReportItems = getExpandableReportItems();
        if (rExpandableReportItems != null) {
            rExpandableReportItems.setMode(pMode);
        }
    }

    /**
     * Writes the snapshot saved with a setting: view id, group and subgroup modes mapped through
     * BZStableIds.getStableId, currency id and rate-calculation id. Requires non-null report
     * items, because currency and rate calculation are read from them.
     */
    protected void putSettingsExtras(JSONObject pJSONObject, ExpandableReportItems pExpandableReportItems) throws JSONException {
        pJSONObject.put("activeView", getId());
        pJSONObject.put("activeGroup", BZStableIds.getStableId(getReportMode()));
        pJSONObject.put("activeSubgroup", BZStableIds.getStableId(getReportChildrenMode()));
        pJSONObject.put("activeCurrency", pExpandableReportItems.getCurrencyId());
        pJSONObject.put("reportCurrencyRateCalculation", pExpandableReportItems.getCurrencyRateCalculationId());
    }

    /**
     * Serialises the snapshot to a string so it can be stored as the "mExtras" default value of
     * the setting editor's filters.
     */
    private String getSettingsExtras() throws JSONException {
        JSONObject rJSONObject = new JSONObject();
        ExpandableReportItems rExpandableReportItems = getExpandableReportItems();
        putSettingsExtras(rJSONObject, rExpandableReportItems);
        return rJSONObject.toString();
    }

    /**
     * Reuses the caller's filters, or a new BZFilters when null, and never returns null. With
     * pUpdateData true the current view filters become the "mFilters" default; with false that
     * default is removed. "mExtras" is always refreshed, and if JSON building fails the error is
     * only printed and any earlier "mExtras" value stays.
     */
    private BZFilters createListViewSettingParentFilter(BZFilters pFilters, boolean pUpdateData) {
        BZFilters rFilters = pFilters;
        if (rFilters == null) {
            rFilters = new BZFilters();
        }
        if (pUpdateData) {
            rFilters.addDefaultValue("mFilters", getFilters().toString());
        } else {
            rFilters.deleteDefaultValue("mFilters");
        }
        try {
            rFilters.addDefaultValue("mExtras", getSettingsExtras());
        } catch (JSONException pE) {
            pE.printStackTrace();
        }

        return rFilters;
    }

    @Override
    protected void setupContentView(View pContentView) {
        // Base setup runs first so the views looked up below already exist.
        super.setupContentView(pContentView);
        final View contentView = pContentView;
        final ImageButton bottomSheetCaption = contentView.findViewById(R.id.bottom_sheet_caption);
        // Upward arrow matches the collapsed state set below; the callback swaps it when the sheet
        // moves.
        if (bottomSheetCaption != null) {
            BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
        }
        LinearLayout rBottomSheetContent = contentView.findViewById(R.id.layout_bottom_sheet);
        if (rBottomSheetContent != null) {
            rBottomSheetContent.setBackgroundColor(BZAppColors.BOTTOM_SHEET_BACKGROUND_COLOR);
            // A clickable view consumes touches, so taps on the sheet body stop at it instead of
            // reaching views beneath.
            rBottomSheetContent.setClickable(true);
            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(rBottomSheetContent);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

            bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    // Only the fully collapsed and fully expanded states change the icon; dragging
                    // or settling leave it as is.
                    switch (newState) {

                        case BottomSheetBehavior.STATE_COLLAPSED: {
                            if (bottomSheetCaption != null) {
                                BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
                            }
                            break;
                        }

                        case BottomSheetBehavior.STATE_EXPANDED: {
                            if (bottomSheetCaption != null) {
                                BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_downward, R.drawable.ic_action_arrow_downward);
                            }
                            break;
                        }

                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }

            });

            if (bottomSheetCaption != null) {
                bottomSheetCaption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles between the two resting states; a click while the sheet is
                        // dragging or settling does nothing.
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }

                    }
                });
            }
            // Unlike the caption, the header is not null-checked, so any layout with a bottom
            // sheet must also contain this header.
            LinearLayout bottomSheetHeader = contentView.findViewById(R.id.layout_bottom_sheet_header);
            bottomSheetHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }

                }
            });
        }

        // This spinner must exist in every layout, since it is used without a null check.
        final ObjectSpinner listViewSettingsSpinner = contentView.findViewById(R.id.listViewSettings);
        listViewSettingsSpinner.setFixedIcon("\uf013");
        listViewSettingsSpinner.setDefaultText(R.string.bz_listviewsetting);
        listViewSettingsSpinner.setViewId(R.id.listViewSettings);
        ExpandableReportItems rExpandableReportItems = getExpandableReportItems();
        // Without report items there is no report state to save, so the settings spinner is
        // hidden.
        if (rExpandableReportItems == null) {
            listViewSettingsSpinner.setVisibility(View.GONE);
        } else {
            listViewSettingsSpinner.setVisibility(View.VISIBLE);
            listViewSettingsSpinner.setCanClear(true);
            // An empty placeholder gives the spinner an object to show, and assigning it to the
            // field lets the reminders button read the same instance.
            if (mListViewSetting == null) {
                listViewSettingsSpinner.setObject(mListViewSetting = new ListViewSetting());
            } else {
                listViewSettingsSpinner.setObject(mListViewSetting);
            }
            listViewSettingsSpinner.setObjectSpinnerOnPreparePopupListener(new ObjectSpinner.ObjectSpinnerOnPreparePopupListener() {
                @Override
                public void onPreparePopupAdapter(BZNamedObjects pNamedObjects) {
                }

                @Override
                public BZFilters onGetOriginalParentFilters() {
                    return null;
                }

                // Limits the popup to settings whose ListViews_ID equals the list view id resolved
                // from the current report items' class.
                @Override
                public BZFilters onSetParentFilters() {
                    ExpandableReportItems rExpandableReportItems = getExpandableReportItems();
                    long rListViewId = ListViews.getListViewId(rExpandableReportItems.getClass(), 0);
                    BZFilters filters = new BZFilters();
                    filters.addFilter("mListView", "", "ListViews_ID", "LVS", true, BZConditions.EQUAL, rListViewId);
                    return filters;
                }
            });
            listViewSettingsSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
                @Override
                public void onItemSelected(ObjectSpinner pObjectSpinner, BZNamedObject pNamedObject) {
                    // An id above zero means a stored setting was picked; otherwise the selection
                    // was cleared, so the initial filters are restored and data reloaded.
                    final long rListViewSettingId = pNamedObject.getID();
                    if (rListViewSettingId > 0) {
                        // The first pass keeps the on-screen period and returns true only when the
                        // saved period differs. The snackbar action then reloads the setting with
                        // pKeepDateRange true, which leaves the setting's own date filters in
                        // place.
                        if (applySetting(rListViewSettingId, false)) {
                            Snackbar snackbar = Snackbar.make(contentView, R.string.dialog_change_period, Snackbar.LENGTH_LONG);
                            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    applySetting(rListViewSettingId, true);
                                }
                            });
                            snackbar.show();
                        }
                    } else {
                        applyInitialFilters(false);
                        refreshData();
                    }
                }

            });
            listViewSettingsSpinner.setContextListener(new ContextListener() {
                @Override
                public Context onGetActualContext() {
                    return getContext();
                }

            });
            listViewSettingsSpinner.setMultiSpinnerListener(new SpinnerListener() {

                // New settings start with the current filters and report snapshot as defaults.
                @Override
                public void onNewObject(Intent pIntent, BZFilters pFilters) {
                    BZFilters filters = createListViewSettingParentFilter(pFilters, true);
                    if (filters != null) {
                        pIntent.putExtra("parentFilters", filters);
                    }
                }

                @Override
                public void onEditObject(Intent pIntent, BZFilters pFilters) {

                }

                // Listing passes the snapshot but drops the "mFilters" default, so only the extras
                // travel with the intent.
                @Override
                public void onListObjects(Intent pIntent, BZFilters pFilters) {
                    BZFilters filters = createListViewSettingParentFilter(pFilters, false);
                    if (filters != null) {
                        pIntent.putExtra("parentFilters", filters);
                    }
                }

            });
        }
        final ImageButton reportAlarmsButton = contentView.findViewById(R.id.reportSettingAlarms);
        if (reportAlarmsButton != null) {
            BZTheme.setImage(reportAlarmsButton, getContext(), R.attr.ic_action_access_alarms, R.drawable.ic_action_access_alarms);
            reportAlarmsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reminders are only meaningful for a stored setting (id above zero); they are
                    // filtered by mListViewSetting, which loadSettings updates whenever a setting
                    // is applied.
                    if (listViewSettingsSpinner.getObject().getID() > 0) {
                        BZFilters rExtFilters = new BZFilters();
                        rExtFilters.addFilter("mListViewSetting", true, BZConditions.EQUAL, mListViewSetting);

                        MenuDirectories.openFlatDirectory(getContext(), Reminders.class, rExtFilters);
                    } else {
                        // No stored setting is selected, so a dialog asks the user to pick one;
                        // its OK button only dismisses it.
                        AlertDialog.Builder rAlertDialogBuilder = new MaterialAlertDialogBuilder(getContext());
                        rAlertDialogBuilder.setTitle(R.string.dialog_select_report_setting_title);
                        rAlertDialogBuilder.setMessage(R.string.dialog_select_report_setting_title_summary);
                        rAlertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        rAlertDialogBuilder.create().show();
                    }

                }
            });
        }

    }

    /**
     * Reads the setting fresh through a new DatabaseHelper, falls back to default sortings when
     * none are stored, and pushes everything through loadSettings. If the setting has filters they
     * replace the active ones and data reloads asynchronously. Returns false when filters are null
     * or pKeepDateRange is true.
     */
    private boolean applySetting(long pListViewSettingId, boolean pKeepDateRange) {
        boolean rNeedRefreshDialog = false;
        DatabaseHelper rDB = new DatabaseHelper(getContext());
        ListViewSetting rListViewSetting = new ListViewSetting();
        rListViewSetting.selectID(rDB, pListViewSettingId);
        BZFilters rFilters = rListViewSetting.getFilters();
        JSONObject rExtras = rListViewSetting.getExtras();
        Sortings rSortings = rListViewSetting.getSortings();
        if (rSortings.getCount() == 0) {
            setDefaultSortings(rSortings);
        }
        loadSettings(rDB, rListViewSetting, rFilters, rExtras, rSortings);
        if (rFilters != null) {
            if (!pKeepDateRange) {
                BZFilters activeFilters = getFilters();
                // Must be computed before copyFrom below, which would otherwise make both filters
                // equal. Example: saved range January, on-screen March: "mDateTime" differs, so
                // the result is true, the reload still shows March, and the snackbar offers
                // January.
                rNeedRefreshDialog = (!rFilters.filterEquals(activeFilters, "mDateTime") || !rFilters.filterEquals(activeFilters, "mDateTime_01"));
                rFilters.copyFrom(activeFilters, "mDateTime");
                rFilters.copyFrom(activeFilters, "mDateTime_01");
            }
            setFilters(rFilters);
            // The bottom sheet's progress bar is handed to the async refresh to show loading.
            ProgressBar rProgressBar = (ProgressBar) getContentView().findViewById(R.id.bottom_sheet_progress_bar);
            refreshDataAsync(rProgressBar);
        }
        return rNeedRefreshDialog;
    }
}
