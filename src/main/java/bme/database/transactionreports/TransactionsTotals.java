/*
 * Sums the selected transaction details into ten totals, each amount converted by multiplying the
 * detail value by its transaction's currency rate. The annotated query splits non-planned amounts
 * by sign into regular, eliminable unconnected, eliminable connected and foreign-budget-type
 * groups, and sums planned amounts separately by sign. Each field takes its sum through the
 * TotalSQLField index that matches its column position. The query ends with "IN ", so a
 * parenthesised list of detail IDs must be appended before it runs.
 */
package bme.database.transactionreports;

import bme.database.binding.BindableSQLQuery;
import bme.database.binding.CumulativeSQLField;
import bme.database.binding.TotalSQLField;
import bme.database.reporttotals.BindableTotals;

/**
 * A budget item's type counts as the budget's own when it equals the budget's type or has
 * MarkSharedTransactions = 0, while foreign needs a different type and the flag 1, so no detail
 * lands in both. A detail without a budget item gets NULL from the LEFT JOIN, fails those tests
 * and reaches only the planned sums. A zero amount adds to nothing. The connection table is
 * unioned in both directions, so a transaction matches as either start or end. Example: -20 at
 * rate 1.5, not planned, non-eliminable, own type, adds -30 to Transactions_OutcomeValue.
 */
@BindableSQLQuery(query =
        "SELECT " +
                "\tSUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0              AND T.Transactions_Planned = 0              AND BI.BudgetItems_Eliminable = 0              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0) \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate \t\tELSE 0 \tEND ) AS Transactions_IncomeValue, " +
                "\tSUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0              AND T.Transactions_Planned = 0              AND BI.BudgetItems_Eliminable = 0              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0) \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate \t\tELSE 0 \tEND ) AS Transactions_OutcomeValue, " +
                "\tSUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0              AND T.Transactions_Planned = 0              AND CTS.ConnectedTransactions_ID IS NULL              AND BI.BudgetItems_Eliminable = 1              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0) \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate \t\tELSE 0 \tEND ) AS Transactions_IncomeEliminableValue, " +
                "\tSUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0              AND T.Transactions_Planned = 0              AND CTS.ConnectedTransactions_ID IS NULL              AND BI.BudgetItems_Eliminable = 1              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0) \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate \t\tELSE 0 \tEND ) AS Transactions_OutcomeEliminableValue, " +
                "\tSUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0              AND T.Transactions_Planned = 0              AND CTS.ConnectedTransactions_ID IS NOT NULL              AND BI.BudgetItems_Eliminable = 1              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0) \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate \t\tELSE 0 \tEND ) AS Transactions_IncomeConnectedValue, " +
                "\tSUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0              AND T.Transactions_Planned = 0              AND CTS.ConnectedTransactions_ID IS NOT NULL              AND BI.BudgetItems_Eliminable = 1              AND (BI.BudgetTypes_ID = B.BudgetTypes_ID                  OR BTBI.BudgetTypes_MarkSharedTransactions = 0) \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate \t\tELSE 0 \tEND ) AS Transactions_OutcomeConnectedValue, " +
                "\tSUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0              AND T.Transactions_Planned = 0              AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID                  AND BTBI.BudgetTypes_MarkSharedTransactions = 1) \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate \t\tELSE 0 \tEND ) AS Transactions_IncomeForeignValue, " +
                "\tSUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0              AND T.Transactions_Planned = 0              AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID                  AND BTBI.BudgetTypes_MarkSharedTransactions = 1) \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate \t\tELSE 0 \tEND ) AS Transactions_OutcomeForeignValue, " +
                "\tSUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0              AND T.Transactions_Planned = 1 \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate \t\tELSE 0 \tEND ) AS Transactions_IncomePlannedValue, " +
                "\tSUM( \tCASE \t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0              AND T.Transactions_Planned = 1 \t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate \t\tELSE 0 \tEND ) AS Transactions_OutcomePlannedValue  " +
                "FROM Transactions T  " +
                "JOIN Accounts A   " +
                "ON (A.Accounts_ID = T.Accounts_ID) " +
                "JOIN Budgets B \t  " +
                "ON (B.Budgets_ID = A.Budgets_ID) " +
                "JOIN TransactionDetails TD " +
                "\tON (TD.Transactions_ID = T.Transactions_ID) " +
                "LEFT JOIN BudgetItems BI " +
                "\tON (BI.BudgetItems_ID = TD.BudgetItems_ID)" +
                "\tLEFT JOIN BudgetTypes BTBI  " +
                "ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID) " +
                "LEFT JOIN ( " +
                "SELECT    CT.ConnectedTransactions_ID,    CT.StartTransactions_ID,    CT.EndTransactions_ID " +
                "FROM ConnectedTransactions CT " +
                "UNION ALL " +
                "SELECT    CT.ConnectedTransactions_ID,    CT.EndTransactions_ID,    CT.StartTransactions_ID " +
                "FROM ConnectedTransactions CT) CTS " +
                "ON (CTS.StartTransactions_ID = T.Transactions_ID) " +
                "WHERE TD.TransactionDetails_ID IN ")
public class TransactionsTotals extends BindableTotals {
    // Columns 0 and 1 hold regular non-eliminable amounts, income summing only positive ones and
    // outcome only negative ones. Each pair shares one cumulative index and is told apart by
    // signFilter 1 and -1.
    @TotalSQLField(index = 0)
    @CumulativeSQLField(index = 12, signFilter = 1)
    public double mIncomeValue;

    @TotalSQLField(index = 1)
    @CumulativeSQLField(index = 12, signFilter = -1)
    public double mOutcomeValue;

    // Filled from the eliminable columns 2 and 3, which count only details whose transaction has
    // no connection.
    @TotalSQLField(index = 2)
    @CumulativeSQLField(index = 13, signFilter = 1)
    public double mIncomeExcludedValue;

    @TotalSQLField(index = 3)
    @CumulativeSQLField(index = 13, signFilter = -1)
    public double mOutcomeExcludedValue;

    // Columns 4 and 5: eliminable details of transactions that appear in at least one connection.
    @TotalSQLField(index = 4)
    @CumulativeSQLField(index = 14, signFilter = 1)
    public double mIncomeConnectedValue;

    @TotalSQLField(index = 5)
    @CumulativeSQLField(index = 14, signFilter = -1)
    public double mOutcomeConnectedValue;

    // Columns 6 and 7: budget items of another budget type that marks shared transactions;
    // eliminability is not tested for these.
    @TotalSQLField(index = 6)
    @CumulativeSQLField(index = 15, signFilter = 1)
    public double mIncomeForeignValue;

    @TotalSQLField(index = 7)
    @CumulativeSQLField(index = 15, signFilter = -1)
    public double mOutcomeForeignValue;

    // Columns 8 and 9: all planned details, whatever their budget item, eliminability or
    // connection, so planned amounts never reach the other eight fields.
    @TotalSQLField(index = 8)
    @CumulativeSQLField(index = 16, signFilter = 1)
    public double mIncomePlannedValue;

    @TotalSQLField(index = 9)
    @CumulativeSQLField(index = 16, signFilter = -1)
    public double mOutcomePlannedValue;
}
