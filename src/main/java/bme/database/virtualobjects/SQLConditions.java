/*
 * Builds an in-memory list of the comparison conditions offered for a field, chosen by the type of
 * the field's values. setMode maps a Java class to one of five modes. getCursor then fills a
 * MatrixCursor with the condition codes for that mode instead of querying the database, so setMode
 * should be called before the cursor is requested. getSelectQuery only passes orderBy through, and
 * closeDatabase does nothing, because no database is opened.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZConditions;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;
import bme.utils.math.BZDoubleRange;

import java.util.Calendar;
import java.util.Date;

// Conditions

public class SQLConditions extends BZVirualCodedObjects
{
    public static final int MODE_STRING = 1;
    public static final int MODE_NUMBER = 2;
    public static final int MODE_DATE = 3;
    public static final int MODE_BOOLEAN = 4;
    public static final int MODE_OBJECT = 5;

    /**
     * Starts at 0, which matches none of the MODE_ constants, so before setMode is called
     * getCursor returns a cursor with no rows.
     */
    private int mMode;

    public SQLConditions()
    {
        super();
        setTableName("SQLConditions");
    }

    /**
     * Appends one row in the column order of getColumns: id, localized presentation, code, short
     * presentation. It returns the next free id, so with rowId 1 the row gets id 1 and the call
     * returns 2.
     */
    static public int addRow(Context context, MatrixCursor cursor, int rowId, String code)
    {
        cursor.addRow(new Object[] { rowId, BZConditions.getPresentation(context, code), code,  BZConditions.getShortPresentation(code)});
        rowId++;
        return rowId;
    }

    static public String [] getColumns()
    {
        // The order of these names must stay in step with the Object array built in addRow.
        return new String[]{"SQLConditions_ID","SQLConditions_Name", "SQLConditions_Code", "SQLConditions_Icon"};
    }

    @Override
    protected void closeDatabase(DatabaseHelper dbHelper)
    {

    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable filters, String parameter, String orderBy)
    {
        // getCursor ignores the query it is handed, so the order string is only passed along.
        return orderBy;
    }

    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String query, String [] selectionArgs)
    {
        String [] columns = getColumns();

        MatrixCursor cursor = new MatrixCursor(columns);
        Context context = dbHelper.getContext();
        // Ids count up from 1 in the order the conditions are added, so number mode yields ids 1
        // to 12.
        int rowId = 1;

        // The order of the addRow calls in each branch sets both the row ids and the order in
        // which the conditions are listed.
        if (mMode == MODE_BOOLEAN)
        {
            rowId = addRow(context, cursor, rowId, BZConditions.EQUAL);
            rowId = addRow(context, cursor, rowId, BZConditions.NOT_EQUAL);
        }
        else
        if (mMode == MODE_STRING)
        {
            rowId = addRow(context, cursor, rowId, BZConditions.EQUAL);
            rowId = addRow(context, cursor, rowId, BZConditions.NOT_EQUAL);
            rowId = addRow(context, cursor, rowId, BZConditions.LIKE);
            rowId = addRow(context, cursor, rowId, BZConditions.NOT_LIKE);
        }
        else
        if (mMode == MODE_OBJECT)
        {
            rowId = addRow(context, cursor, rowId, BZConditions.IN);
            rowId = addRow(context, cursor, rowId, BZConditions.NOT_IN);
        }
        else
        if (mMode == MODE_NUMBER)
        {
            rowId = addRow(context, cursor, rowId, BZConditions.EQUAL);
            rowId = addRow(context, cursor, rowId, BZConditions.NOT_EQUAL);
            rowId = addRow(context, cursor, rowId, BZConditions.BETWEEN);
            rowId = addRow(context, cursor, rowId, BZConditions.NOT_BETWEEN);
            rowId = addRow(context, cursor, rowId, BZConditions.GREATER);
            rowId = addRow(context, cursor, rowId, BZConditions.LESS);
            rowId = addRow(context, cursor, rowId, BZConditions.GREATER_OR_EQUAL);
            rowId = addRow(context, cursor, rowId, BZConditions.LESS_OR_EQUAL);
            rowId = addRow(context, cursor, rowId, BZConditions.ABS_GREATER);
            rowId = addRow(context, cursor, rowId, BZConditions.ABS_LESS);
            rowId = addRow(context, cursor, rowId, BZConditions.ABS_GREATER_OR_EQUAL);
            rowId = addRow(context, cursor, rowId, BZConditions.ABS_LESS_OR_EQUAL);
        }
        else
        if (mMode == MODE_DATE)
        {
            rowId = addRow(context, cursor, rowId, BZConditions.EQUAL);
            rowId = addRow(context, cursor, rowId, BZConditions.NOT_EQUAL);
            rowId = addRow(context, cursor, rowId, BZConditions.GREATER_OR_EQUAL);
            rowId = addRow(context, cursor, rowId, BZConditions.LESS_OR_EQUAL);
            rowId = addRow(context, cursor, rowId, BZConditions.GREATER);
            rowId = addRow(context, cursor, rowId, BZConditions.LESS);
        }


        return cursor;
    }

    @Override
    public boolean isReadOnly()
    {
        return true;
    }

    @Override
    public boolean isDeletable()
    {
        return false;
    }

    /**
     * The checks run in order and use isAssignableFrom, so subclasses also match; for example
     * GregorianCalendar gives date mode. Long.class matches none of the listed types and falls
     * through to boolean mode.
     */
    public void setMode(Class<?> klass)
    {
        if (String.class.isAssignableFrom(klass))
        {
           mMode = MODE_STRING;
        }
        else
        if (Integer.class.isAssignableFrom(klass)||
                Double.class.isAssignableFrom(klass)||
                BZDoubleRange.class.isAssignableFrom(klass))
        {
            mMode = MODE_NUMBER;
        }
        else
        if (Boolean.class.isAssignableFrom(klass))
        {
            mMode = MODE_BOOLEAN;
        }
        else
        if (Calendar.class.isAssignableFrom(klass)||
            Date.class.isAssignableFrom(klass))
        {
            mMode = MODE_DATE;
        }
        else
        if (BZObject.class.isAssignableFrom(klass))
        {
            mMode = MODE_OBJECT;
        }
        else
        {
            // Any type not handled above still gets the two equality conditions of boolean mode.
            mMode = MODE_BOOLEAN;
        }
    }
}
