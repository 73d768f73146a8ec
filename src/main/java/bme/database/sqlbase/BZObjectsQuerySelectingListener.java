/*
 * Callback interface whose one method, afterClearObjects, takes no arguments and returns nothing.
 */
package bme.database.sqlbase;

public interface BZObjectsQuerySelectingListener {
	void afterClearObjects();
}
