/*
 * Contract through which list screens drive an expandable group/child adapter. It covers filters
 * and sortings, display and children modes, checking children, master id and currency settings,
 * action mode, the floating action button, the empty view and quick search. BZQuickFilter uses
 * this interface to search: it reads getExpandableItems to choose how to filter, falls back to the
 * filter returned by getFilters, and finishes with refreshDataAsync.
 */
package bme.database.adapters;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.view.ActionMode;

import bme.activity.viewsbase.PagerView;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.Currency;
import bme.database.virtualobjects.RateCalculation;
import bme.database.virtualobjects.Sortings;
import bme.service.settings.ExpandableListSettings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public interface IExpandableAdapter {
    /**
     * Must not return null when the items support neither quick-search mode, because BZQuickFilter
     * then looks up the mName filter on it without a check.
     */
    BZFilters getFilters();
    void setFilters(BZFilters filters);

    Sortings getSortings();
    void setSortings(Sortings sortings);
    void setDefaultSortings(Sortings sortings);

    /**
     * BZQuickFilter checks these items for quick-search support before it touches the filters.
     */
    BZExpandableItems getExpandableItems();

    boolean isListViewSettingsSupported();

    void setAfterSelectListener(BZAdapterAfterSelect afterSelectListener);

    void setDataLoaderListener(DataLoaderListener listener);

    int getEmptyResourceId();
    int getEmptyDescriptionResourceId();
    int getEmptyFilterResourceId();

    int getMode();
    void setMode(final int oldChildrenMode);

    boolean hasGlobalPreference();
    int getGlobalPreferenceId();

    boolean getShowFolders();
    void expandGroup(int groupPosition);
    boolean getChildrenShowFolders();
    boolean getChildrensModeActive();
    void setChildrenChecked(boolean isChecked);
    int getChildrensMode();

    int getGroupCount();
    int getChildrenCount(int groupPosition);
    Object getChild(int groupPosition, int childPosition);
    boolean isCheckedTotallingSupported();
    ArrayList<BZObject> getCheckedObjects();
    int getCheckedChildrenCount();
    BZObject getCheckedIdsAsObject();

    Context getContext();

    String getObjectClassName();
    long getMasterId();
    void setMasterId(long masterId);
    boolean getCurrencyActive();
    long getCurrencyId();
    void setCurrency (Currency currency);
    void setCurrencyActive (boolean active);
    void setCurrencyRateCalculation(RateCalculation rateCalculation);
    long getCurrencyRateCalculationId();

    String getCustomCondition();
    void setCustomCondition(String customCondition);
    void updateDataSet();
    String getExpandableItemsClassName();
    void sortData(Sortings sortings);
    void setParentFilters(BZFilters parentFilters);
    void beforeSetFilters(BZFilters filters);
    void setModeNoRefresh(int mode, boolean showFolders);
    void setChildrensMode(int mode, boolean isReadOnly);
    void setChildrensModeActive(boolean active);
    /**
     * Two overloads build a filter set, one from a master and currency id and one from a search
     * query.
     */
    BZFilters getCombinedFilters(long masterId, long currencyId);
    BZFilters getCombinedFilters(String searchQuery);
    String getCheckedChildrenIDs();
    boolean isChildrenMassEditable();
    boolean isChildrenReadOnly();
    boolean deleteCheckedObjects();
    void setOnItemCheckToggled(BZAdapterOnItemCheckChangedListener listener);

    void collapseGroup(BZObject object);
    void onCreateActionMode(Context context, ActionMode mode, Menu menu);
    boolean setupEmptyView(View view, View emptyView);
    boolean isStoringSettingsInPreferenceSupported();

    /**
     * The last argument is an int, not the button view passed to the setup methods.
     */
    void onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem, final int FAB);
    void actionButtonClick(final Context context, final DatabaseHelper sql, final BZFilters filters);

    boolean isQuickSearchSupported();
    boolean isRangeSelectionSupported();
    boolean isChildrenReplaceable();
    DatabaseHelper getDatabaseHelper();

    boolean isNotifyDataSetRequiredForTotals();
    void unfilter();
    void filter(final String query);
    /**
     * Called by the debounced BZQuickFilter path after the filter state has changed; the progress
     * bar comes from that caller.
     */
    void refreshDataAsync(ProgressBar progressBar);

    //MAIN ACTION MODE
    void setupActionsMode(final PagerView pagerView, final View fab);
    void setupListView(
            final PagerView pagerView
            , final View FAB
            , final View empty
            , final ExpandableListSettings settings
    );
    void setupActionButton(final Context context, final FloatingActionButton fab);
    void notifyDataSetChanged();
    void setupBottomSheetHeaderLayout(Context context, ViewGroup headerLayout);

}
