/*
 * Provides the four event levels (debug, information, warning and error) as a read-only named list
 * built in memory. Level numbers map to name resources in a lazily filled map. getCursor lists all
 * of them, the comma-separated addRow and getName serve single items, and getColor picks an icon
 * color for each level.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.ui.view.BZAppColors;

import java.util.HashMap;
import java.util.Map;

public class EventLevels extends BZVirualNamedObjects {

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable bzEditable, String queryName, String where) {
        // getCursor below ignores its sql argument, so this class never runs this text.
        return "SELECT * from EventTypes";
    }

    @Override
    protected void closeDatabase(DatabaseHelper dbHelper) {
    }


    /**
     * Null until initialize runs; getName and getCursor both call initialize before reading it.
     */
    private static HashMap<Long, Integer> mNames;

    public static long EVENTLEVEL_DEBUG = 1;
    public static long EVENTLEVEL_INFORMATION = 2;
    public static long EVENTLEVEL_WARNING = 3;
    public static long EVENTLEVEL_ERROR = 4;

    //Чучуть оптимизации
    private static void initialize() {
        if (mNames == null) {
            mNames = new HashMap<>();
            mNames.put(EVENTLEVEL_DEBUG, R.string.eventlevel_debug);
            mNames.put(EVENTLEVEL_INFORMATION, R.string.eventlevel_information);
            mNames.put(EVENTLEVEL_WARNING, R.string.eventlevel_warning);
            mNames.put(EVENTLEVEL_ERROR, R.string.eventlevel_error);
        }
    }


    public EventLevels() {
        super();
        setTableName("EventLevels");
    }

    public static void addRow(Context ctx, MatrixCursor mc, long id, int stringId) {
        Object[] objs = new Object[2];
        objs[0] = id;
        objs[1] = ctx.getString(stringId);
        mc.addRow(objs);
    }

    //Добавляет строки для ID, перечисленных через запятую
    public static void addRow(Context ctx, MatrixCursor mc, String ids) {
        // Example: "2,0,4" adds rows for levels 2 and 4. Values of 0 or less are skipped, and text
        // that is not an integer makes Long.parseLong throw NumberFormatException.
        String[] arrIDs = ids.split(",");

        for (String idstr : arrIDs) {
            long id = Long.parseLong(idstr);
            if (id > 0) {
                String name = getName(ctx, id);

                mc.addRow(new Object[]{id, name});
            }
        }
    }


    public static String getName(Context ctx, long id) {
        initialize();

        Integer resourceId = mNames.get(id);
        // An unknown ID, such as 7, gets an empty name instead of an exception, and addRow still
        // adds its row.
        if (resourceId == null) {
            return "";
        }

        return ctx.getString(resourceId);
    }

    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String sql, String[] whereArgs) {
        initialize();
        String[] cols = {"EventLevels_ID", "EventLevels_Name"};
        Context ctx = dbHelper.getContext();
        MatrixCursor mc = new MatrixCursor(cols);
        // Every level is listed regardless of sql; row order follows HashMap iteration.
        for (Map.Entry<Long, Integer> pair : mNames.entrySet()) {
            addRow(ctx, mc, pair.getKey(), pair.getValue());
        }

        return mc;
    }

    @Override
    protected String getTableAliasForField(String fieldName) {
        return "";
    }

    public static int getColor(long eventLevel) {

        // Only debug, warning and error have colors. Information (2) and any unknown level return
        // 0.
        int result = 0;
        if (eventLevel == EVENTLEVEL_DEBUG) {
            result = BZAppColors.EVENT_LEVEL_DEBUG_COLOR;
        } else if (eventLevel == EVENTLEVEL_WARNING) {
            result = BZAppColors.EVENT_LEVEL_WARNING_COLOR;
        } else if (eventLevel == EVENTLEVEL_ERROR) {
            result = BZAppColors.EVENT_LEVEL_ERROR_COLOR;
        }
        return result;
    }

    @Override
    public int getTitleId() {
        return R.string.bz_report_groups;
    }

}
