/*
 * Adds a Code int slot; account, tree, currency, event, report and node indexes extend it.
 */
package bme.database.cursor;

public class BZCodedObjectIndexes extends BZNamedObjectIndexes {
	public int Code;
}
