/*
 * Turns the rows of a query, run through the app's content provider, into a JSON array string, and
 * describes fields and filters that subclasses fill in. Select asks the getSelectQuery hook for a
 * query, and getCursor runs it and clears the cached cursor window. Each row then goes through
 * getRowFromResultSet, which decides on quoting from the column types read out of the underlying
 * CursorWindow. Column types are found once on the first row and read again for a cell when its
 * value is NULL. getFieldsMap and createFilters build a field description and a filter set from
 * the initFields and initFilters hooks.
 */
package bme.web.datasets;

import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;

import biz.velrilix.budgetlib.DatabaseProvider;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.utils.strings.Html;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class for get overriding resultset for json packages.
 */

public class JSONDataset {

    ///////////////////////////////////////////////////////
    // private properties
    private CursorWindow mCursorWindow;
    /**
     * Column count of the current result, set by Select after moveToFirst and read by
     * setColumnTypes and getRowFromResultSet.
     */
    private int mColumnsCount;
    /**
     * One type code per column, indexed like the cursor's columns and filled by setColumnTypes
     * from the first row.
     */
    private ArrayList<Integer> mColumnTypes;

    ///////////////////////////////////////////////////////
    // constructor
    public JSONDataset() {
        mColumnTypes = new ArrayList<Integer>();
    }

    ///////////////////////////////////////////////////////
    // private functions
    private CursorWindow getCursorWindow(Cursor resultSet) {

        // The window is cached for the current cursor; getCursor sets it back to null so that a
        // new query gets its own window.
        if (mCursorWindow == null) {

            // A plain SQLiteCursor exposes its window directly; any other cursor is handled as a
            // CursorWrapper whose inner cursor is read.
            if (SQLiteCursor.class.isAssignableFrom(resultSet.getClass()) == true) {
                mCursorWindow = ((SQLiteCursor)resultSet).getWindow();
            } else {
                CursorWrapper wrapper = ((CursorWrapper)resultSet);

                // the wrapped cursor is private, so it is read through reflection
                Field field = null;
                try {
                    field = CursorWrapper.class.getDeclaredField("mCursor");
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }

                // If the field lookup or the read fails, the window stays null and the next call
                // tries again.
                if (field != null) {
                    field.setAccessible(true);

                    AbstractWindowedCursor sqliteCursor = null;
                    try {
                        sqliteCursor = (AbstractWindowedCursor) field.get(wrapper);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                    if (sqliteCursor != null) {
                        mCursorWindow = sqliteCursor.getWindow();
                    }
                }
            }
        }

        // May be null when no window could be found.
        return mCursorWindow;
    }

    ///////////////////////////////////////////////////////
    // private consts
    private static final int FIELD_TYPE_INTEGER = 1;
    private static final int FIELD_TYPE_FLOAT = 2;
    private static final int FIELD_TYPE_STRING = 3;
    private static final int FIELD_TYPE_NULL = 0;
    private static final int FIELD_TYPE_BLOB = 4;

    ////////////////////////////////////////////////////
    // private functions
    private int getColumnType(Cursor resultSet, int columnIndex) {

        // -1 remains when the cell matches none of the five checks.
        int type = -1;

        CursorWindow cw = getCursorWindow(resultSet);
        int currentPosition = resultSet.getPosition();

        // Checks run from NULL through BLOB and the first match wins; the row is the cursor's
        // current position.
        if (cw.isNull(currentPosition, columnIndex) == true) {
            type = FIELD_TYPE_NULL;
        } else if (cw.isLong(currentPosition, columnIndex) == true) {
            type = FIELD_TYPE_INTEGER;
        } else if (cw.isFloat(currentPosition, columnIndex) == true) {
            type = FIELD_TYPE_FLOAT;
        } else if (cw.isString(currentPosition, columnIndex) == true) {
            type = FIELD_TYPE_STRING;
        } else if (cw.isBlob(currentPosition, columnIndex) == true) {
            type = FIELD_TYPE_BLOB;
        }

        return type;
    }

    /**
     * Called once right after moveToFirst, so every column's type comes from the first row. A
     * column that is NULL there is typed again from each later row.
     */
    private void setColumnTypes(Cursor resultSet) {
        mColumnTypes.clear();
        for (int i = 0; i < mColumnsCount; i++) {
            mColumnTypes.add(getColumnType(resultSet, i));
        }
    }

    ///////////////////////////////////////////////////////
    // protected functions
    protected boolean valueRequireQuotes(String fieldName, int fieldType) {
        // Only string columns are quoted by default; subclasses may override this to decide by
        // field name. Numbers and the literal null are written bare.
        return fieldType == FIELD_TYPE_STRING;
    }

    protected String formatValue(Cursor resultSet, DatabaseHelper dbHelper, int columnIndex, int columnType) {
        // A SQL NULL becomes the bare JSON literal null, not a quoted string.
        String value =  resultSet.getString(columnIndex);
        if (value == null) {
            return "null";
        }

        // Values that contain an opening parenthesis keep their HTML symbols; all other values
        // pass through Html.removeHtmlSymbols.
        if (value.contains("(") == false) {
            value = Html.removeHtmlSymbols(value);
        }

        // Platform line breaks are turned into spaces so each value stays on one line; replaceAll
        // reads the separator as a regular expression.
        String separator = System.getProperty("line.separator");
        if (separator != null) {
            value = value.replaceAll(separator, " ");
        }

        return value;
    }

    protected String getRowFromResultSet(Cursor resultSet, DatabaseHelper dbHelper, String selectKey) {

        StringBuilder result = new StringBuilder(4096);
        result.append("{ ");

        for (int i = 0; i < mColumnsCount; i++) {
            // The cached type is replaced when it was NULL on the first row or when the current
            // cell is NULL. For example, a column typed STRING from row one that is NULL on a
            // later row is typed again as NULL, so it is written unquoted as null.
            int columnType = mColumnTypes.get(i);
            if (columnType == FIELD_TYPE_NULL || resultSet.isNull(i)) {
                columnType = getColumnType(resultSet, i);
            }

            if (i != 0) {
                result.append(", ");
            }

            String columnName = resultSet.getColumnName(i);
            result.append("\"");
            result.append(columnName);
            result.append("\": ");

            boolean valueRequireQuotes = valueRequireQuotes(columnName, columnType);

            if (valueRequireQuotes == true) {
                result.append("\"");
            }

            String value = formatValue(resultSet, dbHelper, i, columnType);
            if (valueRequireQuotes == true) {
                // Backslashes are doubled before quotes are escaped; in the other order, the
                // backslash added before each quote would itself be doubled. For example, a"b
                // becomes a\"b.
                value = value.replace("\\", "\\\\").replace("\"", "\\\"");
            }
            result.append(value);

            if (valueRequireQuotes == true) {
                result.append("\"");
            }
        }

        result.append("}");

        return result.toString();
    }

    /**
     * Runs the query through the content resolver on the jsondataset path; the same array serves
     * as projection and as selection arguments, and Select passes an empty one.
     */
    protected Cursor getCursor(DatabaseHelper dbHelper, String selectQuery, String[] parameters) {
        Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), "jsondataset");
        Cursor result =  dbHelper.getContext().getContentResolver().query(uri, parameters, selectQuery, parameters, "");

        mCursorWindow = null; // reset the cached window. see: getCursorWindow

        return result;
    }

    /**
     * Hook for subclasses; a null result makes Select skip the query and return an empty array.
     */
    protected String getSelectQuery(String parameter1, String parameter2) {
        return "";
    }

    /**
     * Hook called after a successful read, once the cursor has been closed.
     */
    protected void closeDatabase(DatabaseHelper dbHelper) {
    }

    ////////////////////////////////////////////////////
    // public functions
    /**
     * Returns the rows as a JSON array, or null when the query or a row fails.
     */
    public String Select(DatabaseHelper dbHelper, String selectKey, String parameter) {

        // The row limit applies only when the running package name equals this one value.
        boolean freeVersion = dbHelper.getContext().getPackageName().equals("biz.velrilix.budgetfree");

        StringBuilder result = new StringBuilder();
        result.append("[");

        String selectQuery = getSelectQuery(selectKey, parameter);

        if (selectQuery != null) {
            Cursor resultSet = null;
            try {
                resultSet = getCursor(dbHelper, selectQuery, new String[]{});

                // An empty result skips the loop, so the output is [].
                if (resultSet.moveToFirst()) {
                    // Column count and types must be set before the first row is formatted,
                    // because getRowFromResultSet reads both.
                    mColumnsCount = resultSet.getColumnCount();
                    setColumnTypes(resultSet);

                    do {

                        // Every row after the first is preceded by a comma and CRLF.
                        if (!resultSet.isFirst()) {
                            result.append(", \r\n");
                        }

                        result.append(getRowFromResultSet(resultSet, dbHelper, selectKey));

                        // the free version returns a limited number of rows
                        if (freeVersion == false || resultSet.getPosition() <= 50) {
                            // In the limited case, positions 0 through 51 are written: at position
                            // 50 the loop moves on, and at 51 it stops, giving at most 52 rows.
                            if (resultSet.moveToNext() == false) {
                                break;
                            }
                        } else {
                            break;
                        }

                    } while (true);
                }

                resultSet.close();
                // closeDatabase is reached only when no exception was thrown.
                closeDatabase(dbHelper);
            } catch (Exception e){
                // Any failure, including one while formatting a row, discards the partial output
                // and returns null after closing the cursor.
                e.printStackTrace();
                if (resultSet != null && !resultSet.isClosed()) {
                    resultSet.close();
                }
                return null;
            }
        } else {
            System.out.println("SelectQuery is null");
        }

        result.append("]");

        return result.toString();
    }

    /**
     * Writes the map as one JSON object of string pairs in insertion order, with each value
     * wrapped in quotes as given.
     */
    protected void fillFieldsMap(StringBuilder result, LinkedHashMap<String, String> fields) {
        result.append("{ ");
        int index = 0;
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (index > 0) {
                result.append(", ");
            }
            result.append("\"");
            result.append(entry.getKey());
            result.append("\"");
            result.append(" : ");
            result.append("\"");
            result.append(entry.getValue());
            result.append("\"");
            index++;
        }
        result.append(" }");
    }

    public String getFieldsMap(Context context) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        // initFields is a hook; by default it adds nothing, and the result is an empty object.
        initFields(context, fields);
        StringBuilder result = new StringBuilder();
        fillFieldsMap(result, fields);
        return result.toString();
    }

    protected void initFields(Context context, LinkedHashMap<String, String> fields) {}

    /**
     * Joins the parameter's values with no separator, so ["a", "b"] becomes "ab".
     */
    private String stringArrayToString(String[] value) {
        StringBuilder result = new StringBuilder();

        for (String item : value) {
            result.append(item);
        }

        return result.toString();
    }

    protected void initFilters(BZFilters filters) {
    }

    /**
     * initFilters registers the known filters first. Each request parameter whose key names one of
     * them sets that filter's value and activates it; other keys are ignored.
     */
    public BZFilters createFilters(Map<String, String[]> parameters) {
        BZFilters result = new BZFilters();
        initFilters(result);

        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            String key = entry.getKey();
            BZFilter filter = result.getFilter(key);
            if (filter != null) {
                String value = stringArrayToString(entry.getValue());
                filter.setValue(value);
                filter.setActive(true);
            }
        }

        return result;
    }
}
