/*
 * Adds a UUID int slot on top of the ID index set.
 */
package bme.database.cursor;

public class BZExchangeableIndexes extends BZObjectIndexes {
	public int UUID;
}
