/*
 * Adds Icon and IconColor int slots on top of the archivable index set.
 */
package bme.database.cursor;

public class BZIconObjectIndexes extends BZArchivableObjectIndexes {
	public int Icon;
	public int IconColor;
}
