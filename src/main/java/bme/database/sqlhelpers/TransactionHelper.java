/*
 * Finds the newest transaction or transaction detail line in a recent time window whose note
 * equals a given text, and keeps its contractor, budget item, project, unit and location IDs for
 * the getters. selectLast builds two SELECTs through getSQLQueryForLast, one over Transactions and
 * one over TransactionDetails joined to its parent. It unions them and reads only the first row.
 */
package bme.database.sqlhelpers;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TransactionHelper extends BaseSQLHelper {

    /**
     * These IDs are filled only by a successful selectLast. They stay 0 until then, and a call
     * that finds nothing leaves earlier values in place.
     */
    private long mContractorId;

    private long mBudgetItemId;

    private long mProjectId;

    private long mUnitId;

    private long mLocationId;

    public boolean selectLast(Context pContext, int pDaysAgo, String pNote, boolean pNoteFirst) {
        boolean lSelected = false;

        // Rows sort by Priority ascending after time. With pNoteFirst true, a detail row (1) comes
        // before a main row (2) that has the same time; with false, the order is reversed.
        String lHigherPriority = "2";
        String lSmallerPriority = "1";

        if (!pNoteFirst) {
            lHigherPriority = "1";
            lSmallerPriority = "2";
        }

        String lSubQueryOfMain = getSQLQueryForLast(pDaysAgo, pNote, false, lHigherPriority);
        String lSubQueryOfDetails = getSQLQueryForLast(pDaysAgo, pNote, true, lSmallerPriority);
        String lSQLQuery = lSubQueryOfMain + " UNION ALL " + lSubQueryOfDetails + " ORDER BY Transactions_Time DESC, Priority";

        Cursor lTransactionsCursor = getCursor(pContext, lSQLQuery, new String[] { });
        if (lTransactionsCursor != null) {
            if (lTransactionsCursor.moveToFirst()) {
                // The indexes follow the SELECT list built in getSQLQueryForLast: 0 is the time
                // and 1 the priority, then come contractor, budget item, project, unit and
                // location.
                mContractorId = lTransactionsCursor.getLong(2);
                mBudgetItemId = lTransactionsCursor.getLong(3);
                mProjectId = lTransactionsCursor.getLong(4);
                mUnitId = lTransactionsCursor.getLong(5);
                mLocationId = lTransactionsCursor.getLong(6);
                lSelected = true;
            }
            lTransactionsCursor.close();
        }
        return lSelected;
    }

    private String getSQLQueryForLast(int pDaysAgo, String pNote, boolean pDetails, String pPriority) {
        String lSQLQuery;

        Date lMaxDateTime = new Date();
        // The window is (now minus pDaysAgo days, now]. The long literal keeps the product in long
        // arithmetic, so pDaysAgo 3 subtracts 259,200,000 ms.
        long lTimeInMillis = lMaxDateTime.getTime() - pDaysAgo * 86400000L;

        String lTableAlias;
        String lDetailsTableName;
        String lTransactionsTableName;
        // Detail queries take budget item, project, unit and note from the detail row. Time,
        // contractor and location always come from the parent transaction.
        if (pDetails) {
            lTableAlias = "DT.";
            lDetailsTableName = "TransactionDetails";
            lTransactionsTableName = "TransactionDetails DT JOIN Transactions T ON (T.Transactions_ID = DT.Transactions_ID)";
        } else {
            lTableAlias = "T.";
            lDetailsTableName = "Transactions";
            lTransactionsTableName = "Transactions T";
        }

        // Both bounds become 14-digit numbers that are compared unquoted with Transactions_Time.
        // format accepts the long directly as milliseconds.
        final SimpleDateFormat lSDF = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US); //$NON-NLS-1$

        // quotes are doubled to keep the note inside the SQL literal
        String lNote = pNote == null ? null : pNote.replace("'", "''");

        String lConditionPart = " T.PermanentTransactions_ID IS NULL "
                + " AND T.Transactions_Time > " + lSDF.format(lTimeInMillis)
                + " AND T.Transactions_Time <= " + lSDF.format(lMaxDateTime)
                + " AND " + lTableAlias + lDetailsTableName + "_Note = '" + lNote + "'";

        lSQLQuery = " SELECT T.Transactions_Time, " + pPriority + " AS Priority, T.Contractors_ID, " + lTableAlias + "BudgetItems_ID, " + lTableAlias + "Projects_ID, " + lTableAlias + "Units_ID, T.Locations_ID"
                + "    FROM " + lTransactionsTableName
                + "  WHERE " + lConditionPart;

        return lSQLQuery;
    }

    public long getContractorId() {
        return mContractorId;
    }

    public long getBudgetItemId() {
        return mBudgetItemId;
    }

    public long getProjectId() {
        return mProjectId;
    }

    public long getUnitId() {
        return mUnitId;
    }

    public long getLocationId() {
        return mLocationId;
    }
}
