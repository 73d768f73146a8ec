/*
 * Adds StartTransaction and EndTransaction int slots to the named-object index set.
 */
package bme.database.cursor;

public class ConnectedTransactionIndexes extends BZNamedObjectIndexes {
	public int StartTransaction;
	public int EndTransaction;
}
