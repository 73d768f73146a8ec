/*
 * Root collection of the currency-grouped report; only the table name differs.
 */
package bme.database.transactionpermanentreports;

public class CurrencyPermanentTransactions extends BasePermanentTransactions
{
    public CurrencyPermanentTransactions()
    {
        setTableName("CurrencyPermanentTransactions");
    }
}
