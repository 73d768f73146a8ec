/*
 * Lists the character sets available to the Java runtime as a read-only, non-deletable named list
 * with the columns Encodings_ID and Encodings_Name.
 */
package bme.database.virtualobjects;

import android.database.Cursor;
import android.database.MatrixCursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;

import java.nio.charset.Charset;

public class Encodings extends BZVirualNamedObjects {

    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String sql, String[] whereArgs) {
        // sql and whereArgs are ignored. IDs are positions starting at 1 in the sorted order of
        // Charset.availableCharsets(), so an ID depends on which charsets the device has, not on
        // the name.
        String[] cols = getColumns();
        MatrixCursor mc = new MatrixCursor(cols);
        int i = 1;
        for (String key : Charset.availableCharsets().keySet()) {
            Object[] objs = new Object[2];
            objs[0] = i;
            objs[1] = key;
            mc.addRow(objs);
            i++;
        }
        return mc;
    }

    public Encodings() {
        super();
        setTableName("Encodings");
    }

    public static String[] getColumns() {
        return new String[]{"Encodings_ID", "Encodings_Name"};
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable bzEditable, String listViewType, String where) {
        // The where text is passed on unchanged; getCursor does not use it.
        return where;
    }

    @Override
    protected void closeDatabase(DatabaseHelper dbHelper) {

    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }
}
