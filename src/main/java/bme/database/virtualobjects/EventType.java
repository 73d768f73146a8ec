/*
 * A single event-type item produced as an in-memory row instead of being read from the database.
 * getCursor creates a cursor with the columns EventTypes_ID and EventTypes_Name and lets
 * EventTypes.addRow fill it from the id text. initFields exposes only the name field in edit mode.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import java.util.LinkedHashMap;

public class EventType extends BZNamedObject {

    public EventType() {
        super();
        setTableName("EventTypes");
    }

    @Override
    protected String getSelectQuery(long id) {
        return String.valueOf(id);
    }

    @Override
    protected void initFields(Context context, String formMode, LinkedHashMap<String, String> hashFields) {
        // Clearing first leaves only the name field in edit mode and no field in any other mode.
        hashFields.clear();
        if (formMode.equals("edit")) {
            hashFields.put("mName", context.getString(R.string.name));
        } else if (formMode.equals("editObjects")) {
        }
    }

    @Override
    protected String getSelectQuery(String where) {
        return where;
    }

    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String sql, String[] whereArgs) {
        MatrixCursor mc = null;
        // Null, "-1" and "0" produce no cursor; any other text goes to EventTypes.addRow
        // unchanged.
        if (sql != null && !sql.equals("-1") && !sql.equals("0")) {
            //Делаем имитацию MatrixCursor для данного объекта
            String[] cols = {"EventTypes_ID", "EventTypes_Name"};
            Context context = dbHelper.getContext();
            mc = new MatrixCursor(cols);
            EventTypes.addRow(context, mc, sql);

        }

        return mc;
    }

    @Override
    protected void closeDatabase(DatabaseHelper dbHelper) {
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_report_group;
    }

}
