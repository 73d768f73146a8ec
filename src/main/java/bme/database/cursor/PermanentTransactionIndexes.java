/*
 * Adds an EndDate int slot to the full transaction index set.
 */
package bme.database.cursor;

public class PermanentTransactionIndexes extends TransactionIndexes {
	public int EndDate;
}
