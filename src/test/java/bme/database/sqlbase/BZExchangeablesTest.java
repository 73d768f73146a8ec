/*
 * Builds an in-memory SQLite database with Nodes, Actions and Units tables, then installs the
 * Actions triggers and the Units triggers from BZExchangeables. The tests check the change log
 * those triggers write. Node 1 is remote and node 2 is the local node (Nodes_IsLocal = 1), and the
 * tests rely on these IDs. One test follows a local insert, update and delete; the other inserts a
 * row that carries its own UUID and node, then drops the triggers.
 */
package bme.database.sqlbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bme.database.sqlexchange.Action;
import bme.database.sqlexchange.Actions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BZExchangeablesTest {
    private SQLiteDatabase mDb;
    private final BZExchangeables mUnits = new BZExchangeables("Units");

    @Before
    public void createTables() {
        // create(null) opens a new in-memory database, so each test starts empty; closeDatabase
        // releases it afterwards.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE Nodes (Nodes_ID INTEGER PRIMARY KEY AUTOINCREMENT, Nodes_Name TEXT, Nodes_IsLocal INTEGER)");
        mDb.execSQL(new Actions().getCreateTableQuery());
        new Actions().createTriggers(mDb);
        // Units has exactly the columns the triggers fill in: Units_UUID and Nodes_ID.
        mDb.execSQL("CREATE TABLE Units (Units_ID INTEGER PRIMARY KEY AUTOINCREMENT, Units_Name TEXT, Units_UUID TEXT, Nodes_ID INTEGER)");
        mDb.execSQL("INSERT INTO Nodes (Nodes_Name) VALUES ('remote')");
        // AUTOINCREMENT gives this row ID 2, the local node the tests expect.
        mDb.execSQL("INSERT INTO Nodes (Nodes_Name, Nodes_IsLocal) VALUES ('this', 1)");
        // Runs last because SQLite refuses to create a trigger on a table that does not exist yet.
        mUnits.createTriggers(mDb);
    }

    @After
    public void closeDatabase() {
        mDb.close();
    }

    private String text(String sql) {
        try (Cursor cursor = mDb.rawQuery(sql, null)) {
            // Returns null when the query yields no row, so an assertNotNull can tell a missing
            // row apart.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void everyChangeIsLoggedWithTheRecordsUUID() {
        mDb.execSQL("INSERT INTO Units (Units_Name) VALUES ('kg')");
        String uuid = text("SELECT Units_UUID FROM Units WHERE Units_ID = 1");
        assertNotNull(uuid);
        // Only the length is checked; the generated value itself is not.
        assertEquals(32, uuid.length());
        // a new local row belongs to the local node, and so does its action
        assertEquals("2", text("SELECT Nodes_ID FROM Units WHERE Units_ID = 1"));
        mDb.execSQL("UPDATE Units SET Units_Name = 'kilo' WHERE Units_ID = 1");
        mDb.execSQL("DELETE FROM Units WHERE Units_ID = 1");

        // filling the UUID is not an update of its own
        assertEquals(Action.ACTION_INSERT + "," + Action.ACTION_UPDATE + "," + Action.ACTION_DELETE,
                text("SELECT GROUP_CONCAT(Actions_Type) FROM (SELECT Actions_Type FROM Actions ORDER BY Actions_ID)"));
        // All three actions, including the delete, carry the same UUID the insert generated.
        assertEquals("3", text("SELECT COUNT(*) FROM Actions WHERE Actions_RecordsUUID = '" + uuid + "'"));
        // The same three actions are tied to the Units row by table name and record ID, and to
        // node 2.
        assertEquals("3", text("SELECT COUNT(*) FROM Actions WHERE Actions_TablesName = 'Units' AND Actions_RecordsID = 1 AND Nodes_ID = 2"));
    }

    @Test
    public void receivedRowsKeepTheirUUIDAndNodeAndDroppedTriggersLogNothing() {
        // The row arrives with UUID 'AB12' and remote node 1, and the triggers must not overwrite
        // either.
        mDb.execSQL("INSERT INTO Units (Units_Name, Units_UUID, Nodes_ID) VALUES ('pcs', 'AB12', 1)");
        assertEquals("AB12|1", text("SELECT Units_UUID || '|' || Nodes_ID FROM Units"));
        assertEquals("AB12", text("SELECT Actions_RecordsUUID FROM Actions"));

        mUnits.dropTriggers(mDb);
        mDb.execSQL("UPDATE Units SET Units_Name = 'pieces'");
        // The update runs with no Units triggers, so only the action logged by the earlier insert
        // remains.
        assertEquals("1", text("SELECT COUNT(*) FROM Actions"));
    }
}
