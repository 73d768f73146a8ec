/*
 * Adds Number and Closed int slots to the coded-object index set.
 */
package bme.database.cursor;

public class AccountIndexes extends BZCodedObjectIndexes {
	public int Number;
	public int Closed;
}
