/*
 * Extends a named object with a text code, kept as an XML attribute and stored in the column named
 * after the table plus "_Code". The code takes part in row mapping, in lookups by exact or partial
 * code, and in ID synchronization, which tries UUID, then code, then name. When a UUID exists, the
 * object serializes as an XMLCodedObject reference carrying ID, UUID, name and code.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCodedObjectIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.xmlbase.XMLCodedObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class BZCodedObject extends BZNamedObject {

    @Attribute
    private String  mCode;
    private String mCodeFieldName;

    public BZCodedObject() {
        super();
        // The code defaults to an empty string; getFirstCode and synchronizeIDByCode call
        // isEmpty() on it, so it must not be null.
        mCode = "";
    }

    public BZCodedObject(String name) {
        super(name);
        mCode = "";
    }

    public BZCodedObject(String name, String code) {
        super(name);
        mCode = code;
    }

    public BZCodedObject(int id, String name, String code) {
        super(id, name);
        mCode = code;
    }

    public String getCode()
    {
        return mCode;
    }

    public String getCodeFieldName() {
        return mCodeFieldName;
    }

    public String getFirstCode(String splitChars)
    {
        // splitChars is a regular expression for String.split; e.g. code "A;B" with ";" becomes
        // "A;B;" and yields "A", while a code starting with the separator yields "".
        if (!mCode.isEmpty()) {
            String code = mCode + splitChars;
            String[] array = code.split(splitChars);
            if (array.length > 0) {
                return array[0];
            }
        }
        return "";
    }

    public void setCode(String newValue)
    {
        mCode = newValue;
    }

    @Override
    protected void setTableName(String newValue)
    {
        mCodeFieldName = newValue + "_Code";
        super.setTableName(newValue);
    }

    @Override
    protected void initFields(Context context, String activity, LinkedHashMap<String, String> fieldsProcessing)
    {
        super.initFields(context, activity, fieldsProcessing);
        // The code is offered as an editable field only in the edit activity.
        if (activity.equals("edit")) {
            fieldsProcessing.put("mCode", context.getString(R.string.code));
        }
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> className_db)
    {
        super.initDBFieldsMap(className_db);
        className_db.put("mCode", mCodeFieldName);
    }

    @Override
    protected String getSelectQuery(long id)
    {
        String  retValue = null;
        // Returns null when no table name is set; e.g. table T and id 5 give a query ending FROM T
        // WHERE <id column> = 5.
        if (!mTableName.isEmpty()) {
            retValue = "SELECT " + mIdFieldName + ", " + getNameFieldName() + ", " + mCodeFieldName +
                    " FROM " + mTableName + " WHERE " + mIdFieldName + " = " + id;
        }
        return retValue;
    }

    /**
     * String.valueOf turns a null code into the text null; the partial form matches the code
     * anywhere via LIKE '%code%'. Success is read from the ID being positive after the select.
     */
    public Boolean findByCode(DatabaseHelper dbHelper, String sCode, Boolean bPartial)
    {
        // Экранируем кавычки в значении кода
        String safeCode = String.valueOf(sCode).replace("'", "''");
        if (bPartial) {
            SelectWithCustomConditions(dbHelper, getTableName() + "_Code LIKE '%" + safeCode + "%'");
        }
        else {
            SelectWithCustomConditions(dbHelper, getTableName() + "_Code = '" + safeCode + "'");
        }
        return getID() > 0;
    }

    /**
     * Same lookup against an already open SQLiteDatabase instead of the helper.
     */
    public Boolean  findByCode(SQLiteDatabase database, String sCode, Boolean bPartial)
    {
        // Экранируем кавычки в значении кода
        String safeCode = String.valueOf(sCode).replace("'", "''");
        if (bPartial) {
            SelectWithCustomConditions(database, getTableName() + "_Code LIKE '%" + safeCode + "%'");
        }
        else {
            SelectWithCustomConditions(database, getTableName() + "_Code = '" + safeCode + "'");
        }
        return getID() > 0;
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance()
    {
        return new BZCodedObjectIndexes();
    }

    @Override
    public void setCacheForColumnsIndexes(Cursor cursor, BZCursorColumnsIndexes cursorColumnsIndexes)
    {
        super.setCacheForColumnsIndexes(cursor, cursorColumnsIndexes);
        // The code column index is resolved only on first use and is -1 if the cursor lacks it.
        if (!cursorColumnsIndexes.getInitialized()) {
            ((BZCodedObjectIndexes)cursorColumnsIndexes).Code = cursor.getColumnIndex(mTableName + "_Code");
        }
    }

    @Override
    public void copyAsNamedObject(BZObject source)
    {
        super.copyAsNamedObject(source);
        // A source of another type leaves this object's code unchanged.
        if (source instanceof BZCodedObject) {
            mCode = ((BZCodedObject) source).getCode();
        }
    }

    @Override
    public void setAsNamedObjectFromResultSet(Cursor cursor, DatabaseHelper dbHelper)
    {
        super.setAsNamedObjectFromResultSet(cursor, dbHelper);
        BZCodedObjectIndexes cursorColumnsIndexes = (BZCodedObjectIndexes)getCursorColumnsIndexes();
        // A missing column (-1) keeps the current code.
        if (cursorColumnsIndexes.Code >= 0) {
            mCode = cursor.getString(cursorColumnsIndexes.Code);
        }
    }

    @Override
    protected Object replaceNestedObjectWithXMLObject()
    {
        // Without a UUID there is no XML reference and null is returned.
        if (this.getUUID() != null) {
            return new XMLCodedObject(this.getClass().getName(), getID(), this.getUUID(), getName(), mCode);
        }
        else {
            return null;
        }
    }

    protected void synchronizeIDByCode(DatabaseHelper dbHelper)
    {
        // Runs only while the ID is negative and a code exists; e.g. code AB-1 matching row 12
        // sets ID 12, and no match sets -1.
        if (getID() < 0 && !mCode.isEmpty()) {
            String  query = " SELECT T." + getIdFieldName() + " AS ID " +
                    "  FROM " + getTableName() + " T" +
                    "  WHERE " + mCodeFieldName + " = '" + mCode.replace("'", "''") + "'";
            long    newID = -1L;
            Cursor taskCursor = getCursor(dbHelper, query, new String[0]);
            if (taskCursor != null) {
                if (taskCursor.moveToFirst()) {
                    newID = taskCursor.getLong(0);
                }
                taskCursor.close();
                // The database is closed only when a cursor was returned.
                closeDatabase(dbHelper);
            }
            setID(newID);
        }
    }

    @Override
    public void synchronizeID(DatabaseHelper dbHelper)
    {
        // Сначала всегда синхронизируем по UUID
        synchronizeIDByUUID(dbHelper);
        // The code lookup is skipped when the ID is already non-negative after the UUID step.
        synchronizeIDByCode(dbHelper);
        // После этого как крайний вариант пробуем синхронизировать по имени
        synchronizeIDByName(dbHelper);
    }

    public List<String> getIDsAsStringArrayList()
    {
        String items = getIDs();
        String[] array = new String[0];
        if (!items.isEmpty()) {
            items += ",";
            array = items.split(",");
        }
        // Arrays.asList returns a fixed-size list, so adding or removing throws; the trailing
        // comma changes nothing since split drops trailing empty strings, and no IDs give an empty
        // list.
        List<String>    list = Arrays.asList(array);
        return list;
    }
}
