/*
 * Collection of PermanentType groups from PermanentTypes, with sections enabled.
 */
package bme.database.transactionpermanentreports;

public class PermanentTypes extends BasePermanentTransactions
{
    public PermanentTypes()
    {
        super();

        setTableName("PermanentTypes");
        setAddSections(true);
    }
}
