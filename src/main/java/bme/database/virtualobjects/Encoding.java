/*
 * A single text-encoding item under the table name Encodings. Its select queries pass the id or
 * where text through unchanged, and getCursor returns null for every input, so no row is loaded
 * for it here.
 */
package bme.database.virtualobjects;

import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

public class Encoding extends BZNamedObject {

    @Override
    protected String getSelectQuery(long id) {
        return String.valueOf(id);
    }

    @Override
    protected String getSelectQuery(String where) {
        return where;
    }

    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String sql, String[] whereArgs) {
        return null;
    }

    public Encoding() {
        super();
        setTableName("Encodings");
    }

    public Encoding(String tableName) {
        super(tableName);
        setTableName("Encodings");
    }
}
