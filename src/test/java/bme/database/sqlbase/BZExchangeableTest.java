/*
 * Checks how BZExchangeable writes its exchange key columns, the table's _UUID column and
 * Nodes_ID, into ContentValues, and how clearKeyFields resets them. insertValues uses the
 * one-argument getContentValues, as for a new row. updateValues uses the form that takes a list,
 * here empty, as for an edit. Column names are built from the table name, so "Units" gives
 * Units_UUID and "Nodes" gives Nodes_UUID.
 */
package bme.database.sqlbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BZExchangeableTest {

    private static ContentValues insertValues(BZExchangeable object) {
        ContentValues values = new ContentValues();
        object.getContentValues(values);
        return values;
    }

    /**
     * With no fields marked modified the key columns are left out of the update. After
     * setAllFieldsModified the UUID is written too.
     */
    private static ContentValues updateValues(BZExchangeable object) {
        ContentValues values = new ContentValues();
        object.getContentValues(values, new ArrayList<String>());
        return values;
    }

    @Test
    public void uuidAndNodeAreWrittenOnlyWhenKnown() {
        BZExchangeable local = new BZExchangeable("Units");
        // left to the insert trigger
        assertFalse(insertValues(local).containsKey("Units_UUID"));
        // An object without a node ID gives no Nodes_ID, so the column is left for the database to
        // fill.
        assertFalse(insertValues(local).containsKey("Nodes_ID"));

        BZExchangeable received = new BZExchangeable("Units");
        received.setUUID("AB12");
        received.setNodeID(7);
        assertEquals("AB12", insertValues(received).getAsString("Units_UUID"));
        // getAsLong returns a boxed Long, so the expected value is boxed too for assertEquals to
        // compare objects.
        assertEquals(Long.valueOf(7), insertValues(received).getAsLong("Nodes_ID"));

        // a local edit keeps the stored UUID and node; a whole received object writes them
        assertFalse(updateValues(received).containsKey("Units_UUID"));
        received.setAllFieldsModified();
        assertEquals("AB12", updateValues(received).getAsString("Units_UUID"));

        // an empty UUID marks a table without the column
        BZExchangeable node = new BZExchangeable("Nodes");
        node.setUUID("");
        // An empty UUID, unlike null, suppresses the column entirely on insert.
        assertFalse(insertValues(node).containsKey("Nodes_UUID"));
    }

    @Test
    public void clearedObjectsBecomeNewLocalRecords() {
        BZExchangeable copy = new BZExchangeable("Units");
        copy.setUUID("AB12");
        copy.setNodeID(7);
        // After clearing, the UUID is null, the node is 0 and the ID is negative, so a later save
        // inserts a new local row instead of overwriting the received one.
        copy.clearKeyFields();
        assertNull(copy.getUUID());
        assertEquals(0, copy.getNodeID());
        assertTrue(copy.getID() < 0);

        BZExchangeable node = new BZExchangeable("Nodes");
        node.setUUID("");
        // An empty UUID survives clearing, so the object still marks a table without the column.
        node.clearKeyFields();
        assertEquals("", node.getUUID());
    }
}
