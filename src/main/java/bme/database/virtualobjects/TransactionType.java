/*
 * Holds a selection of one or more transaction type ids as a named object. getCursor builds the
 * matching rows through TransactionTypes.setCursor and stores, through setIDs, only the ids that
 * were actually added.
 */
package bme.database.virtualobjects;

import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import java.util.LinkedHashMap;

// transaction types

public class TransactionType extends BZNamedObject
{
    @Override
    protected String getSelectQuery(long _id) {
        return String.valueOf(_id);
    }

    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String parameter, String [] parameters)
    {
        MatrixCursor cursor = null;

        // A null parameter or "-1" gives a null cursor and leaves the stored ids unchanged.
        if (parameter != null && !parameter.equals("-1"))
        {
            String []columns = new String []{"TransactionTypes_ID", "TransactionTypes_Name"};
            cursor = new MatrixCursor(columns);

            // setCursor returns the added ids joined by commas, so the parameter "1,2" yields rows
            // 1 and 2 and the ids "1,2".
            setIDs(TransactionTypes.setCursor(cursor, dbHelper, parameter));
        }

        return cursor;
    }

    public TransactionType()
    {
        super();
        setTableName("TransactionTypes");
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> fieldsMap)
    {
        super.initDBFieldsMap(fieldsMap);
    }

    @Override
    public int getTypeTitleId()
    {
        return R.string.bz_transaction_types;
    }

    @Override
    protected void closeDatabase(DatabaseHelper dbHelper)
    {

    }

    @Override
    protected String getSelectQuery(String orderBy)
    {
        return orderBy;
    }
}
