/*
 * Collection counterpart of the archivable object: it derives the "_Archived" column from the
 * table name, selects only the ID and that column, and colors list text by the archived flag.
 */
package bme.database.sqlbase;

import android.widget.TextView;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZArchivableObjectIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.ui.view.BZAppColors;

public class BZArchivableObjects extends BZExchangeables {

    private String mArchivedFieldName;

    public BZArchivableObjects() {}

    public BZArchivableObjects(String tableName) {
        super(tableName);
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance()
    {
        return new BZArchivableObjectIndexes();
    }

    @Override
    protected void setTableName(String newValue)
    {
        super.setTableName(newValue);
        mArchivedFieldName = newValue + "_Archived";
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable object, String queryName, String whereClause)
    {
        String  query;
        // E.g. table T with where clause X gives SELECT <id column>, T_Archived FROM T WHERE X; a
        // null or empty clause drops the WHERE part.
        query = "SELECT " + mIdFieldName + ", " + mArchivedFieldName + " FROM " + mTableName;

        // Доп условия на выборку записей
        if (whereClause != null && !whereClause.isEmpty()) {
            query += " WHERE " + whereClause;
        }

        return query;
    }

    public String getArchivedFieldName()
    {
        return mArchivedFieldName;
    }

    protected void setTextColor(TextView textView, BZArchivableObject arObject)
    {
        // Objects that are not archivable always get the primary color whatever their stored flag;
        // archived ones get the secondary color.
        if (arObject.isArchivable()) {
            if (arObject.getArchived()) {
                textView.setTextColor(BZAppColors.SECONDARY_TEXT_COLOR);
            } else {
                textView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
            }
        }
        else {
            textView.setTextColor(BZAppColors.PRIMARY_TEXT_COLOR);
        }
    }
}
