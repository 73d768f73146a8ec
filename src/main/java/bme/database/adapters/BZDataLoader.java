package bme.database.adapters;

import android.os.AsyncTask;

/**
 * Background loader of list data. Lists that receive it through BZObjects.setDataLoadingTask
 * select into background collections and stop early once a restart is requested.
 */
public abstract class BZDataLoader extends AsyncTask<Void, Integer, Void> {

    /**
     * Runs on the shared thread pool, so several lists load at the same time instead of queueing
     * behind each other on the serial executor.
     */
    public void executeInParalel() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True when a newer load was requested while this one runs; the running selection then stops
     * and its rows are dropped. Loaders that support restarts override it.
     */
    public boolean getRestartRestartRequired() {
        return false;
    }
}
