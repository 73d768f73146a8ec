/*
 * Extends the bottom-sheet expandable pager with saved list view settings. A spinner lists the
 * settings stored for the adapter's item class, and choosing one loads its filters, extras and
 * sortings into the view. Applying a setting keeps the current date filters by default; if the
 * setting's dates differ, a snackbar offers to reapply it with its own period. When a new setting
 * is created, the current filters and any subclass extras are passed to the editor as default
 * values under parentFilters. An alarms button opens the reminders tied to the chosen setting, and
 * the quick-search bar is wired with a progress bar.
 */
package bme.activity.viewslist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZQuickFilter;
import bme.database.adapters.DatabaseHelper;
import bme.database.adapters.IExpandableAdapter;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.ListViewSetting;
import bme.database.sqlobjects.Reminders;
import bme.database.virtualobjects.ListViews;
import bme.database.virtualobjects.Sortings;
import bme.ui.menu.MenuDirectories;
import bme.ui.objectview.ContextListener;
import bme.ui.objectview.ObjectSpinner;
import bme.ui.objectview.SpinnerListener;
import bme.utils.android.BZScreen;
import bme.utils.android.BZTheme;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsExpandablePagerView extends BottomSheetExpandablePagerView {
    /**
     * The setting the spinner shows. loadSettings sets it; if nothing was loaded before
     * setupContentView runs, a new empty ListViewSetting is used. The alarms button filters
     * reminders by this object.
     */
    private ListViewSetting mListViewSetting;
    private long mListViewSettingKey = 0;

    public SettingsExpandablePagerView(Context context) {
        super(context);
    }

    @Override
    public void loadSettings(DatabaseHelper dh, ListViewSetting listViewSetting, BZFilters filters, JSONObject extras, Sortings sortings) {
        mListViewSetting = listViewSetting;
    }

    /**
     * Serialises whatever putSettingsExtras writes into a fresh JSON object. With the base
     * implementation, that is an empty object.
     */
    private String getSettingsExtras() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        putSettingsExtras(jsonObject, getAdapter());
        return jsonObject.toString();
    }

    /**
     * Builds the default values handed to the setting editor. For a new setting, includingFilters
     * is true and the current filters' string form becomes mFilters. For listing, any mFilters
     * already present is removed. mExtras is refreshed each time, but if serialising fails the
     * trace is printed and mExtras is left as it was. A null argument is replaced by a new
     * BZFilters, so the result is never null.
     */
    private BZFilters createListViewSettingParentFilter(BZFilters filters, boolean includingFilters) {
        if (filters == null) {
            filters = new BZFilters();
        }
        if(includingFilters) {
            filters.addDefaultValue("mFilters", getFilters().toString());
        } else {
            filters.deleteDefaultValue("mFilters");
        }
        try {
            filters.addDefaultValue("mExtras", getSettingsExtras());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filters;
    }

    @Override
    protected void setupContentView(View contentView) {
        super.setupContentView(contentView);

        final ObjectSpinner listViewSettingsSpinner = contentView.findViewById(R.id.listViewSettings);
        listViewSettingsSpinner.setFixedIcon("\uf013");
        listViewSettingsSpinner.setDefaultText(R.string.bz_listviewsetting);
        listViewSettingsSpinner.setViewId(R.id.listViewSettings);
        // The spinner and its listeners are set up only when the adapter exists and supports
        // settings. Otherwise the spinner is hidden.
        if(getAdapter() != null && getAdapter().isListViewSettingsSupported()) {
            listViewSettingsSpinner.setVisibility(View.VISIBLE);
            listViewSettingsSpinner.setCanClear(true);
            if(mListViewSetting == null) {
                mListViewSetting = new ListViewSetting();
                listViewSettingsSpinner.setObject(mListViewSetting);
            } else {
                listViewSettingsSpinner.setObject(mListViewSetting);
            }
            listViewSettingsSpinner.setObjectSpinnerOnPreparePopupListener(new ObjectSpinner.ObjectSpinnerOnPreparePopupListener() {
                @Override
                public BZFilters onSetParentFilters() {
                    // Limits the popup to settings of this list view. The list view ID is looked
                    // up from the class of the adapter's expandable items, with 0 as the second
                    // argument, and matched for equality against ListViews_ID.
                    long lvId = ListViews.getListViewId(getAdapter().getExpandableItems().getClass(), 0);
                    BZFilters filters = new BZFilters();
                    filters.addFilter("mListView", "", "ListViews_ID", "LVS", true, BZConditions.EQUAL, lvId);
                    return filters;
                }

                @Override
                public BZFilters onGetOriginalParentFilters() {
                    return null;
                }

                @Override
                public void onPreparePopupAdapter(BZNamedObjects objects) {

                }
            });
            listViewSettingsSpinner.setOnItemSelectedListener(new ObjectSpinner.ObjectSpinnerOnItemSelectedListener() {
                @Override
                public void onItemSelected(ObjectSpinner objectSpinner, BZNamedObject object) {
                    final long id = object.getID();
                    // A positive ID means a stored setting was picked. Any other ID falls back to
                    // the initial filters.
                    if (id > 0) {
                        // The setting is first applied with the current dates kept. applySetting
                        // returns true only if its mDateTime or mDateTime_01 filter differs from
                        // the current one.
                        boolean dateFilters = applySetting(id, false);
                        if(dateFilters) {
                            //offer to apply the setting's period as well
                            Snackbar snackbar = Snackbar.make(contentView, R.string.dialog_change_period, Snackbar.LENGTH_LONG);
                            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Reapplies the same setting, this time using its own date
                                    // filters instead of keeping the current ones.
                                    applySetting(id, true);
                                }
                            });
                            snackbar.show();
                        }
                    } else {
                        //set default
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
                @Override
                public void onNewObject(Intent intent, BZFilters filters) {
                    // A new setting starts from the current filters plus extras. Listing existing
                    // settings passes only the extras.
                    BZFilters parentFilters = createListViewSettingParentFilter(filters, true);
                    if(parentFilters != null) {
                        intent.putExtra("parentFilters", parentFilters);
                    }
                }

                @Override
                public void onListObjects(Intent intent, BZFilters filters) {
                    BZFilters parentFilters = createListViewSettingParentFilter(filters, false);
                    if(parentFilters != null) {
                        intent.putExtra("parentFilters", parentFilters);
                    }
                }

                @Override
                public void onEditObject(Intent intent, BZFilters filters) {

                }
            });
        } else {
            listViewSettingsSpinner.setVisibility(View.GONE);
        }
        ImageButton reportSettingAlarmsButton = contentView.findViewById(R.id.reportSettingAlarms);
        if(reportSettingAlarmsButton != null) {
            if(getAdapter() != null && getAdapter().isListViewSettingsSupported()) {
                reportSettingAlarmsButton.setVisibility(View.VISIBLE);
                BZTheme.setImage(reportSettingAlarmsButton, getContext(), R.attr.ic_action_access_alarms, R.drawable.ic_action_access_alarms);
                reportSettingAlarmsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An ID above zero means a stored setting is selected, so its reminders
                        // are opened. Otherwise a dialog asks the user to pick a setting first,
                        // and its OK button only dismisses it.
                        if(listViewSettingsSpinner.getObject().getID() > 0) {
                            BZFilters filters = new BZFilters();
                            // mListViewSetting is the setting last passed to loadSettings, which
                            // applySetting updates on each selection.
                            filters.addFilter("mListViewSetting", true, BZConditions.EQUAL, mListViewSetting);
                            MenuDirectories.openFlatDirectory(getContext(), Reminders.class, filters);
                        } else {
                            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext());

                            builder.setTitle(R.string.dialog_select_report_setting_title);
                            builder.setMessage(R.string.dialog_select_report_setting_title_summary);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });
            } else {
                reportSettingAlarmsButton.setVisibility(View.GONE);
            }
        }

        AppBarLayout appBarLayout = contentView.findViewById(R.id.layout_appbar);
        if(appBarLayout != null) {
            // Unlike SearchableListPagerView, the app bar is expanded here when quick search is
            // unsupported.
            if(getAdapter().isQuickSearchSupported()) {
                appBarLayout.setExpanded(false);
            } else {
                appBarLayout.setExpanded(true);
            }
        }
        LinearLayout linearLayoutSearch = contentView.findViewById(R.id.layout_search);
        if(linearLayoutSearch != null) {
            if (getAdapter().isQuickSearchSupported()) {
                linearLayoutSearch.setVisibility(View.VISIBLE);
            } else {
                linearLayoutSearch.setVisibility(View.GONE);
            }
        }
        ImageView imageView = contentView.findViewById(R.id.imageViewSearch);
        if(imageView != null) {
            BZTheme.setImage(imageView, getContext(), R.attr.ic_action_search, R.drawable.ic_action_search);
        }
        final EditText editText = contentView.findViewById(R.id.editTextSearch);
        if(editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Every edit goes through BZQuickFilter, with no flexible-search branch. The
                    // bottom sheet's progress bar is looked up on each edit and passed along with
                    // the text.
                    ProgressBar progressBar = getContentView().findViewById(R.id.bottom_sheet_progress_bar);
                    BZQuickFilter.filter(getAdapter(), editable.toString(), 400, progressBar);
                }
            });
        }
        ImageButton imageButton = contentView.findViewById(R.id.imageViewSearchClear);
        if(imageButton != null) {
            BZTheme.setImage(imageButton, getContext(), R.attr.ic_action_content_clear, R.drawable.ic_action_content_clear);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Emptying the text triggers afterTextChanged, which reruns the quick filter
                    // with an empty string.
                    editText.setText("");
                    editText.clearFocus();
                    BZScreen.hideKeyboard(getContext(), editText);
                }
            });
        }
    }

    public ListViewSetting getListViewSetting() {
        return mListViewSetting;
    }

    /**
     * Hook for subclasses to add their own values to a setting's extras. The base version adds
     * nothing, so mExtras is then an empty JSON object.
     */
    protected void putSettingsExtras(JSONObject jsonObject, IExpandableAdapter adapter) {
    }

    public long getListViewSettingKey() {
        return mListViewSettingKey;
    }

    public void setListViewSettingKey(long reportSettingKey) {
        this.mListViewSettingKey = reportSettingKey;
    }

    /**
     * Loads the setting by ID through a new DatabaseHelper, fills in default sortings when it has
     * none, and hands everything to loadSettings. Returns whether the setting's date filters
     * differed from the current ones. That check runs only when isIgnoreDateFilters is false, so a
     * call with true returns false.
     */
    private boolean applySetting(long listViewSettingId, boolean isIgnoreDateFilters) {
        boolean dateProblem = false;
        DatabaseHelper dh = new DatabaseHelper(getContext());

        ListViewSetting listViewSetting = new ListViewSetting();
        listViewSetting.selectID(dh, listViewSettingId);
        BZFilters filters = listViewSetting.getFilters();
        JSONObject extras = listViewSetting.getExtras();
        Sortings sortings = listViewSetting.getSortings();
        // An empty sortings list is filled in place with the defaults before loadSettings receives
        // it.
        if(sortings.getCount() == 0) {
            setDefaultSortings(sortings);
        }

        loadSettings(dh, listViewSetting, filters, extras, sortings);

        if(filters != null) {
            if(!isIgnoreDateFilters) {
                //check whether the setting's date filters differ from the current ones
                BZFilters currentFilters = getFilters();
                // For example, if the setting stores one month in mDateTime and the view shows
                // another, filterEquals fails and dateProblem becomes true. The current month is
                // then copied over the setting's value, so the view keeps its period.
                if(
                        !filters.filterEquals(currentFilters,"mDateTime")
                        || !filters.filterEquals(currentFilters,"mDateTime_01")
                ) {
                    dateProblem = true;
                }
                //keep the current date filters
                filters.copyFrom(currentFilters, "mDateTime");
                filters.copyFrom(currentFilters, "mDateTime_01");
            }
            // Filters are set before refreshData so the list is requeried with them. Sorting is
            // applied after the refresh.
            setFilters(filters);

            refreshData();
        }
        if(sortings != null) {
            sortData(sortings);
        }
        return dateProblem;
    }
    @Override
    public boolean canFinish() {
        if(getAdapter().isQuickSearchSupported()) {
            EditText editText = getContentView().findViewById(R.id.editTextSearch);
            if (editText != null && editText.getText().length() > 0) {
                editText.setText("");
                return false;
            }
        }
        return true;
    }
    @Override
    protected int getContentResource(Context context) {
        return R.layout.expandable_list_view_date_range_bottomsheet_settings_v2;
    }
}
