/*
 * Sums transaction detail amounts, each taken as currency value times currency rate, into ten
 * sign-split columns bound to the fields below by TotalSQLField index. Unplanned amounts go to one
 * of four classes: own non-eliminable items, own eliminable items without a connection, own
 * eliminable items with one, and foreign items whose budget type differs from the account's budget
 * and marks shared transactions. Planned amounts go to the last pair regardless of item. The query
 * ends at "IN", so a list of detail ids must be appended before it runs.
 */
package bme.database.transactionreports;

import bme.database.binding.BindableSQLQuery;
import bme.database.binding.CumulativeSQLField;
import bme.database.binding.TotalSQLField;
import bme.database.reporttotals.BindableTotals;

/**
 * CurrencyTotals is used to calculate currency totals
 */
@BindableSQLQuery(query = "SELECT " +
        "\tSUM( " +
        "\tCASE " +
        "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0 " +
        "             AND T.Transactions_Planned = 0 " +
        "             AND BI.BudgetItems_Eliminable = 0 " +
        "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
        "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
        "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
        "\t\tELSE 0 " +
        "\tEND ) AS Transactions_IncomeValue, " +
        "\tSUM( " +
        "\tCASE " +
        "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0 " +
        "             AND T.Transactions_Planned = 0 " +
        "             AND BI.BudgetItems_Eliminable = 0 " +
        "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
        "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
        "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
        "\t\tELSE 0 " +
        "\tEND ) AS Transactions_OutcomeValue, " +
        "\tSUM( " +
        "\tCASE " +
        "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0 " +
        "             AND T.Transactions_Planned = 0 " +
        "             AND CTS.ConnectedTransactions_ID IS NULL " +
        "             AND BI.BudgetItems_Eliminable = 1 " +
        "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
        "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
        "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
        "\t\tELSE 0 " +
        "\tEND ) AS Transactions_IncomeEliminableValue, " +
        "\tSUM( " +
        "\tCASE " +
        "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0 " +
        "             AND T.Transactions_Planned = 0 " +
        "             AND CTS.ConnectedTransactions_ID IS NULL " +
        "             AND BI.BudgetItems_Eliminable = 1 " +
        "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
        "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
        "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
        "\t\tELSE 0 " +
        "\tEND ) AS Transactions_OutcomeEliminableValue, " +
        "\tSUM( " +
        "\tCASE " +
        "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0 " +
        "             AND T.Transactions_Planned = 0 " +
        "             AND CTS.ConnectedTransactions_ID IS NOT NULL " +
        "             AND BI.BudgetItems_Eliminable = 1 " +
        "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
        "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
        "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
        "\t\tELSE 0 " +
        "\tEND ) AS Transactions_IncomeConnectedValue, " +
        "\tSUM( " +
        "\tCASE " +
        "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0 " +
        "             AND T.Transactions_Planned = 0 " +
        "             AND CTS.ConnectedTransactions_ID IS NOT NULL " +
        "             AND BI.BudgetItems_Eliminable = 1 " +
        "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
        "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
        "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
        "\t\tELSE 0 " +
        "\tEND ) AS Transactions_OutcomeConnectedValue, " +
        "\tSUM( " +
        "\tCASE " +
        "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0 " +
        "             AND T.Transactions_Planned = 0 " +
        "             AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
        "                 AND BTBI.BudgetTypes_MarkSharedTransactions = 1) " +
        "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
        "\t\tELSE 0 " +
        "\tEND ) AS Transactions_IncomeForeignValue, " +
        "\tSUM( " +
        "\tCASE " +
        "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0 " +
        "             AND T.Transactions_Planned = 0 " +
        "             AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
        "                 AND BTBI.BudgetTypes_MarkSharedTransactions = 1) " +
        "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
        "\t\tELSE 0 " +
        "\tEND ) AS Transactions_OutcomeForeignValue, " +
        "\tSUM( " +
        "\tCASE " +
        "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  > 0 " +
        "             AND T.Transactions_Planned = 1 " +
        "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
        "\t\tELSE 0 " +
        "\tEND ) AS Transactions_IncomePlannedValue, " +
        "\tSUM( " +
        "\tCASE " +
        "\t\tWHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate  < 0 " +
        "             AND T.Transactions_Planned = 1 " +
        "\t\tTHEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
        "\t\tELSE 0 " +
        "\tEND ) AS Transactions_OutcomePlannedValue " +
        " FROM Transactions T " +
        " JOIN Accounts A " +
        "  ON (A.Accounts_ID = T.Accounts_ID) " +
        "JOIN Budgets B " +
        "\t  ON (B.Budgets_ID = A.Budgets_ID) " +
        "JOIN TransactionDetails TD " +
        "\tON (TD.Transactions_ID = T.Transactions_ID) " +
        "LEFT JOIN BudgetItems BI " +
        "\tON (BI.BudgetItems_ID = TD.BudgetItems_ID)" +
        "\tLEFT JOIN BudgetTypes BTBI " +
        " ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +
        "LEFT JOIN ConnectedTransactions CTS " +
        "   ON (CTS.StartTransactions_ID = T.Transactions_ID " +
        "      OR CTS.EndTransactions_ID = T.Transactions_ID)" +
        "WHERE TD.TransactionDetails_ID IN ")
public class CurrencyTotals extends BindableTotals {
    // Column 0, Transactions_IncomeValue, holds positive unplanned amounts on non-eliminable items
    // of the budget's own type, or of any type not marking shared transactions. Each
    // income/outcome pair shares one cumulative index and is told apart by signFilter 1 or -1.
    @CumulativeSQLField(index = 12, signFilter = 1)
    @TotalSQLField(index = 0)
    public double mIncomeValue;

    // Column 1 holds the matching negative amounts; a zero amount lands in neither column of any
    // pair.
    @CumulativeSQLField(index = 12, signFilter = -1)
    @TotalSQLField(index = 1)
    public double mOutcomeValue;

    // Column 2, Transactions_IncomeEliminableValue, holds positive unplanned amounts on items with
    // Eliminable 1 whose transaction is neither start nor end of any ConnectedTransactions row.
    @CumulativeSQLField(index = 13, signFilter = 1)
    @TotalSQLField(index = 2)
    public double mIncomeExcludedValue;

    // Column 3 is the negative counterpart of column 2.
    @CumulativeSQLField(index = 13, signFilter = -1)
    @TotalSQLField(index = 3)
    public double mOutcomeExcludedValue;

    // Column 4 is like column 2, but only for transactions found as start or end of a connection.
    @CumulativeSQLField(index = 14, signFilter = 1)
    @TotalSQLField(index = 4)
    public double mIncomeConnectedValue;

    // Column 5 is the negative counterpart of column 4.
    @CumulativeSQLField(index = 14, signFilter = -1)
    @TotalSQLField(index = 5)
    public double mOutcomeConnectedValue;

    // Column 6 holds positive unplanned amounts on items whose budget type differs from the
    // budget's and marks shared transactions. A detail without a budget item leaves the BI columns
    // NULL, so every condition for columns 0 to 7 is NULL and its unplanned amount is counted in
    // none of them.
    @CumulativeSQLField(index = 15, signFilter = 1)
    @TotalSQLField(index = 6)
    public double mIncomeForeignValue;

    // Column 7 is the negative counterpart of column 6.
    @CumulativeSQLField(index = 15, signFilter = -1)
    @TotalSQLField(index = 7)
    public double mOutcomeForeignValue;

    // Column 8 takes positive planned amounts whatever the item, eliminability or connection. For
    // example, planned details of 100 and -40 give 100 here and -40 in column 9.
    @CumulativeSQLField(index = 16, signFilter = 1)
    @TotalSQLField(index = 8)
    public double mIncomePlannedValue;

    // Column 9 holds planned negative amounts.
    @CumulativeSQLField(index = 16, signFilter = -1)
    @TotalSQLField(index = 9)
    public double mOutcomePlannedValue;
}
