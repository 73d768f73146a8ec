/*
 * Single-method callback, registered through setDataLoaderListener, for newly loaded data.
 */
package bme.database.adapters;

public interface DataLoaderListener {

    void afterNewDataLoaded();
}
