/*
 * Mapping callbacks: onMap receives an object with its cursor row, and onMapNested receives a
 * nested object with its id field, user object and ID. Both also carry an isNew flag.
 */
package bme.database.sqlbase;

import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;

public interface BZObjectMappingListener {
	void onMap(BZObject bzObject, Cursor c, DatabaseHelper helper, boolean isNew);

	void onMapNested(BZObject bzObject, DatabaseHelper helper, String idField, BZObject userObject, long ID, boolean isNew);
}
