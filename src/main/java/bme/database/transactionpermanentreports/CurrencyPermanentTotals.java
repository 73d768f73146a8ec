/*
 * Sums per-currency totals for the recurring-transaction report over a set of detail rows. The
 * annotated query ends with "IN ", so a list of detail IDs must be appended before it runs. Each
 * detail's converted amount (value × rate) goes to an income or outcome bucket by its sign and to
 * a regular, eliminable or foreign-shared bucket by its budget item. In these SQL sums, outcome
 * buckets are negative. Each field is read either from this query or by accumulating columns from
 * the report tree query.
 */
package bme.database.transactionpermanentreports;

import bme.database.binding.BindableSQLQuery;
import bme.database.binding.CumulativeSQLField;
import bme.database.binding.TotalSQLField;
import bme.database.reporttotals.BindableTotals;

/**
 * The six CASE sums use the same budget-item tests as the value columns of the tree query, so
 * totals from either source agree. A detail with no budget item adds to none of the six sums.
 */
@BindableSQLQuery(query =
        "SELECT \t" +
                "SUM( " +
                "\tCASE" +
                " \t\tWHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate  > 0" +
                "              AND BI.BudgetItems_Eliminable = 0" +
                "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
                "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
                " \t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
                " \t\tELSE 0" +
                " \tEND )" +
                " AS PermanentTransactions_IncomeValue" +
                ", \tSUM( " +
                "\tCASE" +
                " \t\tWHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate  < 0" +
                "              AND BI.BudgetItems_Eliminable = 0" +
                "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
                "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
                " \t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
                " \t\tELSE 0" +
                " \tEND )" +
                " AS PermanentTransactions_OutcomeValue" +

                ", \tSUM( " +
                "\tCASE" +
                " \t\tWHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate  > 0" +
                "              AND BI.BudgetItems_Eliminable = 1" +
                "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
                "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
                " \t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
                " \t\tELSE 0" +
                " \tEND )" +
                " AS Transactions_IncomeEliminableValue" +
                ", \tSUM( " +
                "\tCASE" +
                " \t\tWHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate  < 0" +
                "              AND BI.BudgetItems_Eliminable = 1" +
                "              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID" +
                "                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0)" +
                " \t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
                " \t\tELSE 0" +
                " \tEND )" +
                " AS PermanentTransactions_OutcomeEliminableValue" +
                ", \tSUM( " +
                "\tCASE" +
                " \t\tWHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate  > 0" +
                "              AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
                "                  AND BTBI.BudgetTypes_MarkSharedTransactions = 1)" +
                " \t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
                " \t\tELSE 0" +
                " \tEND )" +
                " AS PermanentTransactions_IncomeForeignValue" +
                ", \tSUM( " +
                "\tCASE" +
                " \t\tWHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate  < 0" +
                "              AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID" +
                "                  AND BTBI.BudgetTypes_MarkSharedTransactions = 1)" +
                " \t\tTHEN PTD.PermanentTransactionDetails_CurrencyValue * PT.PermanentTransactions_CurrencyRate" +
                " \t\tELSE 0" +
                " \tEND )" +
                " AS PermanentTransactions_OutcomeForeignValue" +
                ", SUM(PT.PermanentTransactions_Planned) AS PermanentTransactions_Planned" +
                " FROM PermanentTransactions PT" +

                "  JOIN Accounts A   ON (A.Accounts_ID = PT.Accounts_ID)" +
                " JOIN Budgets B \t  ON (B.Budgets_ID = A.Budgets_ID)" +
                " JOIN PermanentTransactionDetails PTD" +
                " \tON (PTD.PermanentTransactions_ID = PT.PermanentTransactions_ID)" +
                " LEFT JOIN BudgetItems BI" +
                " \tON (BI.BudgetItems_ID = PTD.BudgetItems_ID)" +
                "\tLEFT JOIN BudgetTypes BTBI" +
                "  ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +
                "WHERE PTD.PermanentTransactionDetails_ID IN ")
public class CurrencyPermanentTotals extends BindableTotals
{
    // TotalSQLField indexes follow this query's column order: 0–5 for the six sums and 6 for the
    // planned count. CumulativeSQLField indexes point into the tree query's columns: 14 regular
    // value, 15 eliminable value, 16 foreign value and 18 planned. Each income and outcome pair
    // shares a column and differs only in signFilter, 1 or -1.
    @CumulativeSQLField(signFilter = 1,  index = 14)
    @TotalSQLField(index = 0) public double mIncomeValue;
    @CumulativeSQLField(signFilter = -1,  index = 14)
    @TotalSQLField(index = 1) public double mOutcomeValue;
    @CumulativeSQLField(signFilter = 1,  index = 15)
    @TotalSQLField(index = 2) public double mIncomeExcludedValue;
    @CumulativeSQLField(signFilter = -1,  index = 15)
    @TotalSQLField(index = 3) public double mOutcomeExcludedValue;
    @CumulativeSQLField(signFilter = 1,  index = 16)
    @TotalSQLField(index = 4) public double mIncomeForeignValue;
    @CumulativeSQLField(signFilter = -1,  index = 16)
    @TotalSQLField(index = 5) public double mOutcomeForeignValue;
    @CumulativeSQLField(index = 18)
    @TotalSQLField(index = 6) public double mPlannned;

}
