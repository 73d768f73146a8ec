/*
 * Adds a Time int slot to the coded-object index set.
 */
package bme.database.cursor;

public class NodeIndexes extends BZCodedObjectIndexes {
	public int Time;
}
