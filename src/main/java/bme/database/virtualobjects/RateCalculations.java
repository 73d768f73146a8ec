/*
 * Lists the two rate transformations, current rate and transaction rate, as a read-only virtual
 * table built from a lazily filled static map of id to string resource. getCursor returns every
 * entry, while the static addRow and getName let RateCalculation build rows for selected ids only.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;

import java.util.HashMap;
import java.util.Map;

public class RateCalculations extends BZVirualNamedObjects {
    public static long CURRENT_RATE = 1;
    public static long TRANSACTION_RATE = 2;

    /**
     * A HashMap, so the row order in getCursor is not tied to id order.
     */
    private static HashMap<Long, Integer> mNames;

    private static void initialize() {
        if (mNames == null) {
            mNames = new HashMap<Long, Integer>();

            mNames.put(CURRENT_RATE, R.string.bz_rate_tranaaformation_current_rate);
            mNames.put(TRANSACTION_RATE, R.string.bz_rate_tranaaformation_transaction_rate);
        }
    }

    /**
     * Resolves nameId with the given context at call time and appends one id/name row. The cursor
     * must have exactly the two columns that getCursor declares.
     */
    public static void addRow(Context context, MatrixCursor cursor, long id, int nameId) {
        String name = context.getString(nameId);

        cursor.addRow(new Object[]{id, name});
    }

    /**
     * Splits on commas without trimming. "1,2" adds two rows and "0,2" adds only the row for 2. "
     * 2" or an empty part throws NumberFormatException and stops the loop, leaving the rows added
     * so far.
     */
    public static void addRow(Context context, MatrixCursor cursor, String rateTransformationsIds) {
        String[] ids = rateTransformationsIds.split(",");

        for (String id1: ids) {
            long id = Long.parseLong(id1);

            if (id > 0) {
                String name = getName(context, id);

                cursor.addRow(new Object[]{id, name});
            }
        }
    }

    /**
     * Unknown ids, such as 5, give an empty string rather than an error.
     */
    public static String getName(Context context, long rateTransformationsId) {
        initialize();

        Integer nameId = mNames.get(rateTransformationsId);

        if (nameId == null)
            return "";
        else
            return context.getString(nameId);
    }

    public RateCalculations() {
        super();

        setTableName("RateTransformations");
    }

    @Override
    public int getTitleId() {
        return R.string.bz_report_groups;
    }

    @Override
    protected void closeDatabase(DatabaseHelper databaseHelper) {

    }

    /**
     * Ignores the query and its arguments and always returns one row per map entry.
     */
    @Override
    protected Cursor getCursor(DatabaseHelper databaseHelper, String query, String[] selectionArgs) {
        initialize();

        String[] columns = new String[]{
                "RateTransformations_ID"
                , "RateTransformations_Name"
        };

        Context context = databaseHelper.getContext();

        MatrixCursor cursor = new MatrixCursor(columns);

        for (Map.Entry<Long, Integer> nameEntity : mNames.entrySet()) {
           addRow(context, cursor, nameEntity.getKey(), nameEntity.getValue());
        }

        return cursor;
    }

    @Override
    protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable editObjects, String queryName, String conditionSQLWhere) {
        return "SELECT * from RateTransformations";
    }
}
