/*
 * A single event-level item loaded from an in-memory row instead of the database. getCursor hands
 * the id text to EventLevels.addRow, which builds the ID and localized name. After the base class
 * reads that row, the icon color is set from the level.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZNamedObject;

import java.util.LinkedHashMap;

public class EventLevel extends BZNamedObject {

    public EventLevel() {
        super();
        setTableName("EventLevels");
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
        // Null, "-1" and "0" yield no cursor. Other text must be integers separated by commas,
        // because EventLevels.addRow parses each one with Long.parseLong.
        if (sql != null && !sql.equals("-1") && !sql.equals("0")) {
            //Делаем имитацию MatrixCursor для данного объекта
            String[] cols = {"EventLevels_ID", "EventLevels_Name"};
            Context context = dbHelper.getContext();
            mc = new MatrixCursor(cols);
            EventLevels.addRow(context, mc, sql);

        }

        return mc;
    }

    @Override
    public void setObjectFromResultSet(Cursor crs, DatabaseHelper dbHelper, Boolean isNested) {
        super.setObjectFromResultSet(crs, dbHelper, isNested);
        // Color follows EventLevels.getColor: for example, ID 4 gets the error color while ID 2
        // gets 0.
        setIconColor(EventLevels.getColor(getID()));

    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_report_group;
    }
}
