/*
 * Adds an Archived int slot on top of the exchangeable index set.
 */
package bme.database.cursor;

public class BZArchivableObjectIndexes extends BZExchangeableIndexes {
	public int Archived;
}
