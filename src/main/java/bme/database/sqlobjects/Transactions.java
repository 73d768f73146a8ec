/*
 * Keeps the Transactions table: it builds its CREATE statement and three shapes of SELECT over
 * transactions joined with their details, accounts, budgets, currencies and related lookups. While
 * rows load, it tracks the largest transaction value. For rows the user has checked, it sums
 * values into planned, excluded, connected, foreign and usual income/outcome buckets, and reads
 * them back by turnover type and category. Saves and deletes broadcast widget and report
 * refreshes. A delete list is widened to the linked counterparts of connected transactions. The
 * action button opens the editor for a new transaction with a default account filled in.
 */
package bme.database.sqlobjects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.ObjectEditorActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.activities.ActivityRequestCodes;
import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.TransactionIndexes;
import bme.database.filter.BZFilters;
import bme.database.reporttotals.ExpandableReportTotals;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.ui.view.BZAppColors;
import bme.utils.appwidgets.Messages;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Transactions extends BZNamedObjects {

    private Calendar mCurrentDate;
    /**
     * Largest Transaction value seen in the last load; reset to 0 before loading and raised per
     * row, so it stays 0 when every loaded value is negative or zero.
     */
    private double mMaxValue;
    /**
     * Checked-row sums, created on first use by evaluateCheckedTurnovers and then reused and reset
     * on each evaluation that finds checked rows.
     */
    private CheckedTurnovers mCheckedTurnovers;

    /**
     * Turnover types used as the turnoverType argument of getCheckedTurnovers; the category
     * constants below reuse the values 1 to 3, so the two sets must not be mixed up between
     * arguments.
     */
    public static final int TURNOVER_USUAL = 0;
    public static final int TURNOVER_INCOME = 1;
    public static final int TURNOVER_OUTCOME = 2;

    /**
     * TURNOVER_ALL is a turnover type, while EXCLUDED, CONNECTED and FOREIGN are categories; any
     * other category, for example 0, selects the usual buckets.
     */
    public static final int TURNOVER_ALL = 3;
    public static final int TURNOVER_EXCLUDED = 1;
    public static final int TURNOVER_CONNECTED = 2;
    public static final int TURNOVER_FOREIGN = 3;

    public Transactions() {
        setTableName("Transactions");
        mCurrentDate = Calendar.getInstance();
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new TransactionIndexes();
    }

    @Override
    public String getCreateTableQuery() {
        StringBuilder query = new StringBuilder();
        // The key column is the table name plus "_ID", giving Transactions_ID.
        query.append("CREATE TABLE `").append(mTableName).append("`(").append(mTableName).append("_ID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
        // The default date is an integer with eight digits in year, month, day order, so dates
        // compare and sort numerically; the queries below compare it with a CurrentDate computed
        // the same way.
        query.append(" Transactions_Date  		INTEGER NOT NULL DEFAULT (strftime('%Y%m%d','now', 'localtime')) , ");
        // The default time is a six-digit integer in hour, minute, second order, in local time.
        query.append(" Transactions_Time  		INTEGER NOT NULL DEFAULT (strftime('%H%M%S','now', 'localtime')) , ");
        query.append(" Transactions_Value REAL NOT NULL,  ");
        query.append(" Transactions_Note VARCHAR(250),  ");
        query.append(" Transactions_Planned INTEGER NOT NULL DEFAULT 0,  ");
        query.append(" Accounts_ID INTEGER NOT NULL REFERENCES Accounts, ");
        query.append(" Projects_ID INTEGER REFERENCES Projects, ");
        query.append(" Contractors_ID INTEGER REFERENCES Contractors, ");
        query.append(" BudgetItems_ID INTEGER REFERENCES BudgetItems,");
        query.append(" Currencies_ID INTEGER REFERENCES Currencies, ");
        query.append(" Transactions_CurrencyValue REAL NOT NULL DEFAULT Transactions_Value,  ");
        query.append(" Transactions_CurrencyRate  REAL NOT NULL DEFAULT 1, ");
        // When SQLite foreign-key enforcement is on, deleting a permanent transaction deletes the
        // transactions that reference it.
        query.append(" PermanentTransactions_ID INTEGER REFERENCES PermanentTransactions ON DELETE CASCADE, ");
        query.append(" Transactions_ShortMessage VARCHAR(500),  ");
        query.append(" Transactions_UUID TEXT ");
        query.append(");");

        return query.toString();
    }

    @Override
    public String getVirtualField(String objectField, String fieldType) {
        // For the note field, returns an SQL expression that joins the header note and the detail
        // note with a space, so "Lunch" with detail note "tip" gives "Lunch tip" and an empty
        // detail note gives "Lunch". Every other field gets fieldType back unchanged. The
        // expression needs a query that defines the TD alias.
        if (objectField.equals("mNote"))
            return "Transactions_Note || " +
                    "CASE WHEN TD.TransactionDetails_Note <> '' THEN ' ' || TD.TransactionDetails_Note ELSE '' END";
        else
            return fieldType;
    }

    /**
     * Filter fields that live on detail rows are qualified with TD, and all other fields with T,
     * so a filter on budget item, project, unit or detail currency value tests each detail row,
     * not the header.
     */
    @Override
    protected String getTableAliasForField(String objectField) {
        // these fields are taken from the transaction details
        if (objectField.equals("BudgetItems_ID") ||
                objectField.equals("Projects_ID") ||
                objectField.equals("Units_ID") ||
                objectField.equals("TransactionDetails_CurrencyValue")) {
            return "TD";
        } else {
            return "T";
        }
    }

    /**
     * Picks one of three query shapes by queryType: QUERY_NAMEDOBJECTS, QUERY_DROPDOWN, or a
     * per-detail list for any other value, including null and QUERY_SORTASC. It then appends the
     * optional WHERE text and an ORDER BY. The order is ascending for QUERY_SORTASC and
     * QUERY_NAMEDOBJECTS and descending otherwise. Every order ends on Transactions_ID, so the
     * rows of one transaction stay next to each other.
     */
    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper,
                                    BZEditable parentObject,
                                    String queryType,
                                    String whereString) {

        StringBuilder selectCmd = new StringBuilder();

        // The display name is the transaction's currency name only when it differs from the
        // account's currency, followed by the detail count in brackets when the transaction has
        // details. A same-currency transaction with three details is named "(3)".
        if ((queryType != null) && (queryType.equals(QUERY_NAMEDOBJECTS))) {
            selectCmd.append("SELECT ");
            selectCmd.append("	T.Transactions_ID, ");
            selectCmd.append("	T.Transactions_Planned,  ");
            selectCmd.append("   T.Transactions_CurrencyValue,");
            selectCmd.append("	CASE ");
            selectCmd.append("		WHEN C.Currencies_ID = CA.Currencies_ID");
            selectCmd.append("		THEN ''");
            selectCmd.append("		ELSE C.Currencies_Name");
            selectCmd.append("	END ");
            selectCmd.append("	||");
            selectCmd.append("	CASE");
            selectCmd.append("		WHEN T.Transactions_HasDetails = 1");
            selectCmd.append("		THEN");
            selectCmd.append("			'(' ||");
            selectCmd.append("				(SELECT COUNT(_ROWID_)");
            selectCmd.append("				   FROM TransactionDetails TD1 ");
            selectCmd.append("				  WHERE TD1.Transactions_ID = T.Transactions_ID");
            selectCmd.append("				)  ");
            selectCmd.append(" 		|| ')'");
            selectCmd.append("		ELSE ''");
            selectCmd.append("	END");
            selectCmd.append("    AS Transactions_Name ");
            selectCmd.append(" FROM ");
            selectCmd.append("	Transactions T ");
            // recent date (now)
            selectCmd.append(" JOIN	");
            selectCmd.append("    ( SELECT ");
            selectCmd.append("       	CAST ( strftime( '%Y%m%d', 'now', 'localtime' )  AS INTEGER) AS CurrentDate ");
            // A one-row derived table joined on a constant-true condition, so every transaction
            // row can see today's date as an eight-digit integer.
            selectCmd.append("    ) AS Dates ON (1 = 1) ");
            // accounts
            selectCmd.append(" JOIN Accounts A ");
            selectCmd.append("	ON (A.Accounts_ID = T.Accounts_ID)");
            // budgets
            selectCmd.append(" JOIN Budgets B ");
            selectCmd.append("	ON (B.Budgets_ID = A.Budgets_ID)");
            // currency
            selectCmd.append(" JOIN Currencies C ");
            selectCmd.append("	ON (C.Currencies_ID = T.Currencies_ID)");
            // currency account
            selectCmd.append(" JOIN Currencies CA ");
            selectCmd.append("	ON (CA.Currencies_ID = A.Currencies_ID)");
            // transaction details
            selectCmd.append(" JOIN TransactionDetails TD ");
            selectCmd.append("	ON (TD.Transactions_ID = T.Transactions_ID)");
            // projects
            selectCmd.append(" LEFT JOIN Projects P ");
            selectCmd.append("	ON (P.Projects_ID = TD.Projects_ID)");
            // budgets items
            selectCmd.append(" LEFT JOIN BudgetItems BI ");
            selectCmd.append("	ON (BI.BudgetItems_ID = TD.BudgetItems_ID)");
            // permanent transactions
            selectCmd.append(" LEFT JOIN PermanentTransactions PT ");
            selectCmd.append("	ON (PT.PermanentTransactions_ID = T.PermanentTransactions_ID) ");
            // nodes
            selectCmd.append(" LEFT JOIN Nodes NDO ");
            // Only non-local nodes are joined, with a NULL flag counted as non-local, so rows from
            // a local node get NULL node columns.
            selectCmd.append("	ON (T.Nodes_ID = NDO.Nodes_ID ");
            selectCmd.append("		AND COALESCE(NDO.Nodes_IsLocal, 0) = 0 ");
            selectCmd.append("    ) ");
        } else if (queryType != null && queryType.equals(QUERY_DROPDOWN)) {
            // One row per transaction with header values only. Project, budget item and unit come
            // from the transaction's own columns, and the detail id is the constant -1.
            selectCmd.append("SELECT ");
            // section key field
            selectCmd.append(" T.Transactions_ID, ");
            selectCmd.append(" T.PermanentTransactions_ID, ");
            selectCmd.append(" T.Transactions_UUID, ");
            // date / time
            selectCmd.append(" T.Transactions_Date, T.Transactions_Time, ");
            // section name
            selectCmd.append(" T.Transactions_Date As Sections_ID, T.Transactions_Date As Sections_Name, ");
            // transaction data
            selectCmd.append(" T.Transactions_Note, ");
            selectCmd.append(" T.Transactions_ShortMessage, T.Transactions_Planned, T.Accounts_ID,  ");
            selectCmd.append("  ");
            selectCmd.append(" CASE WHEN T.PermanentTransactions_ID IS NULL ");
            selectCmd.append("		THEN '' ");
            // The linked-icon glyph is written into the SQL as a string literal, so only
            // transactions generated from a permanent transaction get an icon.
            selectCmd.append("		ELSE '").append(ICON_LINKED).append("'");
            selectCmd.append("	END AS Transactions_Icon, ");
            selectCmd.append("	");
            selectCmd.append(" CASE WHEN T.PermanentTransactions_ID IS NULL ");
            selectCmd.append("		THEN '' ");
            selectCmd.append("		ELSE  ");
            // The integer date comparison gives color 0 for linked rows dated before today, and
            // the active link color for today or later.
            selectCmd.append("			CASE WHEN T.Transactions_Date < Dates.CurrentDate");
            selectCmd.append("				THEN 0 ");
            selectCmd.append("				ELSE ").append(BZAppColors.LINK_ACTIVE_COLOR);
            selectCmd.append("			END");
            selectCmd.append("	END AS Transactions_IconColor, ");
            // links
            selectCmd.append(" A.Accounts_Name, A.Accounts_Icon		AS AccountIcon, A.Accounts_IconColor	AS AccountIconColor, ");
            selectCmd.append(" P.Projects_ID, P.Projects_Name,  P.Projects_IsHidden,  ");
            selectCmd.append(" CS.Contractors_ID, CS.Contractors_Name, CS.Contractors_IsHidden, ");
            selectCmd.append(" BI.BudgetItems_ID, BI.BudgetItems_Name,  BI.BudgetItems_IsHidden, ");
            selectCmd.append(" U.Units_ID, U.Units_Name,  U.Units_IsHidden, ");
            selectCmd.append(" T.Currencies_ID, C.Currencies_Presentation,  C.Currencies_Name,  ");
            selectCmd.append(" -1 AS TransactionDetails_ID, T.Transactions_Value, T.Transactions_CurrencyValue, T.Transactions_CurrencyRate, BI.BudgetItems_Eliminable AS Transactions_Eliminable,");
            selectCmd.append("0 AS Transactions_Total, ");
            selectCmd.append("NDO.Nodes_ID, ");
            selectCmd.append("NDO.Nodes_Name ");
            selectCmd.append(" FROM ");
            selectCmd.append("	Transactions T ");
            // recent date (now)
            selectCmd.append(" JOIN	");
            selectCmd.append("    ( SELECT ");
            selectCmd.append("       CAST ( strftime( '%Y%m%d%H%M%S', 'now', 'localtime' ) AS INTEGER) AS CurrentTime,");
            selectCmd.append("       	CAST ( strftime( '%Y%m%d', 'now', 'localtime' )  AS INTEGER) AS CurrentDate ");
            selectCmd.append("    ) AS Dates ON (1 = 1) ");
            // accounts
            selectCmd.append(" JOIN Accounts A");
            selectCmd.append("	ON (A.Accounts_ID = T.Accounts_ID)");
            // budgets
            selectCmd.append(" JOIN Budgets B ");
            selectCmd.append("	ON (B.Budgets_ID = A.Budgets_ID)");
            // projects
            selectCmd.append(" LEFT JOIN Projects P ");
            selectCmd.append("	ON (P.Projects_ID = T.Projects_ID)");
            // budgets items
            selectCmd.append(" LEFT JOIN BudgetItems BI ");
            selectCmd.append("	ON (BI.BudgetItems_ID = T.BudgetItems_ID)");
            // units
            selectCmd.append(" LEFT JOIN Units U ");
            selectCmd.append("	ON (U.Units_ID = T.Units_ID)");
            // multi currency
            selectCmd.append(" LEFT JOIN Currencies C ");
            selectCmd.append("	ON (C.Currencies_ID = T.Currencies_ID)");
            // contractors
            selectCmd.append(" LEFT JOIN Contractors CS");
            selectCmd.append("	ON (CS.Contractors_ID = T.Contractors_ID)");
            // permanent transactions
            selectCmd.append(" LEFT JOIN PermanentTransactions PT ");
            selectCmd.append("	ON (PT.PermanentTransactions_ID = T.PermanentTransactions_ID) ");
            // nodes
            selectCmd.append(" LEFT JOIN Nodes NDO ");
            selectCmd.append("	ON (T.Nodes_ID = NDO.Nodes_ID ");
            selectCmd.append("		AND COALESCE(NDO.Nodes_IsLocal, 0) = 0 ");
            selectCmd.append("    ) ");

        } else {
            // Default shape: one row per detail row, with project, budget item and unit taken from
            // the detail, and connection and foreign markers added.
            selectCmd.append("SELECT ");
            // section key field
            selectCmd.append(" T.Transactions_ID, ");
            selectCmd.append(" T.PermanentTransactions_ID, ");
            selectCmd.append(" T.Transactions_UUID, ");
            // date / time
            selectCmd.append(" T.Transactions_Date, T.Transactions_Time, ");
            // section name
            selectCmd.append(" T.Transactions_Date As Sections_ID, T.Transactions_Date As Sections_Name, ");
            // transaction data
            selectCmd.append("  ");
            // A detail note that is an empty string falls back to the header note; otherwise the
            // detail note replaces it.
            selectCmd.append(" CASE WHEN TD.TransactionDetails_Note = '' ");
            selectCmd.append("		THEN T.Transactions_Note ");
            selectCmd.append("		ELSE TD.TransactionDetails_Note ");
            selectCmd.append("	END AS Transactions_Note, ");
            selectCmd.append(" T.Transactions_ShortMessage, T.Transactions_Planned, T.Accounts_ID,  ");
            selectCmd.append("  ");
            selectCmd.append(" CASE WHEN T.PermanentTransactions_ID IS NULL ");
            selectCmd.append("		THEN '' ");
            selectCmd.append("		ELSE '").append(ICON_LINKED).append("'");
            selectCmd.append("	END AS Transactions_Icon, ");
            selectCmd.append("	");
            selectCmd.append(" CASE WHEN T.PermanentTransactions_ID IS NULL ");
            selectCmd.append("		THEN '' ");
            selectCmd.append("		ELSE  ");
            selectCmd.append("			CASE WHEN T.Transactions_Date < Dates.CurrentDate");
            selectCmd.append("				THEN 0 ");
            selectCmd.append("				ELSE ").append(BZAppColors.LINK_ACTIVE_COLOR);
            selectCmd.append("			END");
            selectCmd.append("	END AS Transactions_IconColor, ");
            // links
            selectCmd.append(" A.Accounts_Name, A.Accounts_Icon		AS AccountIcon, A.Accounts_IconColor	AS AccountIconColor, ");
            selectCmd.append(" P.Projects_ID, P.Projects_Name,  P.Projects_IsHidden,  ");
            selectCmd.append(" CS.Contractors_ID, CS.Contractors_Name, CS.Contractors_IsHidden, ");
            selectCmd.append(" BI.BudgetItems_ID, BI.BudgetItems_Name,  BI.BudgetItems_IsHidden, ");
            selectCmd.append(" U.Units_ID, U.Units_Name,  U.Units_IsHidden, ");
            selectCmd.append(" T.Currencies_ID, C.Currencies_Presentation,  C.Currencies_Name,  ");
            // Each row's value is the detail's currency amount times the header's rate: a detail
            // of 50 at rate 2 gives Transactions_Value 100 and Transactions_CurrencyValue 50.
            selectCmd.append(" TD.TransactionDetails_ID, TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate AS Transactions_Value, TD.TransactionDetails_CurrencyValue AS Transactions_CurrencyValue, T.Transactions_CurrencyRate, BI.BudgetItems_Eliminable AS Transactions_Eliminable,");
            selectCmd.append("0 AS Transactions_Total, ");
            // connected transactions
            selectCmd.append("	CT.ConnectedTransactions_ID, ");
            // IsForeign is 1 only when the budget item's budget type differs from the account
            // budget's type and that item type has MarkSharedTransactions set. A missing budget
            // item makes the comparison NULL, which gives 0.
            selectCmd.append("CASE ");
            selectCmd.append("   WHEN (BI.BudgetTypes_ID <> B.BudgetTypes_ID ");
            selectCmd.append("        AND BTBI.BudgetTypes_MarkSharedTransactions = 1) ");
            selectCmd.append("	THEN 1");
            selectCmd.append("	ELSE 0 END AS IsForeign,");

            selectCmd.append("NDO.Nodes_ID, ");
            selectCmd.append("NDO.Nodes_Name ");

            selectCmd.append(" FROM ");
            selectCmd.append("	Transactions T ");
            // recent date (now)
            selectCmd.append(" JOIN	");
            selectCmd.append("    ( SELECT ");
            selectCmd.append("       CAST ( strftime( '%Y%m%d%H%M%S', 'now', 'localtime' ) AS INTEGER) AS CurrentTime,");
            selectCmd.append("       	CAST ( strftime( '%Y%m%d', 'now', 'localtime' )  AS INTEGER) AS CurrentDate ");
            selectCmd.append("    ) AS Dates ON (1 = 1) ");
            // accounts
            selectCmd.append(" JOIN Accounts A");
            selectCmd.append("	ON (A.Accounts_ID = T.Accounts_ID)");
            // budgets
            selectCmd.append(" JOIN Budgets B ");
            selectCmd.append("	ON (B.Budgets_ID = A.Budgets_ID)");
            // transaction details
            selectCmd.append(" JOIN TransactionDetails TD ");
            selectCmd.append("	ON (TD.Transactions_ID = T.Transactions_ID)");
            // projects
            selectCmd.append(" LEFT JOIN Projects P ");
            selectCmd.append("	ON (P.Projects_ID = TD.Projects_ID)");
            // budgets items
            selectCmd.append(" LEFT JOIN BudgetItems BI ");
            selectCmd.append("	ON (BI.BudgetItems_ID = TD.BudgetItems_ID)");
            // units
            selectCmd.append(" LEFT JOIN Units U ");
            selectCmd.append("	ON (U.Units_ID = TD.Units_ID)");
            // budgettypes
            selectCmd.append(" LEFT JOIN BudgetTypes BTBI ");
            selectCmd.append("    ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)");
            // multi currency
            selectCmd.append(" LEFT JOIN Currencies C ");
            selectCmd.append("	ON (C.Currencies_ID = T.Currencies_ID)");
            // contractors
            selectCmd.append(" LEFT JOIN Contractors CS");
            selectCmd.append("	ON (CS.Contractors_ID = T.Contractors_ID)");
            // permanent transactions
            selectCmd.append(" LEFT JOIN PermanentTransactions PT ");
            selectCmd.append("	ON (PT.PermanentTransactions_ID = T.PermanentTransactions_ID) ");
            // nodes
            selectCmd.append(" LEFT JOIN Nodes NDO ");
            selectCmd.append("	ON (T.Nodes_ID = NDO.Nodes_ID ");
            selectCmd.append("		AND COALESCE(NDO.Nodes_IsLocal, 0) = 0 ");
            selectCmd.append("    ) ");

            // connected transactions
            selectCmd.append("	LEFT JOIN ConnectedTransactions CT ");
            selectCmd.append("		ON CT.StartTransactions_ID = T.Transactions_ID ");
            selectCmd.append("			OR CT.EndTransactions_ID = T.Transactions_ID ");
        }
        // The condition is appended as raw SQL. It may use the aliases defined in the chosen
        // shape, and the dropdown shape has no TD alias.
        if (whereString != null && !whereString.isEmpty()) {
            selectCmd.append(" WHERE ").append(whereString);
        }

        if (queryType == null) {
            selectCmd.append(" ORDER BY ");
            selectCmd.append(" T.Transactions_Date DESC, T.Transactions_Time DESC, T.Transactions_ID DESC");
        } else if (queryType.equals(QUERY_SORTASC) || queryType.equals(QUERY_NAMEDOBJECTS)) {
            selectCmd.append(" ORDER BY ");
            selectCmd.append(" T.Transactions_Date ASC, T.Transactions_Time ASC, T.Transactions_ID ASC");
        } else {
            selectCmd.append(" ORDER BY ");
            selectCmd.append(" T.Transactions_Date DESC, T.Transactions_Time DESC, T.Transactions_ID DESC");
        }

        return selectCmd.toString();
    }

    /**
     * After a save, widgets and reports are told to refresh and reminder alarms are restored.
     */
    @Override
    public void afterSave(DatabaseHelper dbHelper) {
        Messages.sendWidgetsUpdate(dbHelper);
        Messages.sendReportsRefresh(dbHelper);
        Reminders.restoreAlarmsInThread(dbHelper);
    }

    @Override
    protected void afterDelete(DatabaseHelper dbHelper, boolean saveChanges) {
        Messages.sendWidgetsUpdate(dbHelper);
        Messages.sendReportsRefresh(dbHelper);
    }

    @Override
    protected void beforeAddEmptyObject(BZObject newItem, Bundle extras) {
        if (extras != null) {
            Transaction transaction;

            transaction = (Transaction) newItem;

            double currencyValue;
            if (mObjects.size() > 0) {
                Transaction tmpTransaction = (Transaction)mObjects.get(mObjects.size() - 1);
                if (tmpTransaction.getID() > 0)
                    currencyValue = transaction.getCurrencyValue();
                else
                    currencyValue = tmpTransaction.getCurrencyValue();
            } else {
                currencyValue = transaction.getCurrencyValue();
            }
            transaction.setCurrencyValue(currencyValue * -1);
            transaction.setNote("");
            String transferIcon = Transactions.ICON_TRANSFER;
            if (transaction.getIcon() != null)
                transaction.setIcon(transaction.getIcon().concat(transferIcon));
            else
                transaction.setIcon(transferIcon);
        }
    }

    @Override
    protected void beforeGetObjectsFromResultSet() {
        // Reset before each load so the maximum reflects only the rows being read.
        mMaxValue = 0;
    }

    @Override
    protected void afterSetObjectFromResultSet(DatabaseHelper dbHelper, BZObject object) {
        // Math.max against the running value, which starts at 0: loaded values 30, -80 and 12
        // leave 30.
        mMaxValue = Math.max(mMaxValue, ((Transaction)object).getValue());
    }

    /**
     * Returns a fresh, zeroed totals holder; evaluateCheckedTurnovers keeps the one it creates.
     */
    public CheckedTurnovers instaniateTotals() {
        return new CheckedTurnovers();
    }

    /**
     * Re-sums all checked rows and returns the checked count. When the count is 0, the buckets are
     * not reset, and getCheckedTurnovers then ignores them.
     */
    private int evaluateCheckedTurnovers() {
        int checkedCount;
        // Created lazily on first use. It is then kept and reinitialised on every call that finds
        // checked items.
        if (mCheckedTurnovers == null)
            mCheckedTurnovers = instaniateTotals();

        checkedCount = getCheckedCount();
        // The totals are rebuilt on every call that finds checked items, so the sums always
        // follow the current selection.
        if (checkedCount > 0) {
            mCheckedTurnovers.initialiaze(checkedCount);

            BZObject multirecordObject = null;
            // Rows of one transaction are adjacent because of the ID tie-break in the ORDER BY.
            // The first row of each run is remembered, and its check state decides for every
            // detail row of that transaction.
            for (BZObject object : mObjects) {
                if (multirecordObject == null || multirecordObject.getID() != object.getID())
                    multirecordObject = object;

                if (!multirecordObject.getChecked())
                    continue;

                Transaction transaction = ((Transaction)object);
                double value = transaction.getValue();
                // Buckets are tried in order: planned, then eliminable (connected if it has a
                // connection id above 0, else excluded), then foreign, then usual. A value above 0
                // is income; 0 and below go to outcome.
                if (transaction.getPlanned()) {
                    if(value > 0)
                        mCheckedTurnovers.mIncomePlannedValue += value;
                    else
                        mCheckedTurnovers.mOutcomePlannedValue += value;
                } else {
                    if (transaction.getEliminable()) {
                        if (transaction.getConnectedTransactionId() > 0) {
                            if (value > 0)
                                mCheckedTurnovers.mIncomeConnectedValue += value;
                            else
                                mCheckedTurnovers.mOutcomeConnectedValue += value;
                        } else {
                            if(value > 0)
                                mCheckedTurnovers.mIncomeExcludedValue += value;
                            else
                                mCheckedTurnovers.mOutcomeExcludedValue += value;
                        }
                    } else if (transaction.getForeign()) {
                        if(value > 0)
                            mCheckedTurnovers.mIncomeForeignValue += value;
                        else
                            mCheckedTurnovers.mOutcomeForeignValue += value;
                    } else {
                        if (value > 0)
                            mCheckedTurnovers.mIncomeValue += value;
                        else
                            mCheckedTurnovers.mOutcomeValue  += value;
                    }
                }
            }
        }

        return checkedCount;
    }

    /**
     * Returns currentTurnover unchanged when nothing is checked. Otherwise it returns the bucket
     * picked by planned flag, category and type, and 0 for an unknown type such as TURNOVER_USUAL.
     */
    public double getCheckedTurnovers(int turnoverType, int category, boolean plannedTurnover, double currentTurnover) {
        int checkedCount = evaluateCheckedTurnovers();
        if (checkedCount != 0) {
            // an unknown turnover type yields zero
            currentTurnover = 0;
            // Planned sums ignore the category: only the turnover type picks income, outcome or
            // both.
            if (plannedTurnover) {
                if (turnoverType == Transactions.TURNOVER_INCOME) {
                    currentTurnover = mCheckedTurnovers.mIncomePlannedValue;
                } else if (turnoverType == Transactions.TURNOVER_OUTCOME) {
                    currentTurnover = mCheckedTurnovers.mOutcomePlannedValue;
                } else if (turnoverType == Transactions.TURNOVER_ALL) {
                    currentTurnover = mCheckedTurnovers.mIncomePlannedValue + mCheckedTurnovers.mOutcomePlannedValue;
                }
            } else {
                if (category == TURNOVER_EXCLUDED) {
                    if (turnoverType == Transactions.TURNOVER_INCOME) {
                        currentTurnover = mCheckedTurnovers.mIncomeExcludedValue;
                    } else if (turnoverType == Transactions.TURNOVER_OUTCOME) {
                        currentTurnover = mCheckedTurnovers.mOutcomeExcludedValue;
                    } else if (turnoverType == Transactions.TURNOVER_ALL) {
                        currentTurnover = mCheckedTurnovers.mIncomeExcludedValue + mCheckedTurnovers.mOutcomeExcludedValue;
                    }
                } else if (category == TURNOVER_CONNECTED) {
                    if (turnoverType == Transactions.TURNOVER_INCOME) {
                        currentTurnover = mCheckedTurnovers.mIncomeConnectedValue;
                    } else if (turnoverType == Transactions.TURNOVER_OUTCOME) {
                        currentTurnover = mCheckedTurnovers.mOutcomeConnectedValue;
                    } else if (turnoverType == Transactions.TURNOVER_ALL) {
                        currentTurnover = mCheckedTurnovers.mIncomeConnectedValue + mCheckedTurnovers.mOutcomeConnectedValue;
                    }
                } else if (category == TURNOVER_FOREIGN) {
                    if (turnoverType == Transactions.TURNOVER_INCOME) {
                        currentTurnover = mCheckedTurnovers.mIncomeForeignValue;
                    } else if (turnoverType == Transactions.TURNOVER_OUTCOME) {
                        currentTurnover = mCheckedTurnovers.mOutcomeForeignValue;
                    } else if (turnoverType == Transactions.TURNOVER_ALL) {
                        currentTurnover = mCheckedTurnovers.mIncomeForeignValue + mCheckedTurnovers.mOutcomeForeignValue;
                    }
                } else {
                    // Usual category: INCOME and OUTCOME return the usual buckets only, but ALL
                    // adds every non-planned bucket. Usual 100 and -40 plus foreign 10 give 70 for
                    // ALL, 100 for INCOME and -40 for OUTCOME.
                    if (turnoverType == Transactions.TURNOVER_INCOME) {
                        currentTurnover = mCheckedTurnovers.mIncomeValue;
                    } else if (turnoverType == Transactions.TURNOVER_OUTCOME) {
                        currentTurnover = mCheckedTurnovers.mOutcomeValue;
                    } else if (turnoverType == Transactions.TURNOVER_ALL) {
                        currentTurnover = mCheckedTurnovers.mIncomeValue + mCheckedTurnovers.mOutcomeValue +
                                            mCheckedTurnovers.mIncomeConnectedValue + mCheckedTurnovers.mOutcomeConnectedValue +
                                            mCheckedTurnovers.mIncomeExcludedValue + mCheckedTurnovers.mOutcomeExcludedValue +
                                            mCheckedTurnovers.mIncomeForeignValue + mCheckedTurnovers.mOutcomeForeignValue;
                    }
                }
            }
        }

        return currentTurnover;
    }

    /**
     * Deletes rows whose Transactions_Time lies inclusively between the two bounds. Each bound is
     * formatted as a 14-digit number with Locale.US so the digits stay ASCII. Any exception is
     * printed and swallowed, so the caller cannot tell whether rows were deleted.
     */
    public void deleteTransactions(Context context, Calendar intervalFrom, Calendar intervalTo) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

            context.getContentResolver().delete(
                    Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Transactions"),
                        "Transactions_Time BETWEEN " + formatter.format(intervalFrom.getTime()) + " AND " + formatter.format(intervalTo.getTime()),
                        null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void actionButtonClick(Context activityContext, DatabaseHelper dbHelper, BZFilters currentFilters) {
        long accountId;

        // default account
        Account account = new Account(false);
        // -1 is the fallback id; only an id above 0 is added as the default mAccount value for the
        // new transaction.
        accountId = account.getFrequentlyUsedAccountId(dbHelper, -1L);
        if (accountId > 0)
            currentFilters.addDefaultValue("mAccount", accountId, true);

        // open the editor for a new transaction
        Intent i = new Intent(activityContext, ObjectEditorActivity.class);
        i.putExtra("className", getObjectClassName());
        // objectID -1 with activityID "edit" asks the editor for a new object, and the current
        // filters are passed so the editor can read their default values.
        i.putExtra("objectID", -1L);
        i.putExtra("activityID", "edit");
        i.putExtra("parentFilters", currentFilters);
        // Only an Activity can start for a result, so only then does the caller learn through
        // REQUEST_REFRESH_DATA that the editor finished.
        if (Activity.class.isAssignableFrom(activityContext.getClass()))
            ((Activity) activityContext).startActivityForResult(i, ActivityRequestCodes.REQUEST_REFRESH_DATA);
        else
            activityContext.startActivity(i);
    }

    /**
     * Counts the transactions of one account, whose id is written into the SQL as a number.
     * Returns 0 when the cursor is null or has no row, and closes the cursor and database only
     * when a cursor was returned.
     */
    public int getRecordsCount(Context context, long accountId) {
        int recordsCount = 0;
        String query = " SELECT COUNT(" + mIdFieldName + ") AS RecordsCount " +
                        "  FROM " + mTableName +
                        " WHERE Accounts_ID = " + accountId;

        Cursor dbCursor = getCursor(context, query, new String[] {});

        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                recordsCount = dbCursor.getInt(0);
            }
            dbCursor.close();
            closeDatabase(context);
        }

        return recordsCount;
    }

    /**
     * Query type that selects ascending order and, since it matches neither special shape, the
     * per-detail query.
     */
    public static String QUERY_SORTASC = "SortAsc";
    /**
     * Glyph written into SQL as the icon of linked rows.
     */
    public static String ICON_LINKED = "\uf08d";
    /**
     * Glyph appended to the icon of an item prefilled as the opposite side of the previous row.
     */
    public static String ICON_TRANSFER = "\uf1e0";

    /**
     * Ten running sums for checked rows, one income and one outcome bucket per kind. Income holds
     * positive values and outcome holds zero or negative ones. initialiaze must run before a new
     * summation, because the loop only adds.
     */
    private class CheckedTurnovers extends ExpandableReportTotals {
        public double mIncomePlannedValue;
        public double mOutcomePlannedValue;

        public double mIncomeConnectedValue;
        public double mOutcomeConnectedValue;

        public double mIncomeExcludedValue;
        public double mOutcomeExcludedValue;

        public double mIncomeValue;
        public double mOutcomeValue;

        public double mIncomeForeignValue;
        public double mOutcomeForeignValue;

        /**
         * Resets every bucket and stores the checked count the sums are built for.
         */
        public void initialiaze(int checkedCount) {
            // mCount comes from ExpandableReportTotals and records how many checked items the sums
            // cover.
            mCount = checkedCount;

            mIncomeValue = 0;
            mOutcomeValue = 0;

            mIncomeExcludedValue = 0;
            mOutcomeExcludedValue = 0;

            mIncomeConnectedValue = 0;
            mOutcomeConnectedValue = 0;

            mIncomePlannedValue = 0;
            mOutcomePlannedValue = 0;

            mIncomeForeignValue = 0;
            mOutcomeForeignValue = 0;
        }
    }

    /**
     * Widens the comma-separated ID list with the other end of every connection that has exactly
     * one end in the list, so both sides of a connection are deleted together. Deleting "5" with a
     * 5 to 9 link returns "5,9". Links with both ends listed add nothing, two links to the same
     * partner add it twice, and partners of partners are not followed.
     */
    @Override
    protected String beforeDeleteObjects(DatabaseHelper dbHelper, String objectIDs, int recordsAffected) {
        Cursor dbCursor;

        dbCursor = getCursor(dbHelper,
                "  SELECT CT.EndTransactions_ID \n" +
                        "  FROM ConnectedTransactions CT \n" +
                        " WHERE CT.StartTransactions_ID IN (" + objectIDs + ") \n" +
                        "      AND CT.EndTransactions_ID NOT IN (" + objectIDs + ")\n" +
                        "UNION ALL\n" +
                        " SELECT CT.StartTransactions_ID \n" +
                        "  FROM ConnectedTransactions CT \n" +
                        " WHERE CT.EndTransactions_ID IN (" + objectIDs + ") \n" +
                        "      AND CT.StartTransactions_ID NOT IN (" + objectIDs + ")",
                new String[] {});
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                do {
                    // IDs are appended as read from the cursor, so the result stays a plain comma
                    // list usable in an IN clause.
                    objectIDs = objectIDs
                            .concat(",")
                            .concat(dbCursor.getString(0));
                } while (dbCursor.moveToNext());
            }
            dbCursor.close();

            // Closed here only when a cursor was obtained, as in getRecordsCount.
            closeDatabase(dbHelper);
        }

        return objectIDs;
    }

    @Override
    public int getTitleId() {
        // String resource used as the list's title.
        return R.string.bz_transactions;
    }

    @Override
    public boolean isQuickSearchSupported() {
        // Quick search is turned off for this list.
        return false;
    }

    @Override
    public boolean isReplaceable() {
        // Reports false unconditionally for transactions.
        return false;
    }

    @Override
    public boolean getHasDetails() {
        // Reports true unconditionally; the list and totals above read detail rows through the TD
        // join.
        return true;
    }
}
