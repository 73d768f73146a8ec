/*
 * Expandable day-group collection for short messages that gets its cursor from its child object.
 */
package bme.database.sqlobjectsgroups;

import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZExpandableDayGroups;

public class ShortMessageDays extends BZExpandableDayGroups {
    public ShortMessageDays() {
        super("ShortMessageDays");
    }

    // Cursor
    @Override
    protected Cursor getCursor(DatabaseHelper database, String where, String[] whereArgs) {
        // The cursor comes from the dummy child object, queried with the helper's Context and the
        // same where text and arguments, instead of the superclass implementation.
        return getDummyChildsObject().getCursor(database.getContext(), where, whereArgs);
    }

}
