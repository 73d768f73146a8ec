/*
 * Lists transactions as an expandable tree and builds the SQL that loads them, with one row per
 * transaction and detail pair and the converted amount placed in one of several value columns.
 * Through the selection-mode menu the user can export to an OFX file, connect transactions or
 * disconnect them. Export, connect, disconnect and fix share one recursive walk: for each
 * BaseTransaction in mObjects, act on it, then descend into its children when they are a non-empty
 * BaseTransactions. Export, connect and disconnect skip items that are neither checked nor have
 * checked children. The class also sets up the bottom-sheet header (expand, collapse and paste
 * buttons), the quick-search condition and the default account for new entries.
 */
package bme.database.transactionreports;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import biz.velrilix.budgetlib.ProActivity;
import biz.velrilix.budgetlib.R;

import bme.activity.dialogs.PasteFromClipboardDialog;
import bme.database.adapters.BZAdapterAfterSelect;
import bme.database.adapters.BZFlexibleAdapter;
import bme.database.adapters.BZFlexibleExpandableAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZExpandableItem;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.sqlbase.BZObjectMappingListener;
import bme.database.sqlbase.BZObjects;
import bme.database.sqlobjects.Account;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Transactions;
import bme.database.virtualobjects.EventTypes;
import bme.formats.ofx.OFXDocument;
import bme.formats.ofx.OFXWriter;
import bme.utils.android.BZTheme;
import bme.utils.android.BZUi;
import bme.utils.io.BZFiles;
import bme.utils.io.BZProfiles;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Abstract; subclasses supply the concrete list, while this class fixes the query, the export and
 * the menu behaviour shared by all of them.
 */
abstract public class BaseTransactions extends BZExpandableItems {
    /**
     * Configures the list for the Transactions table, with the tree settings, distinct ids and
     * whole-tree selection passed to the base class before any select runs.
     */
    public BaseTransactions() {
        super();

        setTableName("Transactions");
        setTreeLevels(5);
        setChildrensMode(-1);
        setChildrensModeActive(false);
        setUseDistinctIds(true);
        setSelectTreeAtOnce(true);
    }

    /**
     * For mNote, returns an SQL expression that appends the detail note to the transaction note,
     * separated by one space. For example, "Lunch" with detail note "tip" gives "Lunch tip", and
     * "Lunch" with an empty detail note gives "Lunch". A NULL detail note (a transaction with no
     * detail row) fails the <> '' test, so it also takes the ELSE branch and adds ''. Every other
     * field returns the alias unchanged.
     */
    @Override
    public String getVirtualField(String fieldName, String alias) {
        if (fieldName.equals("mNote")) {
            return "Transactions_Note" + " || CASE WHEN TD.TransactionDetails_Note <> '' THEN ' ' || TD.TransactionDetails_Note ELSE '' END";
        }
        return alias;
    }

    @Override
    protected String getTableAliasForField(String fieldName) {
        // Fields kept per detail (budget item, project, unit) resolve to the TD alias, and all
        // other fields to T. Both aliases must match the joins in getSelectQuery, or generated
        // conditions would point at the wrong table.
        return fieldName.equals("BudgetItems_ID") || fieldName.equals("Projects_ID") || fieldName.equals("Units_ID") ? "TD" : "T";
    }

    /**
     * Both branches produce the same SELECT; the only difference is the WHERE clause, which is
     * added when fromClause holds text. The ORDER BY is appended to either branch afterwards.
     */
    @Override
    protected String getSelectQuery(DatabaseHelper db, BZEditable filters, String fields, String fromClause) {
        String query;

        // fromClause is inserted directly after " WHERE ", so callers pass bare condition text
        // without the keyword; a null or empty value selects every transaction.
        if (fromClause != null && !fromClause.isEmpty()) {
            // Each row carries the amount TransactionDetails_CurrencyValue *
            // Transactions_CurrencyRate in at most one of five columns, and the other four are 0.
            // Planned rows go to PlannedValue. Unplanned rows whose budget item type differs from
            // the account budget's type, with MarkSharedTransactions = 1, go to ForeignValue. The
            // rest go to Value when the item is not eliminable, to EliminableValue when it is
            // eliminable and unconnected, and to ConnectedValue when it is eliminable and
            // connected. Example: value 10 at rate 2.5, unplanned, same type, not eliminable gives
            // Transactions_Value 25. A row without a detail or budget item has NULL comparisons,
            // so all four unplanned columns fall to 0.
            query = "SELECT " +
                          " C.Currencies_ID   AS CurrencyTransactions_ID, C.Currencies_Name AS CurrencyTransactions_Name, T.Transactions_Date AS DayTransactions_ID, T.Transactions_Date AS DayTransactions_Name, T.Transactions_ID, A.Accounts_Name AS Transactions_Name, A.Accounts_Icon AS Transactions_Icon, A.Accounts_IconColor AS Transactions_IconColor, TD.TransactionDetails_ID,  A.Accounts_Name AS TransactionDetails_Name, A.Accounts_Icon AS TransactionDetails_Icon, A.Accounts_IconColor AS TransactionDetails_IconColor," +
                          "	CASE " +
                          "		WHEN " +
                          "             T.Transactions_Planned = 0 " +
                          "             AND BI.BudgetItems_Eliminable = 0 " +
                          "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                          "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                          "		THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                          "		ELSE 0 " +
                          "	END  AS Transactions_Value, " +
                          "	CASE " +
                          "		WHEN " +
                          "            T.Transactions_Planned = 0 " +
                          "             AND CTS.ConnectedTransactions_ID IS NULL " +
                          "             AND BI.BudgetItems_Eliminable = 1 " +
                          "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                          "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                          "		THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                          "		ELSE 0 " +
                          "	END  AS Transactions_EliminableValue, " +
                          "	CASE " +
                          "		WHEN " +
                          "             T.Transactions_Planned = 0 " +
                          "             AND CTS.ConnectedTransactions_ID IS NOT NULL " +
                          "             AND BI.BudgetItems_Eliminable = 1 " +
                          "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                          "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                          "		THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                          "		ELSE 0 " +
                          "	END  AS Transactions_ConnectedValue, " +
                          "	CASE " +
                          "		WHEN " +
                          "             T.Transactions_Planned = 0 " +
                          "             AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                          "                 AND BTBI.BudgetTypes_MarkSharedTransactions = 1) " +
                          "		THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                          "		ELSE 0 " +
                          "	END  AS Transactions_ForeignValue, " +
                          "	CASE " +
                          "		WHEN " +
                          "             T.Transactions_Planned = 1 " +
                          "		THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                          "		ELSE 0 " +
                          "	END  AS Transactions_PlannedValue, " +
                          " T.Transactions_HasDetails AS IsSplit" +
                          " FROM Transactions T" +
                          " " +
                          " JOIN Accounts A " +
                          "  ON (A.Accounts_ID = T.Accounts_ID)" +
                          " JOIN Currencies C ON (C.Currencies_ID = A.Currencies_ID)" +
                          " JOIN Budgets B " +
                          "	  ON (B.Budgets_ID = A.Budgets_ID)" +
                          " LEFT  JOIN TransactionDetails TD " +
                          "	ON (TD.Transactions_ID = T.Transactions_ID)" +
                          " LEFT JOIN Projects P " +
                          "	ON (P.Projects_ID = TD.Projects_ID)" +
                          " LEFT JOIN BudgetItems BI " +
                          "	ON (BI.BudgetItems_ID = TD.BudgetItems_ID)" +
                          " LEFT JOIN Units U " +
                          "	ON (U.Units_ID = TD.Units_ID)" +
                          "	LEFT JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +
                          " LEFT JOIN Contractors CS" +
                          "	ON (CS.Contractors_ID = T.Contractors_ID)" +
                          " LEFT JOIN Locations L" +
                          "	ON (L.Locations_ID = T.Locations_ID)" +
                          " LEFT JOIN (" +
                          " SELECT" +
                          "    CT.ConnectedTransactions_ID," +
                          "    CT.StartTransactions_ID," +
                          "    CT.EndTransactions_ID" +
                          " FROM ConnectedTransactions CT" +
                          " UNION ALL" +
                          " SELECT" +
                          "    CT.ConnectedTransactions_ID," +
                          "    CT.EndTransactions_ID," +
                          "    CT.StartTransactions_ID" +
                          " FROM ConnectedTransactions CT" +
                          ") CTS ON (CTS.StartTransactions_ID = T.Transactions_ID) " +
                          " WHERE " + fromClause;
        } else {
            // The derived table CTS lists every connection twice, once start to end and once end
            // to start. Joining on its StartTransactions_ID therefore finds a transaction
            // whichever side of the connection it was stored on. The aliases A, C, B, TD, P, BI,
            // U, BTBI, CS and L are the ones used by getTableAliasForField and
            // getQuickSearchCondition.
            query = "SELECT " +
                    " C.Currencies_ID   AS CurrencyTransactions_ID, C.Currencies_Name AS CurrencyTransactions_Name, T.Transactions_Date AS DayTransactions_ID, T.Transactions_Date AS DayTransactions_Name, T.Transactions_ID, A.Accounts_Name AS Transactions_Name, A.Accounts_Icon AS Transactions_Icon, A.Accounts_IconColor AS Transactions_IconColor, TD.TransactionDetails_ID,  A.Accounts_Name AS TransactionDetails_Name, A.Accounts_Icon AS TransactionDetails_Icon, A.Accounts_IconColor AS TransactionDetails_IconColor," +
                    "	CASE " +
                    "		WHEN " +
                    "             T.Transactions_Planned = 0 " +
                    "             AND BI.BudgetItems_Eliminable = 0 " +
                    "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                    "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                    "		THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                    "		ELSE 0 " +
                    "	END  AS Transactions_Value, " +
                    "	CASE " +
                    "		WHEN " +
                    "            T.Transactions_Planned = 0 " +
                    "             AND CTS.ConnectedTransactions_ID IS NULL " +
                    "             AND BI.BudgetItems_Eliminable = 1 " +
                    "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                    "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                    "		THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                    "		ELSE 0 " +
                    "	END  AS Transactions_EliminableValue, " +
                    "	CASE " +
                    "		WHEN " +
                    "             T.Transactions_Planned = 0 " +
                    "             AND CTS.ConnectedTransactions_ID IS NOT NULL " +
                    "             AND BI.BudgetItems_Eliminable = 1 " +
                    "             AND (BI.BudgetTypes_ID = B.BudgetTypes_ID " +
                    "                 OR BTBI.BudgetTypes_MarkSharedTransactions = 0) " +
                    "		THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                    "		ELSE 0 " +
                    "	END  AS Transactions_ConnectedValue, " +
                    "	CASE " +
                    "		WHEN " +
                    "             T.Transactions_Planned = 0 " +
                    "             AND (BI.BudgetTypes_ID <> B.BudgetTypes_ID " +
                    "                 AND BTBI.BudgetTypes_MarkSharedTransactions = 1) " +
                    "		THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                    "		ELSE 0 " +
                    "	END  AS Transactions_ForeignValue, " +
                    "	CASE " +
                    "		WHEN " +
                    "             T.Transactions_Planned = 1 " +
                    "		THEN TD.TransactionDetails_CurrencyValue * T.Transactions_CurrencyRate " +
                    "		ELSE 0 " +
                    "	END  AS Transactions_PlannedValue, " +
                    " T.Transactions_HasDetails AS IsSplit" +
                    " FROM Transactions T" +
                    " " +
                    " JOIN Accounts A " +
                    "  ON (A.Accounts_ID = T.Accounts_ID)" +
                    " JOIN Currencies C ON (C.Currencies_ID = A.Currencies_ID)" +
                    " JOIN Budgets B " +
                    "	  ON (B.Budgets_ID = A.Budgets_ID)" +
                    " LEFT  JOIN TransactionDetails TD " +
                    "	ON (TD.Transactions_ID = T.Transactions_ID)" +
                    " LEFT JOIN Projects P " +
                    "	ON (P.Projects_ID = TD.Projects_ID)" +
                    " LEFT JOIN BudgetItems BI " +
                    "	ON (BI.BudgetItems_ID = TD.BudgetItems_ID)" +
                    " LEFT JOIN Units U " +
                    "	ON (U.Units_ID = TD.Units_ID)" +
                    "	LEFT JOIN BudgetTypes BTBI ON (BI.BudgetTypes_ID = BTBI.BudgetTypes_ID)" +
                    " LEFT JOIN Contractors CS" +
                    "	ON (CS.Contractors_ID = T.Contractors_ID)" +
                    " LEFT JOIN Locations L" +
                    "	ON (L.Locations_ID = T.Locations_ID)" +
                    " LEFT JOIN (" +
                    " SELECT" +
                    "    CT.ConnectedTransactions_ID," +
                    "    CT.StartTransactions_ID," +
                    "    CT.EndTransactions_ID" +
                    " FROM ConnectedTransactions CT" +
                    " UNION ALL" +
                    " SELECT" +
                    "    CT.ConnectedTransactions_ID," +
                    "    CT.EndTransactions_ID," +
                    "    CT.StartTransactions_ID" +
                    " FROM ConnectedTransactions CT" +
                    ") CTS ON (CTS.StartTransactions_ID = T.Transactions_ID) ";
        }
        
        // Newest time comes first, and equal times are ordered by descending id so the order is
        // stable. Details sort ascending, so the rows of one transaction stay adjacent and in the
        // same order.
        query = query + " ORDER BY T.Transactions_Time DESC, T.Transactions_ID DESC, TD.TransactionDetails_ID";
        return query;
    }

    @Override
    public BZObjects getDummyChildsObject() {
        // Supplies the collection type used for child levels of this tree.
        return new Transactions();
    }

    /**
     * Adds items depth-first, each parent before its children. With checked true, only items that
     * are checked or have a checked descendant are written, and their subtrees are visited with
     * the same rule. With checked false, every item is written.
     */
    private void putObjectsToOFXDocument(OFXDocument document, DatabaseHelper db, BZObjectMappingListener mappingListener, boolean checked) {
        for (BZObject object : mObjects) {
            if (checked) {
                if (object.getCheckedOrChildrenChecked() || !checked) {
                    BaseTransaction objectBaseTransaction = (BaseTransaction) object;
                    objectBaseTransaction.putToOFXDocument(document, db, mappingListener, checked);
                    BZNamedObjects nestedObjects = objectBaseTransaction.getChildren();
                    if (nestedObjects != null && nestedObjects.getCount() > 0 && BaseTransactions.class.isAssignableFrom(nestedObjects.getClass())) {
                        ((BaseTransactions) nestedObjects).putObjectsToOFXDocument(document, db, mappingListener, checked);
                    }
                }
            } else {
                BaseTransaction objectBaseTransaction = (BaseTransaction) object;
                objectBaseTransaction.putToOFXDocument(document, db, mappingListener, checked);
                BZNamedObjects nestedObjects = objectBaseTransaction.getChildren();
                if (nestedObjects != null && nestedObjects.getCount() > 0 && BaseTransactions.class.isAssignableFrom(nestedObjects.getClass())) {
                    ((BaseTransactions) nestedObjects).putObjectsToOFXDocument(document, db, mappingListener, checked);
                }
            }
        }
    }

    /**
     * Returns false without writing anything when BZFiles reports no SD card. In that case the
     * current external storage state is logged as a media event, so the cause of the failure can
     * be seen in the event log.
     */
    @SuppressWarnings("SameParameterValue")
    protected boolean saveToOFXFile(Context context, boolean checked) {
        boolean result;

        if (BZFiles.IsSDCardPresent()) {

            // Maps a nested object only through its named-object fields, and its onMapNested does
            // nothing. As a result, objects referenced by a transaction are loaded one level deep
            // and their own references are not followed.
            BZObjectMappingListener nestedMapper = new BZObjectMappingListener() {
                @Override
                public void onMap(BZObject object, Cursor resultSet, DatabaseHelper db, boolean initNested) {
                    if (BZNamedObject.class.isAssignableFrom(object.getClass())) {
                        object.setAsNamedObjectFromResultSet(resultSet, db);
                    }
                }

                @Override
                public void onMapNested(BZObject obj, DatabaseHelper db, String nestedFieldName, BZObject nestedObject, long nestedID, boolean checked) {
                }
            };

            // Maps each exported transaction fully from its row, with initNested as requested. It
            // resolves each referenced object by id through nestedMapper.
            BZObjectMappingListener mappingListener = new BZObjectMappingListener() {
                @Override
                public void onMapNested(BZObject obj, DatabaseHelper db, String nestedFieldName, BZObject nestedObject, long nestedID, boolean checked) {
                    // The listener must be set before selectID, because the select maps the loaded
                    // row through whichever listener is installed at that moment.
                    nestedObject.setObjectMappingListener(nestedMapper);
                    nestedObject.selectID(db, nestedID, false);
                }

                @Override
                public void onMap(BZObject object, Cursor resultSet, DatabaseHelper db, boolean initNested) {
                    object.setAsObjectFromResultSet(resultSet, db, initNested);
                }
            };

            // A new DatabaseHelper is created for each export; every read during the tree walk
            // goes through this one instance.
            DatabaseHelper db = new DatabaseHelper(context);
            OFXDocument document = new OFXDocument();
            putObjectsToOFXDocument(document, db, mappingListener, checked);

            // Locale.US keeps the timestamp digits in ASCII whatever the device locale is. The
            // name becomes getExportStableFileName(), a dash, a 14-digit yyyyMMddHHmmss stamp and
            // ".ofx", so exports made in different seconds do not overwrite each other.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String fileName = getExportStableFileName() + "-" + dateFormat.format(new Date()) + ".ofx";

            OFXWriter ofxWriter = new OFXWriter();
            // The success flag comes straight from OFXWriter.writeToFile for the file BZFiles
            // places in the export location.
            result = ofxWriter.writeToFile(context, document, BZFiles.getExportFile(context, fileName));
        } else {
            Event.write(context, "Media state: " + Environment.getExternalStorageState(), EventTypes.EVENTTYPE_MEDIA);
            result = false;
        }
        return result;
    }

    /**
     * Menu item ids are string resource ids, which lets onActionItemClicked compare them against
     * the same R.string constants. The order values 25, 501 and 510 set each item's position
     * within the menu.
     */
    @Override
    public void onCreateActionMode(Context context, ActionMode mode, Menu menu) {
        // Only this connect entry is forced onto the action bar, with the link icon taken from the
        // theme attribute or the fallback drawable.
        MenuItem item = menu.add(Menu.NONE, R.string.menu_connect_transactions, 25, R.string.menu_connect_transactions);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(item, context, R.attr.ic_action_link, R.drawable.ic_action_link);
        menu.add(Menu.NONE, R.string.menu_export_ofx, 501, R.string.menu_export_ofx).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, R.string.menu_connect_transactions, 510, R.string.menu_connect_transactions).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, R.string.menu_disconnect_transactions, 510, R.string.menu_disconnect_transactions).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public void onActionItemClicked(Context context, ActionMode mode, MenuItem item, int menuID) {
        // Dispatches on the resource id given as the item id. Ids that do not match any branch are
        // ignored.
        if (menuID == R.string.menu_export_ofx) {
            saveToOFX(context, mode);
        } else if (menuID == R.string.menu_connect_transactions) {
            connectTransactions(context, mode);
        } else if (menuID == R.string.menu_disconnect_transactions) {
            disconnectTransactions(context, mode);
        }
    }

    /**
     * When the package id is 1, the pro screen is shown, nothing is exported and the action mode
     * stays open. Otherwise the checked items are exported and the selection mode is closed.
     */
    private void saveToOFX(Context context, ActionMode mode) {
        if (BZProfiles.getPackageId(context) == 1) {
            ProActivity.show(context);
        } else {
            saveToOFXFileFromMenu(context, true);
            // mode can be null when the action is started without a selection mode, so finishing
            // is guarded.
            if (mode != null) {
                mode.finish();
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void connectTransactions(Context context, ActionMode mode) {
        // Acts on the checked items only, then closes the selection mode so the checks no longer
        // show.
        connectTransactions(context, true);
        if (mode != null) {
            mode.finish();
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void disconnectTransactions(Context context, ActionMode mode) {
        // Mirrors connectTransactions: disconnects the checked items, then closes the selection
        // mode.
        disconnectTransactions(context, true);
        if (mode != null) {
            mode.finish();
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void saveToOFXFileFromMenu(Context context, boolean checked) {
        // Each outcome shows a long, centered toast, so the user learns whether a file was
        // written.
        if (saveToOFXFile(context, checked)) {
            Toast toast = Toast.makeText(context, R.string.message_export_done, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            Toast toast = Toast.makeText(context, R.string.message_file_action_not_done, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void connectTransactions(Context context, boolean checked) {
        // The recursive count starts at 0, and its total is formatted into the message, so the
        // toast reports how many connections were made over the whole checked tree.
        Toast toast = Toast.makeText(context, context.getString(R.string.message_transactions_connected, connectTransactions(new DatabaseHelper(context), checked, 0)), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @SuppressWarnings("SameParameterValue")
    private void disconnectTransactions(Context context, boolean checked) {
        Toast toast = Toast.makeText(context, context.getString(R.string.message_transactions_disconnected, disconnectTransactions(new DatabaseHelper(context), checked, 0)), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Returns a running total: count enters with the sum so far, and each item adds what its own
     * connectTransactions reports.
     */
    @SuppressWarnings("SameParameterValue")
    private int connectTransactions(DatabaseHelper db, boolean checked, int count) {
        for (BZObject object : mObjects) {
            if (checked) {
                // Items that are neither checked nor have a checked descendant are skipped along
                // with their subtrees.
                if (object.getCheckedOrChildrenChecked() || !checked) {
                    BaseTransaction objectBaseTransaction = (BaseTransaction) object;
                    count += objectBaseTransaction.connectTransactions(db, checked);
                    BZNamedObjects nestedObjects = objectBaseTransaction.getChildren();
                    if (nestedObjects != null && nestedObjects.getCount() > 0 && BaseTransactions.class.isAssignableFrom(nestedObjects.getClass())) {
                        // The nested call receives count and returns the total including it, so
                        // the result is assigned, not added. For example, 3 on entry plus 2 from
                        // children returns 5, and count becomes 5.
                        count = ((BaseTransactions) nestedObjects).connectTransactions(db, checked, count);
                    }
                }
            } else {
                BaseTransaction objectBaseTransaction = (BaseTransaction) object;
                count += objectBaseTransaction.connectTransactions(db, checked);
                objectBaseTransaction.connectTransactions(db, checked);
                BZNamedObjects nestedObjects = objectBaseTransaction.getChildren();
                if (nestedObjects != null && nestedObjects.getCount() > 0 && BaseTransactions.class.isAssignableFrom(nestedObjects.getClass())) {
                    count = count + ((BaseTransactions) nestedObjects).connectTransactions(db, checked, count);
                }
            }
        }
        return count;
    }

    @SuppressWarnings("SameParameterValue")
    private int disconnectTransactions(DatabaseHelper db, boolean checked, int count) {
        for (BZObject object : mObjects) {
            if (checked) {
                if (object.getCheckedOrChildrenChecked() || !checked) {
                    BaseTransaction objectBaseTransaction = (BaseTransaction) object;
                    count += objectBaseTransaction.disconnectTransactions(db, checked);
                    BZNamedObjects nestedObjects = objectBaseTransaction.getChildren();
                    if (nestedObjects != null && nestedObjects.getCount() > 0 && BaseTransactions.class.isAssignableFrom(nestedObjects.getClass())) {
                        // Assigned, not added, because the nested call already includes the count
                        // passed in.
                        count = ((BaseTransactions) nestedObjects).disconnectTransactions(db, checked, count);
                    }
                }
            } else {
                BaseTransaction objectBaseTransaction = (BaseTransaction) object;
                count += objectBaseTransaction.disconnectTransactions(db, checked);
                objectBaseTransaction.disconnectTransactions(db, checked);
                BZNamedObjects nestedObjects = objectBaseTransaction.getChildren();
                if (nestedObjects != null && nestedObjects.getCount() > 0 && BaseTransactions.class.isAssignableFrom(nestedObjects.getClass())) {
                    count = count + ((BaseTransactions) nestedObjects).disconnectTransactions(db, checked, count);
                }
            }
        }
        return count;
    }

    /**
     * Inflates the header with attachToRoot false, so it picks up the container's layout params,
     * then adds it explicitly. The expand and collapse buttons keep complementary enabled states,
     * and the adapter listeners below keep those states in step with the tree.
     */
    @Override
    public void setupBottomSheetHeaderLayout(final Context context, final BZFlexibleAdapter adapter, ViewGroup container, final BZFilters filters) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View headerLayout = inflater.inflate(R.layout.bottom_sheet_header_layout_transactions, container, false);
        container.addView(headerLayout);

        final ImageButton expandAll = headerLayout.findViewById(R.id.expand_all);
        final ImageButton collapseAll = headerLayout.findViewById(R.id.collapse_all);
        BZTheme.setImage(expandAll, context, R.attr.ic_action_navigation_expand_more, R.drawable.ic_action_navigation_expand_more);
        // After expanding everything, there is nothing left to expand, so expand is disabled and
        // collapse is enabled. The collapse handler below does the reverse.
        expandAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.expandAll();
                BZUi.setImageButtonEnabled(expandAll, false);
                BZUi.setImageButtonEnabled(collapseAll, true);
            }
        });
        BZTheme.setImage(collapseAll, context, R.attr.ic_action_navigation_expand_less, R.drawable.ic_action_navigation_expand_less);
        collapseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.collapseAll();
                BZUi.setImageButtonEnabled(expandAll, true);
                BZUi.setImageButtonEnabled(collapseAll, false);
            }
        });
        final BZFlexibleExpandableAdapter expandableAdapter;
        // The state listeners are installed only for an expandable adapter. For any other adapter,
        // the buttons change state only through their own clicks.
        if (adapter instanceof BZFlexibleExpandableAdapter) {
            expandableAdapter = (BZFlexibleExpandableAdapter) adapter;
            expandableAdapter.setAfterSelectListener(new BZAdapterAfterSelect() {
                @Override
                public void afterSelect() {
                    // Runs after data is selected. If any node is expanded, only collapse is
                    // enabled, even when other nodes are collapsed. Else, if any node is
                    // collapsed, only expand is enabled. When neither holds, as with a tree that
                    // has no expandable node, both buttons are disabled.
                    BZExpandableItems cats = expandableAdapter.getExpandableItems();
                    if (cats.isAnyExpanded()) {
                        BZUi.setImageButtonEnabled(expandAll, false);
                        BZUi.setImageButtonEnabled(collapseAll, true);
                    } else if (cats.isAnyCollapsed()) {
                        BZUi.setImageButtonEnabled(expandAll, true);
                        BZUi.setImageButtonEnabled(collapseAll, false);
                    } else {
                        BZUi.setImageButtonEnabled(expandAll, false);
                        BZUi.setImageButtonEnabled(collapseAll, false);
                    }
                }
            });
            expandableAdapter.setItemStateListener(new BZFlexibleExpandableAdapter.IItemStateListener() {
                @Override
                public void onExpand(BZExpandableItem expandable) {
                    // One node has just expanded, so collapse is always possible. Expand stays
                    // enabled only while some other node is still collapsed.
                    BZUi.setImageButtonEnabled(collapseAll, true);
                    if (expandableAdapter.getExpandableItems().isAnyCollapsed()) {
                        BZUi.setImageButtonEnabled(expandAll, true);
                    } else {
                        BZUi.setImageButtonEnabled(expandAll, false);
                    }
                }

                @Override
                public void onCollapse(BZExpandableItem expandable) {
                    // One node has just collapsed, so expand is always possible. Collapse stays
                    // enabled only while some node is still expanded.
                    BZUi.setImageButtonEnabled(expandAll, true);
                    if (expandableAdapter.getExpandableItems().isAnyExpanded()) {
                        BZUi.setImageButtonEnabled(collapseAll, true);
                    } else {
                        BZUi.setImageButtonEnabled(collapseAll, false);
                    }
                }
            });
        }

        ImageButton pasteFromClipboard = headerLayout.findViewById(R.id.transaction_paste_from_clipboard);
        BZTheme.setImage(pasteFromClipboard, context, R.attr.ic_action_add_comment, R.drawable.ic_action_add_comment);
        pasteFromClipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the current filters, and a new dialog is created on each
                // click.
                new PasteFromClipboardDialog(context, filters).show();
            }
        });
    }

    @Override
    public String getQuickSearchCondition() {
        // Returns null for a null or empty filter, so no extra condition is added. Otherwise it
        // builds one case-insensitive LIKE condition for each of eight note and name columns and
        // joins them with OR, so a match in any column selects the row. The aliases T, TD, A, CS,
        // L, P, BI and U must exist in the query from getSelectQuery.
        String quickFilter = getQuickSearchFilter();
        if (quickFilter != null && !quickFilter.isEmpty()) {
            StringBuilder fromClause = new StringBuilder();
            BZConditions.addCaseInsensitiveCondition(fromClause, quickFilter, BZConditions.LIKE, "T", "Transactions_Note", "OR");
            BZConditions.addCaseInsensitiveCondition(fromClause, quickFilter, BZConditions.LIKE, "TD", "TransactionDetails_Note", "OR");
            BZConditions.addCaseInsensitiveCondition(fromClause, quickFilter, BZConditions.LIKE, "A", "Accounts_Name", "OR");
            BZConditions.addCaseInsensitiveCondition(fromClause, quickFilter, BZConditions.LIKE, "CS", "Contractors_Name", "OR");
            BZConditions.addCaseInsensitiveCondition(fromClause, quickFilter, BZConditions.LIKE, "L", "Locations_Name", "OR");
            BZConditions.addCaseInsensitiveCondition(fromClause, quickFilter, BZConditions.LIKE, "P", "Projects_Name", "OR");
            BZConditions.addCaseInsensitiveCondition(fromClause, quickFilter, BZConditions.LIKE, "BI", "BudgetItems_Name", "OR");
            BZConditions.addCaseInsensitiveCondition(fromClause, quickFilter, BZConditions.LIKE, "U", "Units_Name", "OR");
            return fromClause.toString();
        }
        return null;
    }

    @Override
    public boolean isQuickSearchFilterOnDataSelectingSupported() {
        // Both flags report quick search as available for this list, including applying the filter
        // while data is being selected.
        return true;
    }

    @Override
    public boolean isQuickSearchSupported() {
        return true;
    }

    @Override
    public void beforeActionButtonClick(Context context, DatabaseHelper db, BZFilters filters) {
        if (filters != null) {
            long budgetType = filters.getActiveFilterLongValue("mBudgetType", -1L);
            long defaultAccount = (new Account(false)).getFrequentlyUsedAccountId(db, budgetType);
            if (defaultAccount > 0)
                filters.addDefaultValue("mAccount", Long.valueOf(defaultAccount), true);
        }
    }

    /**
     * Unlike export and connect, this walk ignores check state and visits every item. Each parent
     * is fixed before the recursion into its children.
     */
    protected void fixTransactions(DatabaseHelper db) {
        for (BZObject object : mObjects) {
            BaseTransaction objectBaseTransaction = (BaseTransaction) object;
            objectBaseTransaction.fixTransaction(db);
            BZNamedObjects nestedObjects = objectBaseTransaction.getChildren();
            if (nestedObjects != null && nestedObjects.getCount() > 0 && BaseTransactions.class.isAssignableFrom(nestedObjects.getClass())) {
                ((BaseTransactions) nestedObjects).fixTransactions(db);
            }
        }
    }
    
    @Override
    protected String getExportStableFileName() {
        // This constant forms the prefix of the exported OFX file name built in saveToOFXFile.
        return "Transactions";
    }
}
