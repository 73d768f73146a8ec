/*
 * Adds Type and Time int slots to the named-object index set.
 */
package bme.database.cursor;

public class ActionIndexes extends BZNamedObjectIndexes {
	public int Type;
	public int Time;
}
