/*
 * Adds a Currency int slot to the coded-object index set.
 */
package bme.database.cursor;

public class ExpandableReportIndexes extends BZCodedObjectIndexes {
	public int Currency;
}
