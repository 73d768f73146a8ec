/*
 * Applies quick-search text to list and expandable adapters, either at once or debounced on the
 * main thread. The delayed overloads share one static Handler and one static Runnable, and each
 * call cancels the pending run before posting a new one. Only the last text typed within the delay
 * is applied. Because the state is static, a call for one adapter also cancels a pending search
 * for any other adapter.
 */
package bme.database.adapters;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import bme.database.filter.BZFilter;
import bme.database.sqlbase.BZObjects;

public class BZQuickFilter {

    private static Handler mSearchHandler = new Handler(Looper.getMainLooper());
    private static Runnable mSearchRunnable;

    public static void filter(
            final  IListAdapter adapter
            , final String text
            , long delay) {

        // Drops the previous keystroke's pending search so only the latest text reaches the
        // adapter.
        mSearchHandler.removeCallbacks(mSearchRunnable);
        mSearchRunnable = new Runnable() {
            @Override
            public void run() {
                filter(adapter, text);
            }
        };
        mSearchHandler.postDelayed(mSearchRunnable, delay);
    }

    /**
     * For a list adapter the search text goes to the mName filter, which empty text deactivates.
     * It is also given to the objects when they can filter while loading, and the data is then
     * refreshed synchronously. text must not be null.
     */
    public static void filter(
            final  IListAdapter adapter
            , final String text) {

        BZFilter filter = adapter.getFilters().getFilter("mName");
        if (filter != null) {
            if (text.isEmpty()) {
                filter.setActive(false);
            } else {
                filter.setActive(true);
                filter.setValue(text);
            }
        }
        BZObjects objects = adapter.getObjects();
        if (objects.isQuickSearchFilterOnDataLoadingSupported()) {
            // Passed even when empty, which also lets a previous search be cleared.
            objects.setQuickSearchFilter(text);
        }
        adapter.refreshData();
    }

    public static void filter(
            final  IExpandableAdapter adapter
            , final String text
            , long delay
            , final ProgressBar progressBar) {

        mSearchHandler.removeCallbacks(mSearchRunnable);
        mSearchRunnable = new Runnable() {
            @Override
            public void run() {
                filter(adapter, text, progressBar);
            }
        };
        mSearchHandler.postDelayed(mSearchRunnable, delay);
    }

    /**
     * For an expandable adapter, only one path is used: the items' own quick-search filter when
     * they support it while loading or selecting, otherwise the mName filter. The data is then
     * reloaded asynchronously.
     */
    public static void filter(
            final  IExpandableAdapter adapter
            , final String text
            , final ProgressBar progressBar) {

        BZObjects objects = adapter.getExpandableItems();
        if (objects.isQuickSearchFilterOnDataLoadingSupported()) {
            objects.setQuickSearchFilter(text);
        } else if (objects.isQuickSearchFilterOnDataSelectingSupported()) {
            objects.setQuickSearchFilter(text);
        } else {
            BZFilter filter = adapter.getFilters().getFilter("mName");
            if (filter != null) {
                if (text.isEmpty()) {
                    filter.setActive(false);
                } else {
                    filter.setActive(true);
                    filter.setValue(text);
                }
            }
        }

        // progressBar is passed through unchanged for the async refresh.
        adapter.refreshDataAsync(progressBar);
    }

}
