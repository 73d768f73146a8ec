/*
 * Adds section name, id and color int slots on top of icon indexes.
 */
package bme.database.cursor;

public class BZSectionableObjectIndexes extends BZIconObjectIndexes {
	public int SectionName;
	public int SectionId;
	public int SectionColor;
}
