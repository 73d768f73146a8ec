/*
 * Contract for flat list adapters that the list screens drive. It covers synchronous and
 * asynchronous refresh, filters and objects, checking items by position or by object, action mode,
 * the floating action button, and list and bottom-sheet setup. BZQuickFilter uses getFilters and
 * getObjects to apply search text, then calls refreshData so the new filter takes effect at once.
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
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjects;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public interface IListAdapter {
    String getObjectClassName();
    DatabaseHelper getDatabaseHelper();

    void refreshData(boolean updateDataSet);
    /**
     * BZQuickFilter calls this overload directly after changing the filter or the objects' search
     * text.
     */
    void refreshData();
    /**
     * BZQuickFilter dereferences the result without a null check, so it must not be null.
     */
    BZFilters getFilters();
    void setFilters(BZFilters filters);

    int getCount(Class<?> aClass);
    int getCount();
    int getCheckedCount();

    boolean hasGlobalPreference();

    int getGlobalPreferenceId();

    /**
     * BZQuickFilter asks these objects whether they support filtering while loading before passing
     * them the search text.
     */
    BZObjects getObjects();
    void unfilter();
    void filter(final String query);
    void refreshDataAsync(ProgressBar progressBar);
    Context getContext();
    void updateDataSet();

    boolean isFlexibleQuickSearchUsed();

    void updateDataSet(BZObjects mobjects);

    void setCustomCondition(String customCondition);

    boolean isReadOnly();
    boolean isRefreshable();

    //Items
    BZObject getObject(int adapterPosition);
    String getCheckedObjectIDs();
    boolean deleteCheckedObjects();
    void setObjectsChecked(Boolean checked);
    BZObject getCheckedIdsAsObject();
    /**
     * Takes an adapter position, while the overload below takes the object itself.
     */
    boolean toggleObject(int adapterPosition);
    void toggleObject(BZObject object);
    int getCheckedObjectsCount();
    int getObjectsCount();

    //Different
    void actionButtonClick(final Context context, final DatabaseHelper sql, final BZFilters filters);
    void onActionItemClicked(ActionMode actionMode, MenuItem menuItem, int FAB);
    void onCreateActionMode(Context context, ActionMode actionMode, Menu menu);

    boolean isQuickSearchSupported();

    void setupActionButton(Context context, FloatingActionButton fab);
    void setupActionsMode(PagerView pagerView, View fab);
    void setupActions(ChipGroup actionsMode);
    /**
     * Wires the empty view, the action button, the item click listener from BZFlexibleAdapter and
     * the check listener in one call.
     */
    void setupListView(
            View emptyView
            , View fab
            , BZFlexibleAdapter.BZFlexibleAdapterClickListener listener
            , BZAdapterOnItemCheckChangedListener checkedListener
    );
    BZAdapterAfterSelect getAfterSelectListener();
    void setAfterSelectListener(BZAdapterAfterSelect afterSelectListener);
    void setOnItemCheckToggled(BZAdapterOnItemCheckChangedListener listener);
    void setupBottomSheetHeaderLayout(Context context, ViewGroup headerLayout);
    void setAfterSelectCustom(BZAdapterAfterSelect afterSelectListener);

    String getObjectsAlias(String tag);
}
