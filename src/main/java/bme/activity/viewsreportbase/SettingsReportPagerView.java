/*
 * Adds saved report settings and a bottom sheet to a report pager view. setupContentView wires up
 * the bottom sheet, the floating action button, a spinner of saved ListViewSetting records and an
 * alarms button. Picking a record runs applySetting, which loads the record's filters, extras and
 * sortings through loadSettings and then calls setFilters, setSortings and refreshData. When a
 * setting is created, listed or edited from the spinner, createListViewSettingParentFilter packs
 * the current sortings and the JSON from putSettingsExtras, and on creation the current filters,
 * into the intent's parentFilters. The mListViewSetting field is shared by loadSettings, the
 * spinner and the alarms button.
 */
package bme.activity.viewsreportbase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.SettingsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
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
import bme.ui.view.ViewsHelper;
import bme.utils.android.BZTheme;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import eu.davidea.fastscroller.FastScroller;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SettingsReportPagerView extends ReportPagerView
{
    /**
     * Set by loadSettings, or by setupContentView to a fresh unsaved instance when still null. It
     * is the object the spinner shows and the value the alarms button filters reminders by.
     */
    private ListViewSetting mListViewSetting;

    public SettingsReportPagerView(Context context)
    {
        super(context);
    }

    /**
     * This class only keeps the setting object here; the filters, extras and sortings arguments
     * are ignored at this level.
     */
    @Override
    public void loadSettings(DatabaseHelper databaseHelper, ListViewSetting listViewSetting, BZFilters filters, JSONObject extras, Sortings sortings)
    {
        this.mListViewSetting = listViewSetting;
    }

    /**
     * Writes the adapter's grouping, folder, currency and subgroup state under fixed keys. Modes
     * are stored as stable ids rather than raw values. The method is protected and not final, so a
     * subclass can override it to write more keys.
     */
    @SuppressWarnings("deprecation")
    protected void putSettingsExtras(JSONObject object, IExpandableAdapter adapter) throws JSONException
    {
        object.put("activeView", getId());
        object.put("activeGroup", BZStableIds.getStableId(adapter.getMode()));
        object.put("activeSubgroup", BZStableIds.getStableId(adapter.getChildrensMode()));
        object.put("activeGroupShowFolders", adapter.getShowFolders());
        object.put("activeSubgroupShowFolders", adapter.getChildrenShowFolders());
        object.put("reportCurrency", adapter.getCurrencyId());
        object.put("reportCurrencyIsOn", adapter.getCurrencyActive());
        object.put("reportCurrencyRateCalculation", adapter.getCurrencyRateCalculationId());
        object.put("activeSubgroupIsOn", adapter.getChildrensModeActive());
    }

    /**
     * Builds a new JSON object from the current adapter and returns its text form, which is then
     * stored as the mExtras default value.
     */
    private String getSettingsExtras() throws JSONException
    {
        JSONObject object = new JSONObject();
        putSettingsExtras(object, getIExpandableAdapter());
        return object.toString();
    }

    /**
     * Reuses the filters passed in, or creates a new set when null, so the returned object is
     * never null.
     */
    private BZFilters createListViewSettingParentFilter(BZFilters filters, boolean yes)
    {
        if (filters == null)
            filters = new BZFilters();
        // Only a new setting captures the current filter state. Listing and editing remove
        // mFilters, so an existing record's stored filters are not overwritten by the view's
        // current ones.
        if (yes)
            filters.addDefaultValue("mFilters", getFilters().toString());
        else
            filters.deleteDefaultValue("mFilters");
        // A JSON failure is printed and mExtras is simply left out; the filter is still returned.
        try
        {
            filters.addDefaultValue("mExtras", getSettingsExtras());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Without sortings no mSortings default is added.
        Sortings sortings = getSortings();
        if (sortings != null)
            filters.addDefaultValue("mSortings", sortings.toJSONString());
        return filters;
    }

    /**
     * Lets the adapter fill the custom header area of the bottom sheet. It does nothing when there
     * is no adapter.
     */
    @SuppressWarnings("unused")
    protected void setupBottomSheetHeaderLayout(ViewGroup layout)
    {
        IExpandableAdapter adapter = getIExpandableAdapter();
        if (adapter != null)
            adapter.setupBottomSheetHeaderLayout(getContext(), layout);
    }

    /**
     * Each lookup below tolerates a layout that lacks the view, except the bottom sheet header,
     * the floating action button and the spinner, which are used without a null check.
     */
    @Override
    protected void setupContentView(View contentView)
    {
        super.setupContentView(contentView);
        final View list = contentView.findViewById(android.R.id.list);
        final ImageButton bottomSheetCaption = (ImageButton) contentView.findViewById(R.id.bottom_sheet_caption);
        if (bottomSheetCaption != null)
            BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
        final ImageButton bottomSheetSettings = (ImageButton) contentView.findViewById(R.id.bottom_sheet_settings);
        if (bottomSheetSettings != null)
        {
            if (getIExpandableAdapter().hasGlobalPreference())
            {
                BZTheme.setImage(bottomSheetSettings, getContext(), R.attr.ic_action_action_settings, R.drawable.ic_action_action_settings);
                bottomSheetSettings.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent settingsIntent = new Intent(getContext(), SettingsActivity.class);
                        settingsIntent.putExtra("titleId", R.string.widget_settings);
                        settingsIntent.putExtra("preferencesResourceId", getIExpandableAdapter().getGlobalPreferenceId());
                        getContext().startActivity(settingsIntent);
                    }
                });
                // The button is made fully transparent and non-interactive but left VISIBLE, so
                // the alpha animation in the state callback can fade it in when the sheet expands.
                bottomSheetSettings.setAlpha(0);
                bottomSheetSettings.setEnabled(false);
                bottomSheetSettings.setClickable(false);
                bottomSheetSettings.setFocusable(false);
                bottomSheetSettings.setVisibility(View.VISIBLE);
            } else
            {
                // Without a global preference the button keeps its space in the layout but can
                // never be shown or clicked.
                bottomSheetSettings.setVisibility(View.INVISIBLE);
                bottomSheetSettings.setClickable(false);
                bottomSheetSettings.setFocusable(false);
            }
        }
        final LinearLayout bottomSheetContent = (LinearLayout) contentView.findViewById(R.id.layout_bottom_sheet);
        if (bottomSheetContent != null)
        {
            bottomSheetContent.setBackgroundColor(BZAppColors.BOTTOM_SHEET_BACKGROUND_COLOR);
            bottomSheetContent.setClickable(true);

            // The sheet always starts collapsed, and the caption arrow set above points up to
            // match.
            final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContent);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
            {
                @Override
                public void onStateChanged(View bottomSheet, int newState)
                {
                    // Only the settled expanded and collapsed states change the UI. Dragging and
                    // settling states leave the arrow and settings button as they are.
                    switch (newState)
                    {
                        case BottomSheetBehavior.STATE_EXPANDED:
                            if (bottomSheetCaption != null)
                                BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_downward, R.drawable.ic_action_arrow_downward);
                            if (getIExpandableAdapter().hasGlobalPreference())
                            {
                                if (bottomSheetSettings != null)
                                {
                                    ViewsHelper.setVisibility(bottomSheetSettings, ViewsHelper.ANIMATION_ALPHA, true);
                                    bottomSheetSettings.setClickable(true);
                                    bottomSheetSettings.setFocusable(true);
                                }
                            }
                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            if (bottomSheetCaption != null)
                                BZTheme.setImage(bottomSheetCaption, getContext(), R.attr.ic_action_arrow_upward, R.drawable.ic_action_arrow_upward);
                            if (getIExpandableAdapter().hasGlobalPreference())
                            {
                                if (bottomSheetSettings != null)
                                {
                                    ViewsHelper.setVisibility(bottomSheetSettings, ViewsHelper.ANIMATION_ALPHA, false);
                                    bottomSheetSettings.setClickable(false);
                                    bottomSheetSettings.setFocusable(false);
                                }
                            }
                            break;
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset)
                {
                }
            });

            if (bottomSheetCaption != null)
                bottomSheetCaption.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Taps while the sheet is dragging or settling match neither branch and
                        // are ignored.
                        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });

            final LinearLayout bottomSheetHeader = (LinearLayout) contentView.findViewById(R.id.layout_bottom_sheet_header);
            // The whole header toggles the sheet with the same rule as the caption button.
            bottomSheetHeader.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });

            FrameLayout bottomSheetHeaderCustom = (FrameLayout) contentView.findViewById(R.id.layout_bottom_sheet_header_custom);
            if (bottomSheetHeaderCustom != null)
                setupBottomSheetHeaderLayout(bottomSheetHeaderCustom);
        }

        final FloatingActionButton floatingActionButton = (FloatingActionButton) contentView.findViewById(R.id.floating_action_button);
        // The action uses the filters in force at click time, not those at setup.
        floatingActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actionButtonClick(getContext(), getDatabaseHelper(), getFilters());
            }
        });
        final FastScroller fastScroller = (FastScroller) contentView.findViewById(R.id.fast_scroller);
        // Both the fast scroller and the list are hooked up, so scrolling through either can hide
        // the button.
        ViewsHelper.setActionButtonHideBehaviour(getContext(), fastScroller, floatingActionButton);
        ViewsHelper.setActionButtonHideBehaviour(getContext(), list, floatingActionButton);

        ViewsHelper.setActionButtonColor(floatingActionButton);
        ViewsHelper.setActionButtonAppearanceBehaviour(floatingActionButton);

        final ObjectSpinner listViewSettingsSpinner = (ObjectSpinner) contentView.findViewById(R.id.listViewSettings);
        final ImageButton alarmsButton = (ImageButton) contentView.findViewById(R.id.reportSettingAlarms);
        listViewSettingsSpinner.setFixedIcon("\uF013");
        listViewSettingsSpinner.setDefaultText(R.string.bz_listviewsetting);
        listViewSettingsSpinner.setViewId(R.id.listViewSettings);
        // Saved settings are offered only when the adapter exists and supports them; otherwise the
        // spinner is removed from the layout.
        if ((getIExpandableAdapter() != null) && (getIExpandableAdapter().isListViewSettingsSupported()))
        {
            listViewSettingsSpinner.setVisibility(View.VISIBLE);
            listViewSettingsSpinner.setCanClear(true);
            // A placeholder setting is created so the spinner always has an object. It is also
            // stored in the field, so getListViewSetting stops returning null from this point on.
            if (mListViewSetting == null)
                listViewSettingsSpinner.setObject(mListViewSetting = new ListViewSetting());
            else
                listViewSettingsSpinner.setObject(mListViewSetting);
            listViewSettingsSpinner.setObjectSpinnerOnPreparePopupListener(new ObjectSpinner.ObjectSpinnerOnPreparePopupListener()
            {
                @Override
                public void onPreparePopupAdapter(BZNamedObjects data)
                {
                }

                @Override
                public BZFilters onSetParentFilters()
                {
                    // Limits the popup to settings whose ListViews_ID equals the id resolved for
                    // the class of the adapter's expandable items, so each report kind lists only
                    // its own saved settings.
                    long listViewID = ListViews.getListViewId(getIExpandableAdapter().getExpandableItems().getClass(), 0);
                    BZFilters result = new BZFilters();
                    result.addFilter("mListView", "", "ListViews_ID", "LVS", true, BZConditions.EQUAL, listViewID);
                    return result;
                }

                @Override
                public BZFilters onGetOriginalParentFilters()
                {
                    return null;
                }
            });
            listViewSettingsSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener()
            {
                @Override
                public void onItemSelected(ObjectSpinner objectSpinner, BZNamedObject idObject)
                {
                    final long id = idObject.getID();
                    // A positive id is a saved record. Anything else, such as after the spinner is
                    // cleared, resets the view to its initial filters and sortings.
                    if (id > 0)
                    {
                        // If the saved period differed, the view keeps the current period and the
                        // snackbar offers to switch. Pressing OK applies the same record again
                        // with ignorePeriod true, which keeps the record's own period.
                        if (applySetting(id, false))
                        {
                            Snackbar snackbar = Snackbar.make(contentView, R.string.dialog_change_period, Snackbar.LENGTH_LONG);
                            snackbar.setAction(android.R.string.ok, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    applySetting(id, true);
                                }
                            });
                            snackbar.show();
                        }
                    } else
                    {
                        applyInitialFilters(false);
                        applyInitialSortings();
                        refreshData();
                    }
                }
            });
            listViewSettingsSpinner.setContextListener(new ContextListener()
            {
                @Override
                public Context onGetActualContext()
                {
                    return getContext();
                }
            });

            listViewSettingsSpinner.setMultiSpinnerListener(new SpinnerListener()
            {
                @Override
                public void onNewObject(Intent intent, BZFilters filters)
                {
                    // Passing true stores the current filters as a default value, so a setting
                    // created here starts from what the report is showing.
                    BZFilters parentFilters = createListViewSettingParentFilter(filters, true);
                    if (parentFilters != null)
                        intent.putExtra("parentFilters", parentFilters);
                }

                @Override
                public void onListObjects(Intent intent, BZFilters filters)
                {
                    BZFilters parentFilters = createListViewSettingParentFilter(filters, false);
                    if (parentFilters != null)
                        intent.putExtra("parentFilters", parentFilters);
                }

                @Override
                public void onEditObject(Intent intent, BZFilters filters)
                {
                    BZFilters parentFilters = createListViewSettingParentFilter(filters, false);
                    if (parentFilters != null)
                    {
                        // The edit screen is also told which record is selected, as selectedID,
                        // read from the spinner's current object.
                        long mID = listViewSettingsSpinner.getObject().getID();
                        parentFilters.addDefaultValue("selectedID", mID);
                        intent.putExtra("parentFilters", parentFilters);
                    }
                }
            });

        } else
            listViewSettingsSpinner.setVisibility(View.GONE);
        if (alarmsButton != null)
        {
            BZTheme.setImage(alarmsButton, getContext(), R.attr.ic_action_access_alarms, R.drawable.ic_action_access_alarms);
            alarmsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Reminders can only be attached to a saved setting. For the placeholder
                    // setting, whose id is not positive, a dialog explains that one must be
                    // selected first.
                    if (listViewSettingsSpinner.getObject().getID() > 0)
                    {
                        BZFilters parentFilters = new BZFilters();
                        // The filter uses the field, which the spinner was given as its object
                        // during setup.
                        parentFilters.addFilter("mListViewSetting", true, BZConditions.EQUAL, mListViewSetting);
                        MenuDirectories.openFlatDirectory(getContext(), Reminders.class, parentFilters);
                    } else
                    {
                        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle(R.string.dialog_select_report_setting_title);
                        builder.setMessage(R.string.dialog_select_report_setting_title_summary);
                        // The OK button has no action of its own and only closes the dialog.
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {

                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });

        }
    }

    /**
     * Returns null only until loadSettings or setupContentView has stored a setting.
     */
    public ListViewSetting getListViewSetting()
    {
        return mListViewSetting;
    }

    // Returns true when the stored period differs from the current one and was replaced by it
    private boolean applySetting(long id, boolean ignorePeriod)
    {
        boolean result = false;
        // A new DatabaseHelper is opened for each call and used to load the record by id.
        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
        ListViewSetting newListViewSetting = new ListViewSetting();
        newListViewSetting.selectID(databaseHelper, id);
        BZFilters filters = newListViewSetting.getFilters();
        JSONObject extras = newListViewSetting.getExtras();
        Sortings sortings = newListViewSetting.getSortings();
        // A record saved with no sortings is given the view's default sortings before they are
        // passed on and applied.
        if (sortings.getCount() == 0)
            setDefaultSortings(sortings);
        // loadSettings is called even when the record has no filters. In that case nothing is set
        // or refreshed, and the result stays false.
        loadSettings(databaseHelper, newListViewSetting, filters, extras, sortings);
        if (filters != null)
        {
            if (!ignorePeriod)
            {
                BZFilters currentFilters = getFilters();
                // Both date filters are compared. For example, a record saved for one month
                // applied while another month is shown makes the result true.
                if (!filters.filterEquals(currentFilters, "mDateTime") || !filters.filterEquals(currentFilters, "mDateTime_01"))
                    result = true;
                // The current period overwrites the stored one, so the view keeps showing the same
                // dates while the rest of the record's filters take effect.
                filters.copyFrom(currentFilters, "mDateTime");
                filters.copyFrom(currentFilters, "mDateTime_01");
            }
            // Filters and sortings are set before refreshData, so the reload uses the new state.
            setFilters(filters);
            setSortings(sortings);
            refreshData();
        }
        return result;
    }

}
