/*
 * Checks that ActionDays groups Actions rows into one group per day, each holding its actions as
 * children. The grouping is checked both on a direct load and through a background loader.
 * TestActionDays overrides getCursor to query mDb, which fillActions fills with three actions on
 * two days. assertGroupedByDay holds the expected result both tests share: two days, newest first,
 * with one and two children.
 */
package bme.database.sqlbase;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bme.database.adapters.BZDataLoader;
import bme.database.adapters.DatabaseHelper;
import bme.database.sqlexchange.Actions;
import bme.database.sqlobjectsgroups.ActionDay;
import bme.database.sqlobjectsgroups.ActionDays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BZExpandableGroupsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own in-memory database;
     * closeDatabase closes it.
     */
    private final SQLiteDatabase mDb = SQLiteDatabase.create(null);
    /**
     * The helper is passed to getSimpleObjects, but the overridden getCursor does not use it.
     */
    private final DatabaseHelper mHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /** Action days reading straight from the test database instead of the provider. */
    private class TestActionDays extends ActionDays {
        @Override
        protected Cursor getCursor(DatabaseHelper databaseHelper, String query, String[] selectionArgs) {
            return mDb.rawQuery(query, selectionArgs);
        }

        @Override
        public String getObjectClassName() {
            return ActionDay.class.getName();
        }
    }

    @Before
    public void fillActions() {
        mDb.execSQL("CREATE TABLE Nodes (Nodes_ID INTEGER PRIMARY KEY AUTOINCREMENT, Nodes_Name TEXT, Nodes_IsLocal INTEGER)");
        mDb.execSQL(new Actions().getCreateTableQuery());
        // This node gets ID 1. Its name 'this' is what assertGroupedByDay expects as the name of a
        // child action.
        mDb.execSQL("INSERT INTO Nodes (Nodes_Name, Nodes_IsLocal) VALUES ('this', 1)");
        // Actions fall at 10:30 and 11:30 on 2024-01-05 and at 09:00 on 2024-01-06, so the 6th has
        // one child and the 5th has two.
        mDb.execSQL("INSERT INTO Actions (Actions_Time, Actions_Type, Actions_TablesName, Actions_RecordsID, Nodes_ID) VALUES "
                + "(20240105103000, 1, 'Units', 1, 1), (20240106090000, 2, 'Units', 1, 1), (20240105113000, 3, 'Units', 2, 1)");
    }

    @After
    public void closeDatabase() {
        mDb.close();
    }

    /** The actions come newest first, so the days do too. */
    private static void assertGroupedByDay(BZExpandableGroups days) {
        assertEquals(2, days.getCount());
        BZExpandableGroup newest = (BZExpandableGroup) days.getObject(0);
        BZExpandableGroup older = (BZExpandableGroup) days.getObject(1);
        assertEquals(20240106, newest.getID());
        assertEquals("20240106", newest.getName());
        assertEquals(1, newest.getChildren().getCount());
        // Each child points back to its own group through getExpandableParent.
        assertEquals(newest, newest.getChildren().getObject(0).getExpandableParent());
        assertEquals(20240105, older.getID());
        assertEquals(2, older.getChildren().getCount());
        assertEquals("this", ((BZNamedObject) older.getChildren().getObject(0)).getName());
    }

    @Test
    public void childRowsAreGroupedByTheKeyTheyProject() {
        TestActionDays days = new TestActionDays();
        days.getSimpleObjects(mHelper, "");
        assertGroupedByDay(days);
    }

    @Test
    public void backgroundLoadingGroupsTheSameWay() {
        TestActionDays days = new TestActionDays();
        // With a loader set, getSimpleObjects does not fill the list itself. The loader's
        // doInBackground does nothing, so the test controls when the result is applied.
        days.setDataLoadingTask(new BZDataLoader() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        });
        days.getSimpleObjects(mHelper, "");
        // Nothing has been grouped before completeBackgroundSelection is called.
        assertEquals(0, days.getCount());
        // After completion the list must match what the direct load gives.
        days.completeBackgroundSelection();
        assertGroupedByDay(days);
    }
}
