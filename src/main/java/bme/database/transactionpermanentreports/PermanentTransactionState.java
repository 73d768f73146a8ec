/*
 * Top-level node backed by TransactionStates and holding PermanentTypes groups. Checking a child
 * does not require it to refresh.
 */
package bme.database.transactionpermanentreports;

public class PermanentTransactionState extends BasePermanentTransaction<PermanentTypes>
{
    public PermanentTransactionState()
    {
        super();
        setTableName("TransactionStates");
    }

    @Override
    protected PermanentTypes instaniateChildren()
    {
        return new PermanentTypes();
    }

    @Override
    public boolean updateRequiredAfterChildCheckChanged()
    {
        // Returning false tells callers that a child's check change needs no update of this node.
        return false;
    }
}
