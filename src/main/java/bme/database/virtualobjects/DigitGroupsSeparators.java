/*
 * Builds the in-memory list of digit-group separators: space, non-breaking space, comma and dot.
 * Each row's ID is the string resource of its name and its code is the separator character, so
 * translateIDFrom turns a code into that resource ID. getCursor fills a MatrixCursor through
 * setCursor, which can restrict rows to a JSON array of codes. splitIds and formatCheckedIDs
 * convert between that JSON text and arrays of codes.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.utils.strings.BZArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DigitGroupsSeparators extends BZVirualCodedObjects {

    /**
     * Filled lazily by initializeNames. The instance is a LinkedHashMap, so rows keep the
     * insertion order: space, non-breaking space, comma, dot.
     */
    private static HashMap<String, Integer> mNames;

    //Чучуть оптимизации
    private static void initializeNames() {
        if (mNames == null) {
            mNames = new LinkedHashMap<>();

            mNames.put(" ", R.string.digit_group_separator_space);
            mNames.put("\u00A0", R.string.digit_group_separator_non_breaking_space);
            mNames.put(",", R.string.digit_group_separator_comma);
            mNames.put(".", R.string.digit_group_separator_dot);
        }
    }

    public DigitGroupsSeparators() {
        super();
        setTableName("DigitGroupsSeparators");
    }

    /**
     * Column order must match getColumns: ID, code, name.
     */
    public static void addCursorRow(MatrixCursor mc, long id, String code, String name) {
        Object[] objs = new Object[3];
        objs[0] = id;
        objs[1] = code;
        objs[2] = name;
        mc.addRow(objs);
    }

    public static void setCursor(Context context, MatrixCursor mc, String where) {

        initializeNames();

        String[] ids = null;
        // A null or empty where leaves ids null, so every separator is listed. Otherwise the
        // optional five-character "#IDS#" prefix is dropped and the rest is parsed as JSON.
        if (where != null && !where.isEmpty()) {
            if (where.startsWith("#IDS#")) {
                where = where.substring(5);
                ids = DigitGroupsSeparators.splitIds(where);
            } else {
                ids = DigitGroupsSeparators.splitIds(where);
            }
        }
        for (Map.Entry<String, Integer> pair : mNames.entrySet()) {

            // Example: the where text #IDS#[","] gives ids [","], so only the comma row is added.
            // Text that is not valid JSON gives an empty array and therefore no rows.
            if (ids != null) {
                if (!BZArray.contains(ids, pair.getKey())) {
                    continue;
                }
            }

            DigitGroupsSeparators.addCursorRow(
                    mc,
                    pair.getValue()
                    , pair.getKey()
                    , context.getString(pair.getValue())
            );
        }
    }

    //Переопределяем для создания виртуальных объектов, а не получения их из базы данных
    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String sql, String[] whereArgs) {
        MatrixCursor mc = new MatrixCursor(getColumns());
        // Here sql is the where text returned by getSelectQuery, not an SQL statement.
        setCursor(dbHelper.getContext(), mc, sql);
        return mc;
    }

    //Код разделителя переводится в ID, для неизвестного кода возвращается -1
    @Override
    protected long translateIDFrom(String code) {
        initializeNames();
        Integer id = mNames.get(code);
        // For "," the result is R.string.digit_group_separator_comma, widened to long.
        if (id != null) {
            return id;
        }
        return -1;
    }

    @Override
    protected String[] splitCheckedIds(String ids) {
        return DigitGroupsSeparators.splitIds(ids);
    }

    public static String[] splitIds(String ids) {
        // A parse failure is only printed: jsonIds stays null and an empty array is returned. A
        // single element that cannot be read leaves null in its slot.
        JSONArray jsonIds = null;
        try {
            jsonIds = new JSONArray(ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String[] result;
        if (jsonIds != null) {
            int count = jsonIds.length();
            result = new String[count];
            for (int i = 0; i < count; ++i) {
                try {
                    result[i] = jsonIds.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            result = new String[0];
        }
        return result;
    }

    @Override
    public String formatCheckedIDs(ArrayList<String> checkedIDs) {
        // Produces the same JSON form that splitIds reads, so checked codes round-trip.
        JSONArray jIDs = new JSONArray();
        for (String checkedID : checkedIDs) {
            jIDs.put(checkedID);
        }
        return jIDs.toString();
    }

    public static String[] getColumns() {
        return new String[]{"DigitGroupsSeparators_ID", "DigitGroupsSeparators_Code", "DigitGroupsSeparators_Name"};
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable bzEditable, String listViewType, String where) {
        // Null becomes empty; both lead setCursor to list every separator.
        return where != null ? where : "";
    }

    @Override
    protected boolean requireIdsTranslation() {
        //Таблица виртуальная: коды разделителей переводятся в ID и обратно
        return true;
    }

    @Override
    protected String getTableAliasForField(String fieldName) {
        // Empty alias, since these rows do not come from SQL.
        return "";
    }

    @Override
    protected void closeDatabase(DatabaseHelper dbHelper) {
    }

    @Override
    public int getTitleId() {
        return R.string.bz_app_packages;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isFlexibleQuickSearchUsed() {
        return true;
    }

}
