/*
 * Callback run after a select operation has finished.
 */
package bme.database.adapters;

public interface BZAdapterAfterSelect {

    void afterSelect();

}
