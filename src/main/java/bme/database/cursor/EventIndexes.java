/*
 * Adds Type, Level and Time int slots to the coded-object index set.
 */
package bme.database.cursor;

public class EventIndexes extends BZCodedObjectIndexes {
	public int Type;
	public int Level;
	public int Time;
}
