/*
 * Adds an optional archived flag to an exchangeable object, stored in the column named after the
 * table plus "_Archived". Every step on the flag is gated by isArchivable(), which returns false
 * here, so a subclass overrides it to switch the flag on. When enabled, setTableName derives the
 * column name, initDBFieldsMap maps mArchived to it, setCacheForColumnsIndexes records its cursor
 * position and setAsNamedObjectFromResultSet reads it.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZArchivableObjectIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BZArchivableObject extends BZExchangeable {

    @Element(required = false)
    private Boolean mArchived;
    private String mArchivedFieldName;

    public BZArchivableObject() {
        super();
        // The isArchivable() override runs here, before the subclass's own field initializers.
        if (isArchivable()) {
            mArchived = false;
        }
    }

    public BZArchivableObject(String name) {
        super(name);
        if (isArchivable()) {
            mArchived = false;
        }
    }

    /**
     * Leaves the flag null, which getArchived reports as false until a row is read.
     */
    public BZArchivableObject(long id) {
        super(id);
    }

    public Boolean getArchived()
    {
        return (mArchived != null) ? mArchived : false;
    }

    public void setArchived(boolean newValue)
    {
        mArchived = newValue;
    }

    @Override
    protected void setTableName(String newValue)
    {
        if (isArchivable()) {
            // E.g. table T gives the column T_Archived.
            mArchivedFieldName = newValue + "_Archived";
        }
        super.setTableName(newValue);
    }

    @Override
    protected void initFields(Context context, String activity, LinkedHashMap<String, String> fieldsProcessing)
    {
        super.initFields(context, activity, fieldsProcessing);
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> className_db)
    {
        super.initDBFieldsMap(className_db);
        if (isArchivable()) {
            className_db.put("mArchived", mArchivedFieldName);
        }
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance()
    {
        return new BZArchivableObjectIndexes();
    }

    @Override
    protected void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes cursorColumnsIndexes)
    {
        super.setCacheForColumnsIndexes(cursor, cursorColumnsIndexes);
        // Indexes are looked up only once per cache; getColumnIndex gives -1 when the cursor lacks
        // the column.
        if (!cursorColumnsIndexes.getInitialized()) {
            if (isArchivable()) {
                ((BZArchivableObjectIndexes)cursorColumnsIndexes).Archived = cursor.getColumnIndex(mArchivedFieldName);
            }
        }
    }

    @Override
    public void copyAsNamedObject(BZObject source)
    {
        super.copyAsNamedObject(source);
        if (isArchivable()) {
            // When archivable, the source must be a BZArchivableObject or the cast throws.
            mArchived = ((BZArchivableObject) source).getArchived();
        }
    }

    public void setArchivedFromResultSet(Cursor cursor)
    {
        if (isArchivable()) {
            BZArchivableObjectIndexes cursorColumnsIndexes = (BZArchivableObjectIndexes)getCursorColumnsIndexes();
            if (cursorColumnsIndexes.Archived >= 0) {
                // Any nonzero stored value means archived; a -1 index leaves the flag unchanged.
                mArchived = (0L != cursor.getLong(cursorColumnsIndexes.Archived));
            }
        }
    }

    @Override
    public void setAsNamedObjectFromResultSet(Cursor cursor, DatabaseHelper dbHelper)
    {
        super.setAsNamedObjectFromResultSet(cursor, dbHelper);
        setArchivedFromResultSet(cursor);
    }

    protected boolean isArchivable()
    {
        return false;
    }
}
