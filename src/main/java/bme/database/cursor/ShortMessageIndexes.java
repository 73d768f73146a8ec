/*
 * Adds Address and Time int slots to the named-object index set.
 */
package bme.database.cursor;

public class ShortMessageIndexes extends BZNamedObjectIndexes {
	public int Address;
	public int Time;
}
