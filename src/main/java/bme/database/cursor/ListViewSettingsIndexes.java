/*
 * Adds a ListView int slot to the named-object index set.
 */
package bme.database.cursor;

public class ListViewSettingsIndexes extends BZNamedObjectIndexes {
	public int ListView;
}
