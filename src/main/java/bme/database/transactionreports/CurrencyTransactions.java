/*
 * Collection of currency rows read from the CurrencyTransactions table, exported under the file
 * name Transactions and tied to the transactions report preference screen.
 */
package bme.database.transactionreports;

import biz.velrilix.budgetlib.R;

public class CurrencyTransactions extends BaseTransactions {

    public CurrencyTransactions() {
        super();
        setTableName("CurrencyTransactions");
    }

    @Override
    protected String getExportStableFileName() {
        return "Transactions";
    }

    @Override
    public int getGlobalPreferenceId() {
        return R.xml.preferences_main_view_reports_transactions;
    }
}
