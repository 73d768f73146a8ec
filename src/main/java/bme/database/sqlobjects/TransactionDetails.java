/*
 * Collection of transaction detail rows stored in the TransactionDetails table. It supplies the
 * table's creation SQL and the select query used to load rows, which can be narrowed by an
 * optional where clause and is always ordered by ID. It also has a helper that sums the currency
 * values of the loaded details. Field names are qualified with the TD alias, matching the alias
 * the select query uses.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZDetails;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;

public class TransactionDetails extends BZDetails {

    public TransactionDetails() {
        setTableName("TransactionDetails");
    }

    @Override
    public String getCreateTableQuery() {
        // Deleting a transaction cascades to its detail rows through the Transactions_ID foreign
        // key. CurrencyValue is NOT NULL and falls back to 0 when an insert leaves it out.
        return "CREATE TABLE `" + mTableName + "`(" + mTableName + "_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT"
                + ",  Transactions_ID INTEGER REFERENCES Transactions ON DELETE CASCADE"
                + ", Projects_ID INTEGER REFERENCES Projects" + ",  BudgetItems_ID INTEGER REFERENCES BudgetItems"
                + "," + mTableName + "_CurrencyValue REAL NOT NULL DEFAULT 0"
                + ",  " + mTableName + "_Note VARCHAR(250)"
                + "  );";
    }

    @Override
    protected String getSelectQuery(DatabaseHelper database, BZEditable filterHost, String rootQuery,
                                    String where) {
        // The where text is appended verbatim after WHERE only when it is non-null and non-empty.
        // Both branches end with the same ORDER BY, so details always load in ascending ID order.
        return ((where != null && !where.isEmpty()) ?
                "SELECT  TD.Transactions_ID,  TD.TransactionDetails_ID,  TD.TransactionDetails_UUID,  TD.TransactionDetails_CurrencyValue," +
                        " TD.TransactionDetails_Note, TD.BudgetItems_ID, TD.Projects_ID,  TD.Units_ID  FROM TransactionDetails TD  WHERE "
                        + where : "SELECT  TD.Transactions_ID,  TD.TransactionDetails_ID,  TD.TransactionDetails_UUID,  TD.TransactionDetails_CurrencyValue," +
                        " TD.TransactionDetails_Note, TD.BudgetItems_ID, TD.Projects_ID,  TD.Units_ID  FROM TransactionDetails TD ")
                + " ORDER BY  TD.TransactionDetails_ID ASC";
    }

    @Override
    public int getTitleId() {
        return R.string.bz_transactions;
    }

    /**
     * Sums the currency value of every loaded detail except the given one. Items are compared by
     * reference, so an equal but distinct object is still counted; with details of 10, 20 and 5
     * and the 20 excluded, the result is 15. Passing null counts every detail. Each element from
     * getObjects() must be a TransactionDetail or the cast throws.
     */
    public double getTotalCurrencyValueExceptOne(TransactionDetail transactionDetail) {
        double totalCurrencyValue = 0;
        for (BZObject longTransactionDetail : getObjects()) {
            if (longTransactionDetail != transactionDetail) {
                totalCurrencyValue += ((TransactionDetail) longTransactionDetail).getCurrencyValue();
            }
        }
        return totalCurrencyValue;
    }

    @Override
    protected String getTableAliasForField(String name) {
        // Every field name resolves to the TD alias, whatever name is passed.
        return "TD";
    }
}
