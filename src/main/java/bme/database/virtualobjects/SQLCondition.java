/*
 * Describes an SQL condition as a coded object under the table name "SQLConditions", shown with an
 * icon drawn from a bundled DejaVu Sans font.
 */
package bme.database.virtualobjects;

import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObject;

public class SQLCondition extends BZCodedObject {

    /**
     * The table name is set after the base constructor runs, so the passed tableName is replaced
     * by "SQLConditions".
     */
    public SQLCondition(String tableName) {
        super(tableName);

        setTableName("SQLConditions");
    }

    public SQLCondition() {
        super();

        setTableName("SQLConditions");
    }

    @Override
    protected boolean hasIcon() {
        return true;
    }

    @Override
    public String getIconTypefaceName() {
        return "fonts/DejaVuSans.ttf";
    }

    @Override
    protected String getSelectQuery(long id) {
        return String.valueOf(id);
    }

    @Override
    protected String getSelectQuery(String tableName) {
        return tableName;
    }

    /**
     * Always returns null whatever the selection, so no rows come from here.
     */
    @Override
    protected Cursor getCursor(DatabaseHelper databaseHelper, String selection, String[] selectionArgs) {
        return null;
    }

}
