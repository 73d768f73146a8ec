/*
 * Builds the fixed list of transaction types in memory: ineliminable (1) and eliminable (2). When
 * the budget types mark shared transactions, it adds foreign shared (4) and then own shared (3).
 * setCursor serves both the full list, with defIDs set to null, and the filtered selection of a
 * TransactionType. getVirtualFilter and containsOwnShared read that selection from an active
 * filter.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilter;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlobjects.BudgetTypes;

public class TransactionTypes extends BZVirualNamedObjects
{
    /**
     * With defIDs set to null, every row is added. Otherwise a row is added only when its index
     * appears as a whole word in defIDs: "12,3" matches 3 but neither 1 nor 2, because of the \b
     * boundaries. The method returns ids with the added index appended after a comma.
     */
    static public String addCursorRow(MatrixCursor cursor, String ids, long index, String name, String defIDs)
    {
        if (defIDs != null)
        {
            if (defIDs.matches(".*\\b"+String.valueOf(index)+"\\b.*"))
            {
                cursor.addRow(new Object[]{index, name});
                if (!ids.isEmpty())
                    ids = ids.concat(",");
                ids = ids.concat(String.valueOf(index));
            }
        }
        else
        {
            cursor.addRow(new Object[]{index, name});
            if (!ids.isEmpty())
                ids = ids.concat(",");
            ids = ids.concat(String.valueOf(index));
        }

        return ids;
    }

    static public String setCursor(MatrixCursor cursor, DatabaseHelper dbHelper, String defIDs)
    {
        long index = 1;
        Context context = dbHelper.getContext();
        String ids = "";

        ids = addCursorRow(cursor, ids, index, context.getString(R.string.bz_transaction_types_ineliminable), defIDs);
        index++;

        ids = addCursorRow(cursor, ids, index, context.getString(R.string.bz_transaction_types_eliminable), defIDs);
        index++;

        BudgetTypes budgetTypes = new BudgetTypes();

        // index is 3 at this point, so foreign shared gets id 4 and own shared gets id 3.
        if (budgetTypes.hasMarkSharedTransactions(dbHelper))
        {
            // Foreign shared (4) goes before own shared (3)
            ids = addCursorRow(cursor, ids, index + 1, context.getString(R.string.bz_transaction_types_foreign_shared), defIDs);

            ids = addCursorRow(cursor, ids, index, context.getString(R.string.bz_transaction_types_own_shared), defIDs);
        }

        return ids;
    }

    public static TransactionType getVirtualFilter(BZFilters filters)
    {
        TransactionType transactionType = null;
        if (filters != null)
        {
            BZFilter filter = filters.getFilter("mTransactionsType_virtual");
            if (filter != null && filter.getActive())
            {
                // The cast assumes that this filter's value is a TransactionType.
                transactionType = (TransactionType)filter.getValue();
            }
        }
        return transactionType;
    }

    public static boolean containsOwnShared(TransactionType transactionType)
    {
        if (transactionType != null)
        {
            // "3" is the id that setCursor gives to own shared.
            return transactionType.containsID("3");
        }
        else
            return false;
    }


    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String query, String [] selectionArgs)
    {
        String [] columns = getColumns();

        MatrixCursor cursor = new MatrixCursor(columns);

        // defIDs set to null adds every type, and the returned id string is not needed here.
        setCursor(cursor, dbHelper, null);

        return cursor;
    }

    public TransactionTypes()
    {
        super();
        setTableName("TransactionTypes");
    }

    public static String [] getColumns()
    {
        return new String[]{"TransactionTypes_ID","TransactionTypes_Name"};
    }

    @Override
    protected void closeDatabase(DatabaseHelper dbHelper)
    {

    }

    @Override
    protected String getTableAliasForField(String fieldName)
    {
        return  "";
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable filters, String parameter, String orderBy)
    {
        // getCursor ignores this query and builds its rows through setCursor.
        String selectQuery = "SELECT * ";
        selectQuery += "from TransactionTypes";
        return selectQuery;
    }

    @Override
    public int getTitleId()
    {
        return R.string.bz_transaction_types;
    }

    @Override
    public boolean isReadOnly()
    {
        return true;
    }
}
