/*
 * Holds the list of actions and creates the Actions table, plus an insert trigger that assigns the
 * local node to actions created without one. Actions are listed joined with their node, newest
 * first. Static helpers reassign the node of actions that match a table and a record id, an id
 * list or a UUID, working through the content provider. deleteByUUIDs decides, for each loaded
 * action, whether a deletion received from another node applies. A deletion applies either because
 * the node's settings allow deletions for that table or because the action's master record was
 * itself deleted, and the outcome is reported once through afterDelete.
 */
package bme.database.sqlexchange;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.ActionIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.utils.strings.BZRegExp;

import java.util.HashSet;

public class Actions extends BZNamedObjects{

    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new ActionIndexes();
    }

    public static void updateNodeByUUID(ContentResolver contentResolver, String tablesName, String uuid, long node_ID)
	{
        // update action node

        ContentValues cv = new ContentValues();
        cv.put("Nodes_ID", node_ID);

        // The table name and UUID are passed as bound arguments, and every matching action row
        // gets the new node.
        contentResolver.update(Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Actions"),
                cv,
                "Actions_TablesName = ?" +
                        " AND Actions_RecordsUUID = ?", new String[] { tablesName, uuid });

	}

	public static void updateNode(ContentResolver contentResolver, String tablesName, long recordsID, long node_ID)
	{
        // update action node

        ContentValues cv = new ContentValues();
        cv.put("Nodes_ID", node_ID);

        contentResolver.update(Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Actions"),
                cv,
                "Actions_TablesName = '" + tablesName + "'" +
						" AND Actions_RecordsID = " + String.valueOf(recordsID), null);

	}

	public static void updateNode(ContentResolver contentResolver, String tablesName, String recordsIDs, long node_ID)
	{
        // update action node

        ContentValues cv = new ContentValues();
        cv.put("Nodes_ID", node_ID);

        // recordsIDs is placed into the IN clause as given, so it must be a comma-separated list
        // of numbers; for example "3,7" gives IN (3,7).
        contentResolver.update(Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Actions"),
                cv,
                "Actions_TablesName = '" + tablesName + "'" +
						" AND Actions_RecordsID IN (" + recordsIDs + ")", null);

	}

	public Actions()
	{
		setTableName("Actions");
	}
	
    public String getCreateTableQuery()
    {
        // Nodes_ID may be null on insert, in which case the trigger below fills it in.
        // Actions_RecordsUUID is the only other optional column.
        String query = 	"CREATE TABLE `" + mTableName + "`(" +
                mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +

                " Actions_Time  	 	INTEGER NOT NULL, " +
                " Actions_Type 	 		INTEGER NOT NULL, " +
                " Actions_TablesName	VARCHAR(400) NOT NULL, " +
                " Actions_RecordsID		INTEGER NOT NULL, " +
                " Actions_RecordsUUID	TEXT, " +

        " Nodes_ID INTEGER REFERENCES Nodes ";

        return  query +	")";
    }

    public void createTriggers(SQLiteDatabase db)
    {
        // Fires only for rows inserted without a node and sets the first node flagged as local.
        // With no local node the subquery yields NULL and Nodes_ID stays null.
        String query =
                " CREATE TRIGGER ActionsAfterInsert_01 AFTER INSERT ON Actions WHEN NEW.Nodes_ID IS NULL BEGIN " +
                        "		UPDATE Actions SET " +
                        "			Nodes_ID =   " +
                        "	( " +
                        "		SELECT ND.Nodes_ID " +
                        "		  FROM Nodes ND " +
                        "		 WHERE ND.Nodes_IsLocal = 1 " +
                        "		 LIMIT 1 " +
                        "	)" +
                        "		  WHERE Actions_ID = NEW.Actions_ID;  END; ";
        db.execSQL(query);
    }

    public void dropTriggers(SQLiteDatabase db)
    {
        super.dropTriggers(db);
        String query = " DROP TRIGGER IF EXISTS ActionsAfterInsert_01";
        db.execSQL(query);
    }

    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable editable, String queryName, String whereValuesSQL)
    {
        // The inner join drops actions whose Nodes_ID is null or has no matching node. ActionDays
        // takes the first 8 characters of the 14-digit time, its yyyyMMdd day part, as both id and
        // name, so actions group by day.
        String query = "SELECT A.Actions_ID, " + // 0
                "          ND.Nodes_Name AS Actions_Name, " + // 1
                "        A.Actions_Time, " + // 2
                "        A.Actions_Type, " + // 3
                " 		A.Actions_TablesName, " + // 4
                " 		A.Actions_RecordsID,\t\t" + // 5
                "		A.Actions_RecordsUUID AS Actions_UUID, " + // 6
                " 		A.Nodes_ID, " + // 7
				"		SUBSTR(A.Actions_Time, 1, 8) AS ActionDays_ID," + // 8
				"		SUBSTR(A.Actions_Time, 1, 8) AS ActionDays_Name" + // 9
                "  FROM Actions A " +
                "	JOIN Nodes ND ON (ND.Nodes_ID = A.Nodes_ID)";

        if (whereValuesSQL != null && !whereValuesSQL.isEmpty())
            query = query + " WHERE " + whereValuesSQL;

        // Newest first; actions with the same time are ordered by the higher id first.
        return query + " ORDER BY " +
                " A.Actions_Time DESC, " +
                " A.Actions_ID DESC";
    }

	protected String getTableAliasForField(String fieldName)
	{
		// Every column filter is qualified with the Actions alias A.
		return "A";
	}

    private boolean getReceiveFlag(boolean commonFlag, String IDs, String tableName)
    {
        // Returns the common flag unchanged when it is false or when no table list is set (empty
        // or "0"). Otherwise the flag holds only if tableName occurs in the list. Example: true
        // with "0" gives true, and false with any list gives false.
        if (!commonFlag || IDs.isEmpty() || IDs.equals("0"))
            return commonFlag;
        else
            return BZRegExp.textContainsWord(IDs, tableName);
    }

	public void deleteByUUIDs(DatabaseHelper dbHelper, Node fromNode, HashSet<String> parentUUIDs)
    {
        boolean total_deleted = false;
        for(int i = 0; i < getCount(); i++)
        {
            Action action = (Action)getObject(i);

            boolean should_delete;
            if (getReceiveFlag(
                            fromNode.getReceiveDeletedData()
                            , fromNode.getReceiveDeletedDataTables().getIDs()
                            , action.getTable()
                    )
                )
                should_delete = true;
            else
            {
                String masterObjectUUID = action.getMasterUUID(dbHelper);
                // Without table-wide permission, the action is deleted only if its master UUID is
                // non-empty and already among the deleted parent UUIDs.
                should_delete = !masterObjectUUID.isEmpty() && parentUUIDs.contains(masterObjectUUID);
            }

            if (should_delete)
            {
                action.setNodeID(fromNode.getID());
                if (action.deleteByUUID(dbHelper, action.getTable(), true))
                {
                    total_deleted = true;
                    // The deleted action's UUID is added to parentUUIDs, the caller's own set.
                    // Actions later in this loop whose master UUID equals it are therefore deleted
                    // too.
                    parentUUIDs.add(action.getUUID());
                }
            }
        }

        // afterDelete runs once, with true if at least one delete succeeded.
        afterDelete(dbHelper, total_deleted);
    }

    public int getTitleId() {
        return R.string.bz_actions;
    }

    public boolean isReadOnly() {return true;}
}
