/*
 * Adds filter handling to exportable pages. A snapshot of starting filters can be stored once, and
 * applyInitialFilters later passes either that snapshot or the page's own filters, reset to a
 * default state, back through setFilters. getFilters, setFilters, setRange and getSortings are
 * empty hooks here, so filtering only works once a subclass supplies real filters.
 */
package bme.activity.viewsbase;

import android.content.Context;

import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.virtualobjects.Sortings;

public abstract class FilterablePagerView extends ExportablePagerView {
    public FilterablePagerView(Context context) {
        super(context);
    }

    private BZFilters mInitialFilters;

    /**
     * Only the first call stores a copy and later calls are ignored, so the snapshot keeps the
     * first filters it was given.
     */
    public void setInitialFilters(BZFilters filters) {
        if (mInitialFilters == null) {
            mInitialFilters = new BZFilters();
            mInitialFilters.copyFrom(filters);
        }
    }

    protected boolean applyCustomDefaultFilterState(BZFilter filter) {
        // override in child class to define custom filter default state
        return false;
    }

    /**
     * Unless the subclass hook claims the filter, every filter except the two date keys is
     * switched off, so only the date range stays active by default.
     */
    private void applyDefaultFilterState(BZFilter filter) {
        if (!applyCustomDefaultFilterState(filter)) {
            String key = filter.getKey();
            if (!("mDateTime".equals(key) || "mDateTime_01".equals(key))) {
                filter.setActive(false);
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------
    // QUERY VIEW support
    public Sortings getSortings() {
        return null;
    }

    public void setRange(BZFilters filters) {
    }

    public void setFilters(BZFilters filters) {
    }

    public BZFilters getFilters() {
        return null;
    }

    public void applyInitialSortings() {
        setSortings(null);
    }

    public void applyInitialFilters(boolean forward) {
        BZFilters filters;

        if (mInitialFilters != null) {
            // Going backward writes both date keys from the current filters into the stored
            // snapshot itself, so the changed range also carries into later calls.
            if (!forward) {
                filters = getFilters();
                // Keep the date range of the current filters
                mInitialFilters.copyFrom(filters, "mDateTime");
                mInitialFilters.copyFrom(filters, "mDateTime_01");

            }
            setFilters(mInitialFilters);
        } else {
            // Without a snapshot the page's own filters are reset in place; if getFilters returns
            // null, nothing is changed.
            filters = getFilters();
            if (filters != null) {
                for (BZFilter filter : filters.getFilters()) {
                    applyDefaultFilterState(filter);
                }
                setFilters(filters);
            }
        }
    }
    // -----------------------------------------------------------------------------------------------------
}
