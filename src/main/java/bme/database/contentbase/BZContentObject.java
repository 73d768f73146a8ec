/*
 * Reads one record from an Android content provider rather than a SQLite table: the table name is
 * parsed as a content URI, and the mapped field columns form the query projection.
 */
package bme.database.contentbase;

import android.database.Cursor;
import android.net.Uri;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import java.util.Map;

public class BZContentObject extends BZNamedObject {

    /**
     * Does nothing, because queries here go through the context's content resolver.
     */
    @Override
    protected void closeDatabase(DatabaseHelper dbHelper) {

    }

    /**
     * Column names are the field map's values, in its iteration order.
     */
    protected String[] getProjection(){
        String[] result = new String[getFieldsMap().size()];
        int ind = 0;
        for (Map.Entry<String, String> dbField : getFieldsMap().entrySet()) {
            result[ind]=dbField.getValue();
            ind++;
        }
        return result;
    }

    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String query, String [] selArgs) {
        return dbHelper.getContext().getContentResolver().query(
                Uri.parse(this.getTableName()),
                getProjection(),
                query,
                null,
                ""
        );
    }

}
