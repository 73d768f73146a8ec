/*
 * Exercises the content provider on its Events table through the application's ContentResolver.
 * Inserts return a URI ending in the new id, queries carry a whole SQL statement in the selection,
 * and update and delete work on the table the path names. Further tests cover a failed insert and
 * a database reset.
 */
package biz.velrilix.budgetlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    private static final Uri EVENTS = Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Events");

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private long insertEvent(String name) {
        ContentValues values = new ContentValues();
        values.put("Events_Name", name);
        values.put("Events_Time", 20240315102030L);
        values.put("EventTypes_ID", 1);
        values.put("EventLevels_ID", 1);
        Uri uri = mResolver.insert(EVENTS, values);
        // The result is the insert URI with the new id appended, so its last segment parses back
        // to the id.
        assertEquals(EVENTS.toString(), uri.toString().substring(0, uri.toString().lastIndexOf('/')));
        return Long.parseLong(uri.getLastPathSegment());
    }

    private String selectName(Uri uri, long id) {
        String[] args = { String.valueOf(id) };
        // The selection is a whole SELECT with the id as its one bound argument, and the same
        // array also fills the projection. Gives null when no row matches.
        try (Cursor cursor = mResolver.query(uri, args, "SELECT Events_Name FROM Events WHERE Events_ID = ?", args, "")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void insertGivesTheNewIdAndRawSelectReadsItOnAnyPath() {
        long id = insertEvent("first");

        assertEquals("first", selectName(EVENTS, id));
        // The path makes no difference to a raw statement: the empty and jsondataset paths read
        // the same row.
        assertEquals("first", selectName(Uri.withAppendedPath(DatabaseProvider.getContentUri(), ""), id));
        assertEquals("first", selectName(Uri.withAppendedPath(DatabaseProvider.getContentUri(), "jsondataset"), id));
    }

    @Test
    public void updateAndDeleteUseTheTableOfThePath() {
        long id = insertEvent("old");
        ContentValues values = new ContentValues();
        values.put("Events_Name", "new");

        assertEquals(1, mResolver.update(EVENTS, values, "Events_ID = ?", new String[] { String.valueOf(id) }));
        assertEquals("new", selectName(EVENTS, id));
        // An empty where clause deletes every row of the table.
        assertTrue(mResolver.delete(EVENTS, "", null) >= 1);
        assertNull(selectName(EVENTS, id));
    }

    @Test
    public void failedInsertGivesNoUri() {
        ContentValues values = new ContentValues();
        values.put("Events_Time", 20240315102030L);

        // Without the name, type and level values, the insert fails and gives null instead of a
        // URI.
        assertNull(mResolver.insert(EVENTS, values));
    }

    @Test
    public void resetDatabaseReopensTheSameFile() {
        long id = insertEvent("kept");
        // resetDatabase is called on the provider object, which is reached through a client for
        // its authority; the client is released afterwards.
        ContentProviderClient client = mResolver.acquireContentProviderClient(BuildConfig.PROVIDER_AUTHORITY);
        ((DatabaseProvider) client.getLocalContentProvider()).resetDatabase();
        client.release();

        // Data inserted before the reset can still be read afterwards.
        assertEquals("kept", selectName(EVENTS, id));
    }
}
