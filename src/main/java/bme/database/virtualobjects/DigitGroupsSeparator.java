/*
 * A single digit-group separator item whose rows come from DigitGroupsSeparators instead of the
 * database. The select query is just the id or where text, which getCursor passes to
 * DigitGroupsSeparators.setCursor as a filter. Outward, the object is identified by its code,
 * which is the separator character itself, and its ID list is stored as a JSON array of codes.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZCodedObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

public class DigitGroupsSeparator extends BZCodedObject {

    public DigitGroupsSeparator() {
        super();
        setTableName("DigitGroupsSeparators");
    }

    @Override
    protected String getSelectQuery(long id) {
        return String.valueOf(id);
    }

    public static void addCursorRow(MatrixCursor mc, long id, String code, String name) {
        Object[] objs = new Object[3];
        objs[0] = id;
        objs[1] = code;
        objs[2] = name;
        mc.addRow(objs);
    }

    @Override
    protected String getSelectQuery(String where) {
        return where;
    }

    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String sql, String[] whereArgs) {
        MatrixCursor mc = null;
        // Null, "-1" and "0" produce no cursor at all. Any other text is treated as a JSON array
        // of codes, optionally preceded by the "#IDS#" prefix.
        if (sql != null && !sql.equals("-1") && !sql.equals("0")) {
            //Делаем имитацию MatrixCursor для данного объекта
            mc = new MatrixCursor(DigitGroupsSeparators.getColumns());
            DigitGroupsSeparators.setCursor(dbHelper.getContext(), mc, sql);
        }

        return mc;
    }

    @Override
    protected void closeDatabase(DatabaseHelper dbHelper) {
    }

    @Override
    protected void initFields(Context context, String formMode, LinkedHashMap<String, String> hashFields) {
        // The map is cleared first, so edit mode shows only the name field and every other mode
        // shows no field.
        hashFields.clear();
        if (formMode.equals("edit")) {
            hashFields.put("mName", context.getString(R.string.name));
        } else if (formMode.equals("editObjects")) {
        }
    }

    @Override
    public boolean hasPersistedId() {
        return false;
    }

    @Override
    public String translateIDTo() {
        return getCode();
    }

    @Override
    public String getFirstLetterOfName(final Context context, String name) {
        //Первая буква берется не из имени, а из кода
        return super.getFirstLetterOfName(context, getCode().trim());
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_exchangeable_tables;
    }

    @Override
    public List<String> getIDsAsStringArrayList() {
        // An empty ID string gives an empty list without reaching the JSON parser.
        return Arrays.asList(!getIDs().isEmpty()
                ? DigitGroupsSeparators.splitIds(getIDs())
                : new String[0]);
    }

    @Override
    public String formatIds(ArrayList<String> ids) {
        // Inverse of DigitGroupsSeparators.splitIds: for example, the codes , and . become the
        // text [",","."].
        JSONArray jsonArray = new JSONArray();
        for (String id : ids) {
            jsonArray.put(id);
        }
        return jsonArray.toString();
    }
}
