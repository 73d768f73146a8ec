/*
 * Per-row callback that decides from a cursor whether a record or group passes a custom filter.
 */
package bme.database.sqlbase;

import android.database.Cursor;

import bme.database.cursor.BZCursorColumnsIndexes;

public interface ISQLQueryCustomFilterListener {

    boolean filterRecord(Cursor cursor, BZCursorColumnsIndexes indexes, boolean isGroup);
}
