/*
 * Adds Number and Time int slots to the named-object index set.
 */
package bme.database.cursor;

public class EnvelopeIndexes extends BZNamedObjectIndexes {
	public int Number;
	public int Time;
}
