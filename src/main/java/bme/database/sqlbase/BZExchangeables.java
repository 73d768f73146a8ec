package bme.database.sqlbase;

import android.database.sqlite.SQLiteDatabase;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZExchangeableIndexes;
import bme.database.sqlexchange.Action;
import bme.database.sqlexchange.Node;

import java.util.HashSet;

/**
 * List of exchanged objects. Its table's triggers log every insert, update and delete into
 * Actions, which is what the exchange sends; the insert trigger also gives new rows their UUID
 * and the local node.
 */
public class BZExchangeables extends BZObjects {

    private static final String TRIGGER_AFTER_INSERT = "AfterInsert_90";
    private static final String TRIGGER_AFTER_UPDATE = "AfterUpdate_90";
    private static final String TRIGGER_AFTER_DELETE = "AfterDelete_90";

    public BZExchangeables() {
        super();
    }

    public BZExchangeables(String tableName) {
        super(tableName);
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new BZExchangeableIndexes();
    }

    /**
     * Insert, update and delete actions for every row. An update that only fills the UUID of a
     * new row (done by the insert trigger) is not logged again.
     */
    @Override
    public void createTriggers(SQLiteDatabase db) {
        super.createTriggers(db);
        createActionsTrigger(db, TRIGGER_AFTER_INSERT, "AFTER INSERT", "NEW", Action.ACTION_INSERT, "");
        createActionsTrigger(db, TRIGGER_AFTER_UPDATE, "AFTER UPDATE", "NEW", Action.ACTION_UPDATE,
                "OLD." + mTableName + "_UUID IS NOT NULL");
        createActionsTrigger(db, TRIGGER_AFTER_DELETE, "AFTER DELETE", "OLD", Action.ACTION_DELETE, "");
    }

    @Override
    public void dropTriggers(SQLiteDatabase db) {
        super.dropTriggers(db);
        dropTrigger(db, TRIGGER_AFTER_INSERT);
        dropTrigger(db, TRIGGER_AFTER_UPDATE);
        dropTrigger(db, TRIGGER_AFTER_DELETE);
    }

    /**
     * Creates the trigger <Table><suffix> that writes an Actions row of actionType for each row
     * event. timing is e.g. "AFTER UPDATE", row is "NEW" or "OLD" (the row the action points at)
     * and when an optional SQL condition. Actions_Time is the local yyyyMMddHHmmss stamp; Nodes_ID
     * is left for the Actions trigger (local node) or for BZExchangeable.updateActionsNode.
     * For inserts the new row first gets a UUID and the local node when it has none, so the
     * action carries the UUID the other nodes will know the record by.
     */
    protected void createActionsTrigger(SQLiteDatabase db, String suffix, String timing, String row, int actionType, String when) {
        String idField = mIdFieldName;
        String uuidField = mTableName + "_UUID";
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TRIGGER ").append(mTableName).append(suffix)
                .append(" ").append(timing).append(" ON ").append(mTableName);
        if (when != null && !when.isEmpty()) {
            sql.append(" WHEN ").append(when);
        }
        sql.append(" BEGIN ");
        if (actionType == Action.ACTION_INSERT) {
            sql.append("UPDATE ").append(mTableName).append(" SET ")
                    .append(uuidField).append(" = COALESCE(").append(uuidField).append(", hex(randomblob(16))), ")
                    .append("Nodes_ID = COALESCE(Nodes_ID, (SELECT ND.Nodes_ID FROM Nodes ND WHERE ND.Nodes_IsLocal = 1 LIMIT 1)) ")
                    .append("WHERE ").append(idField).append(" = NEW.").append(idField)
                    .append(" AND (").append(uuidField).append(" IS NULL OR Nodes_ID IS NULL); ");
        }
        sql.append("INSERT INTO Actions (Actions_Time, Actions_Type, Actions_TablesName, Actions_RecordsID, Actions_RecordsUUID) ");
        if (actionType == Action.ACTION_INSERT) {
            // the UUID as stored by the update above
            sql.append("SELECT strftime('%Y%m%d%H%M%S', 'now', 'localtime'), ").append(actionType)
                    .append(", '").append(mTableName).append("', ").append(idField).append(", ").append(uuidField)
                    .append(" FROM ").append(mTableName).append(" WHERE ").append(idField).append(" = NEW.").append(idField).append("; ");
        } else {
            sql.append("VALUES (strftime('%Y%m%d%H%M%S', 'now', 'localtime'), ").append(actionType)
                    .append(", '").append(mTableName).append("', ")
                    .append(row).append(".").append(idField).append(", ")
                    .append(row).append(".").append(uuidField).append("); ");
        }
        sql.append("END;");

        dropTrigger(db, suffix);
        db.execSQL(sql.toString());
    }

    protected void dropTrigger(SQLiteDatabase db, String suffix) {
        db.execSQL("DROP TRIGGER IF EXISTS " + mTableName + suffix);
    }

    /**
     * Table whose receive settings also cover this one, for detail-like tables exchanged with
     * their master; "" when there is none.
     */
    public String getExchangeMasterTableName() {
        return "";
    }

    /**
     * Prepares every received object for saving (see BZExchangeable.synchronize). node is the
     * sending node, approvedIDs the UUIDs already saved from the same package.
     */
    public void synchronize(DatabaseHelper databaseHelper, Node node, HashSet<String> approvedIDs) {
        for (int i = 0; i < getCount(); i++) {
            BZObject object = getObject(i);
            if (object instanceof BZExchangeable) {
                ((BZExchangeable) object).synchronize(databaseHelper, node, approvedIDs);
            }
        }
    }
}
