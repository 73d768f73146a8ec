/*
 * Adds ParentId and IsParent int slots to the coded-object index set.
 */
package bme.database.cursor;

public class BZTreeObjectIndexes extends BZCodedObjectIndexes {
	public int ParentId;
	public int IsParent;
}
