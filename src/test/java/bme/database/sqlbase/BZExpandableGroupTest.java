/*
 * Checks ActionDay.getChildrenCondition: it wraps the given condition in parentheses and ANDs a
 * CAST of ActionDays_ID to INTEGER compared with the day's ID. The condition is then run in an
 * in-memory table to show it matches keys projected as text.
 */
package bme.database.sqlbase;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bme.database.sqlobjectsgroups.ActionDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BZExpandableGroupTest {

    @Test
    public void childrenConditionSelectsTheGroupsRowsEvenForTextKeys() {
        ActionDay day = new ActionDay();
        day.setID(20240105);
        // With null as the first argument, the expected output holds only the given condition and
        // the ID check.
        String condition = day.getChildrenCondition(null, "A.Actions_Type = 1");
        assertEquals("(A.Actions_Type = 1) AND CAST(ActionDays_ID AS INTEGER) = 20240105", condition);

        // the day key is a SUBSTR text; a plain "= 20240105" would match nothing in SQLite
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Actions (Actions_Time INTEGER, Actions_Type INTEGER)");
        // Of the three rows, only the first is both type 1 and on 20240105. The second is on that
        // day but has type 2, and the third has type 1 but falls on 20240106, so exactly one row
        // matches.
        db.execSQL("INSERT INTO Actions VALUES (20240105103000, 1), (20240105113000, 2), (20240106090000, 1)");
        try (Cursor cursor = db.rawQuery("SELECT SUBSTR(A.Actions_Time, 1, 8) AS ActionDays_ID FROM Actions A WHERE "
                + condition, null)) {
            assertEquals(1, cursor.getCount());
        } finally {
            // The finally block closes the database even when the assertion fails.
            db.close();
        }
    }
}
