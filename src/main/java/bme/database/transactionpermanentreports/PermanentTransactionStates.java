/*
 * Collection of state nodes read from the TransactionStates table.
 */
package bme.database.transactionpermanentreports;

public class PermanentTransactionStates extends BasePermanentTransactions
{
    public PermanentTransactionStates()
    {
        super();
        setTableName("TransactionStates");
    }
}
