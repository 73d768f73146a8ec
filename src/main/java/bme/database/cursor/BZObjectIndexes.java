/*
 * Adds an ID int slot to the initialized-flag base class.
 */
package bme.database.cursor;

public class BZObjectIndexes extends BZCursorColumnsIndexes {
	public int ID;
}
