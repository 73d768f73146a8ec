/*
 * Collection of day rows from the DayTransactions table, exported under the file name
 * Transactions.
 */
package bme.database.transactionreports;

public class DayTransactions extends BaseTransactions {

    public DayTransactions() {
        super();
        setTableName("DayTransactions");
    }

    @Override
    protected String getExportStableFileName() {
        return "Transactions";
    }

}
