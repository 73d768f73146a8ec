package bme.database.sqlbase;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/**
 * List-level counterpart of BZEditable: what a list screen may do with its rows and which options
 * its menu offers. Subclasses override the flags that differ from these defaults.
 */
public class BZEditables {

    /**
     * State of groups that were not shown before a select; RangedReferenceActivity and the
     * popups set it, other lists open collapsed.
     */
    private boolean mInitialExpanded = false;

    public void onCreateOptionsMenu(Context context, Menu menu, int menuItemId) {
    }

    /**
     * True when the item was handled. The base handles none.
     */
    public boolean onOptionsItemSelected(Context context, MenuItem item) {
        return false;
    }

    /**
     * Read-only lists offer no editing: no mass edit, no find and replace, no new rows.
     */
    public boolean isReadOnly() {
        return false;
    }

    public boolean isDeletable() {
        return true;
    }

    public boolean isRefreshable() {
        return true;
    }

    public boolean hasGridStyle() {
        return false;
    }

    public boolean isQuickSearchSupported() {
        return false;
    }

    /**
     * True when quick search filters the rows already loaded in the adapter instead of running a
     * new query.
     */
    public boolean isFlexibleQuickSearchUsed() {
        return false;
    }

    public boolean isMassEditable() {
        return true;
    }

    public boolean isReplaceable() {
        return true;
    }

    /**
     * True when the list's filters, sortings and period can be saved as a list view setting.
     */
    public boolean isListViewSettingsSupported() {
        return true;
    }

    /**
     * True when each row carries detail rows that are edited and exchanged with it.
     */
    public boolean getHasDetails() {
        return false;
    }

    public boolean getInitialExpanded() {
        return mInitialExpanded;
    }

    public void setInitialExpanded(boolean initialExpanded) {
        mInitialExpanded = initialExpanded;
    }
}
