/*
 * Tree object with a free-text note stored in the column named after the table plus "_Note". The
 * note is always added to the DB fields map and is copied from any notable source object. For the
 * note field only, it builds an autocomplete adapter over a query of this table's own notes.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;

import bme.database.adapters.AutocompleteTextAdapter;
import bme.database.adapters.DatabaseHelper;

import java.util.LinkedHashMap;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class BZNotableObject extends BZTreeObject {
    @Element(required = false)
    private String mNote = "";
    private String mNoteFieldName;

    public BZNotableObject() {
    }

    public BZNotableObject(String tableName) {
        super(tableName);
    }

    public BZNotableObject(boolean forTreeCode) {
        super(forTreeCode);
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        this.mNote = note;
    }

    @Override
    protected void setTableName(String tableName) {
        // For example, table "T" gives "T_Note"; the name is set before delegating.
        mNoteFieldName = tableName.concat("_Note");
        super.setTableName(tableName);
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap) {
        super.initDBFieldsMap(fieldsMap);
        fieldsMap.put("mNote", mNoteFieldName);
    }

    @Override
    public void copyAsNamedObject(BZObject source) {
        super.copyAsNamedObject(source);
        // A source that is not a BZNotableObject leaves this object's note unchanged.
        if(source instanceof BZNotableObject) {
            BZNotableObject sourceItem = (BZNotableObject) source;
            mNote = sourceItem.getNote();
        }
    }

    @Override
    public boolean isAutoCompleteField(String field) {
        return field.equals("mNote");
    }

    /**
     * Only for mNote: it selects the id aliased as _id, the column name CursorAdapter requires,
     * plus the note, from the table aliased T. The adapter gets the content URI, the same query
     * and the constraint column "T.<table>_Note". Any other field returns null.
     */
    @Override
    public CursorAdapter getAutoCompleteAdapterForField(Context context, String field) {
        CursorAdapter autoCompleteAdapter = null;
        if(field.equals("mNote")) {
            DatabaseHelper helper = new DatabaseHelper(context);
            String selectQuery = "SELECT    " + "T." + mTableName + "_ID AS _id," +
                    "\tT." + mTableName + "_Note  FROM " + mTableName + " T";
            Cursor cursor = getCursor(helper, selectQuery, null);
            autoCompleteAdapter = new AutocompleteTextAdapter(context, cursor, true);
            ((AutocompleteTextAdapter) autoCompleteAdapter).setContentUri(getContentUri());
            ((AutocompleteTextAdapter) autoCompleteAdapter).setSelectQuery(selectQuery);
            ((AutocompleteTextAdapter) autoCompleteAdapter).setConstraintFieldName("T." + mTableName + "_Note");
            ((AutocompleteTextAdapter) autoCompleteAdapter).setHasCustomConition(false);
        }
        return autoCompleteAdapter;
    }

}
