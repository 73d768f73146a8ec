/*
 * Adds a Name int slot on top of the sectionable index set.
 */
package bme.database.cursor;

public class BZNamedObjectIndexes extends BZSectionableObjectIndexes {
	public int Name;
}
