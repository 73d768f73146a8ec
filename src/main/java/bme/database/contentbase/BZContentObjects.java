/*
 * Loads read-only, non-deletable lists from an Android content provider. getCursor parses the
 * table name as a content URI and queries it. The projection comes from a throwaway element
 * object, and subclasses override the sort order.
 */
package bme.database.contentbase;

import android.database.Cursor;
import android.net.Uri;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;
import bme.database.sqlbase.BZNamedObjects;

import java.util.Map;

public class BZContentObjects extends BZNamedObjects {

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    protected void closeDatabase(DatabaseHelper dbHelper) {

    }

    /**
     * The array is two longer than the field map, so the id and name columns of a freshly created
     * element come first, followed by its mapped columns.
     */
    protected String[] getProjection(){
        BZNamedObject tmpObj = (BZNamedObject) createObject();
        String[] result = new String[tmpObj.getFieldsMap().size()+2];
        result[0] = tmpObj.getIdFieldName();
        result[1] = tmpObj.getNameFieldName();
        int ind = 2;
        for (Map.Entry<String, String> dbField : tmpObj.getFieldsMap().entrySet()) {
            result[ind]=dbField.getValue();
            ind++;
        }
        return result;
    }

    /**
     * The empty string is the default that the query receives; subclasses return a
     * column-and-direction clause instead.
     */
    protected String getSortOrder(){
        return "";
    }

    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String query, String [] selArgs) {
        return dbHelper.getContext().getContentResolver().query(
                Uri.parse(this.getTableName()),
                getProjection(),
                query,
                selArgs,
                getSortOrder()
        );
    }

}
