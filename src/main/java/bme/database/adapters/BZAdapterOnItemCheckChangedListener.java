/*
 * Notifies a listener when an item's checked state changes.
 */
package bme.database.adapters;

import bme.database.sqlbase.BZObject;

public interface BZAdapterOnItemCheckChangedListener {

    void onItemCheckChanged(BZObject item, boolean checked);

}
