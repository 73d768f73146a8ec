/*
 * Adds a Source int slot to the short-message index set.
 */
package bme.database.cursor;

public class AppNotificationIndexes extends ShortMessageIndexes {
	public int Source;
}
