package bme.database.sqlbase;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import biz.velrilix.budgetlib.DatabaseProvider;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZExchangeableIndexes;
import bme.database.filter.BZFilters;
import bme.database.sqlexchange.Actions;
import bme.database.sqlexchange.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.simpleframework.xml.Attribute;

/**
 * Object exchanged between devices. Rows of its table carry a <Table>_UUID that identifies the
 * record on every node and a Nodes_ID naming the node the record came from. New rows get both
 * from the Actions insert trigger (see BZExchangeables); objects received from another node
 * carry them in the package.
 */
public class BZExchangeable extends BZObject {

    /** Sync modes, see getSyncronizationMode. */
    public static final int SYNCMODE_DEFAULT = 0;
    public static final int SYNCMODE_APPLY = 1;
    public static final int SYNCMODE_SKIP = 2;

    /**
     * Null while unknown. An empty string means the table has no UUID column (see Node), so
     * nothing is read, written or looked up for it.
     */
    @Attribute(required = false)
    private String mUUID;

    /**
     * The sending node for received objects; 0 for local ones.
     */
    private long mNodeID;

    private int mSyncMode = SYNCMODE_DEFAULT;

    public BZExchangeable() {
        super();
    }

    public BZExchangeable(String tableName) {
        super(tableName);
    }

    public BZExchangeable(long id) {
        super(id);
    }

    public String getUUID() {
        return mUUID;
    }

    /**
     * The UUID, read from the object's row when it is not known yet. Null when the object is not
     * stored or its table has no UUID.
     */
    public String getUUID(Context context) {
        if (mUUID == null && getID() > 0) {
            String uuidFieldName = getUUIDFieldName();
            try {
                Cursor cursor = getCursor(context,
                        "SELECT " + uuidFieldName + " FROM " + getTableName() + " WHERE " + getIdFieldName() + " = ?",
                        new String[] { String.valueOf(getID()) });
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        mUUID = cursor.getString(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (mUUID == null || mUUID.isEmpty()) ? null : mUUID;
    }

    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    public long getNodeID() {
        return mNodeID;
    }

    public void setNodeID(long nodeID) {
        mNodeID = nodeID;
    }

    /**
     * The mode found by the last synchronize: how Package saves this received object.
     */
    public int getSyncMode() {
        return mSyncMode;
    }

    /**
     * How a received object is applied: SYNCMODE_APPLY always saves it, SYNCMODE_SKIP drops it
     * and SYNCMODE_DEFAULT follows the node's receive settings. approvedIDs holds the UUIDs
     * already saved from the package.
     */
    public int getSyncronizationMode(HashSet<String> approvedIDs) {
        return SYNCMODE_DEFAULT;
    }

    protected String getUUIDFieldName() {
        return getTableName() + "_UUID";
    }

    /**
     * Finds the local record of a received object. The sender's ID means nothing here, so the ID
     * becomes the one of the local row with the same UUID, or -1 when there is none (subclasses
     * then try their code or name).
     */
    public void synchronizeID(DatabaseHelper databaseHelper) {
        synchronizeIDByUUID(databaseHelper);
    }

    /**
     * Finds the local record by a condition of the caller instead of the UUID, such as the
     * extern ID of an imported transaction: the ID becomes the lowest matching row's, or -1.
     * Only the ID changes; the object's other values stay as they are.
     */
    public void synchronizeID(DatabaseHelper databaseHelper, String condition) {
        long id = -1;
        Cursor cursor = getCursor(databaseHelper,
                "SELECT " + getIdFieldName() + " FROM " + getTableName() + " WHERE " + condition
                        + " ORDER BY " + getIdFieldName() + " LIMIT 1",
                new String[0]);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
            closeDatabase(databaseHelper);
        }
        setID(id);
    }

    protected void synchronizeIDByUUID(DatabaseHelper databaseHelper) {
        long id = -1;
        if (mUUID != null && !mUUID.isEmpty()) {
            Cursor cursor = getCursor(databaseHelper,
                    "SELECT " + getIdFieldName() + " FROM " + getTableName() + " WHERE " + getUUIDFieldName() + " = ?",
                    new String[] { mUUID });
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
                cursor.close();
                closeDatabase(databaseHelper);
            }
        }
        setID(id);
    }

    /**
     * Prepares a received object for saving: its references and its own ID are mapped to local
     * records by UUID, unresolved references take the node's defaults, the object is attributed to
     * the sending node and its sync mode is decided.
     */
    void synchronize(DatabaseHelper databaseHelper, Node node, HashSet<String> approvedIDs) {
        for (Map.Entry<String, String> entry : getFieldsMap().entrySet()) {
            if (isMultiObjectField(entry.getKey())) continue;
            Object value = getFieldValue(entry.getKey());
            if (value instanceof BZExchangeable) {
                BZExchangeable reference = (BZExchangeable) value;
                // only references the package identified; code-defined ones keep their IDs
                if (reference.getUUID() != null && !reference.getUUID().isEmpty()) {
                    reference.synchronizeID(databaseHelper);
                }
            }
        }
        synchronizeID(databaseHelper);
        setDefaultValues(databaseHelper, node);
        setNodeID(node.getID());

        BZDetails details = getDetails(false);
        if (details != null) {
            details.setMasterObject(this);
            details.synchronize(databaseHelper, node, approvedIDs);
        }

        mSyncMode = getSyncronizationMode(approvedIDs);
    }

    /**
     * Fills references that stayed unresolved (ID < 0) after synchronization with the node's
     * defaults. The base has none.
     */
    protected void setDefaultValues(DatabaseHelper databaseHelper, Node node) {
    }

    /**
     * Adds filters for fields that are not editable fields of the object. The base adds none.
     */
    public void addFilterFields(Context context, BZFilters filterFields, BZObjects parentObjects, BZFilters initFilters) {
    }

    /**
     * Deletes the row of tableName whose UUID is this object's UUID (used for deletions received
     * from another node, where the object is an Action). With updateActionsNode the delete action
     * written by the trigger is attributed to this object's node, so it is not sent back there.
     * True when a row was deleted.
     */
    public boolean deleteByUUID(DatabaseHelper databaseHelper, String tableName, boolean updateActionsNode) {
        if (mUUID == null || mUUID.isEmpty()) return false;
        int rowsAffected = 0;
        try {
            ContentResolver contentResolver = databaseHelper.getContext().getContentResolver();
            Uri contentUri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), tableName);
            rowsAffected = contentResolver.delete(contentUri, tableName + "_UUID = ?", new String[] { mUUID });
            if (rowsAffected > 0 && updateActionsNode) {
                updateActionsNodeByUUID(contentResolver, tableName, mUUID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    @Override
    protected void updateActionsNodeByUUID(ContentResolver contentResolver, String tableName, String uuid) {
        if (mNodeID > 0) {
            Actions.updateNodeByUUID(contentResolver, tableName, uuid, mNodeID);
        }
    }

    /**
     * After a received object is saved, the actions the triggers logged for it belong to the
     * sending node, so the change is not sent back there.
     */
    @Override
    protected void updateActionsNode(ContentResolver contentResolver, long affectedID) {
        if (mNodeID > 0) {
            Actions.updateNode(contentResolver, getTableName(), affectedID, mNodeID);
        }
    }

    @Override
    protected void updateActionsNode(ContentResolver contentResolver, String affectedIDs) {
        if (mNodeID > 0) {
            Actions.updateNode(contentResolver, getTableName(), affectedIDs, mNodeID);
        }
    }

    /**
     * Inserted rows keep a known UUID and the sending node. Without them the insert trigger
     * generates the UUID and takes the local node.
     */
    @Override
    protected void getContentValues(ContentValues values) {
        super.getContentValues(values);
        putExchangeValues(values);
    }

    /**
     * Updates write the UUID and node only for objects written as a whole, such as received ones;
     * a local edit leaves them as they are.
     */
    @Override
    protected void getContentValues(ContentValues values, ArrayList<String> modifiedFields) {
        super.getContentValues(values, modifiedFields);
        if (isAllFieldsModified()) {
            putExchangeValues(values);
        }
    }

    private void putExchangeValues(ContentValues values) {
        if (mUUID != null && !mUUID.isEmpty()) {
            values.put(getUUIDFieldName(), mUUID);
        }
        if (mNodeID > 0) {
            values.put("Nodes_ID", mNodeID);
        }
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new BZExchangeableIndexes();
    }

    @Override
    protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes cursorColumnsIndexes) {
        super.setCacheForColumnsIndexes(cursor, cursorColumnsIndexes);
        if (!cursorColumnsIndexes.getInitialized() && cursorColumnsIndexes instanceof BZExchangeableIndexes) {
            ((BZExchangeableIndexes) cursorColumnsIndexes).UUID = cursor.getColumnIndex(getUUIDFieldName());
        }
    }

    /**
     * The UUID is read with the ID, whenever the query selects <Table>_UUID.
     */
    @Override
    protected void setObjectHiddenValuesFromResultSet(Cursor cursor) {
        super.setObjectHiddenValuesFromResultSet(cursor);
        BZCursorColumnsIndexes indexes = getCursorColumnsIndexes();
        if (indexes instanceof BZExchangeableIndexes && ((BZExchangeableIndexes) indexes).UUID >= 0) {
            mUUID = cursor.getString(((BZExchangeableIndexes) indexes).UUID);
        }
    }

    /**
     * A cleared object is a new record: it gets a new UUID when saved and belongs to this node.
     */
    @Override
    public void clearKeyFields() {
        super.clearKeyFields();
        if (mUUID != null && !mUUID.isEmpty()) mUUID = null;
        mNodeID = 0;
    }
}
