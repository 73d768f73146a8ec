/*
 * Lists every table in the database with its row count, largest first. The select reads table
 * names from sqlite_master, each resulting object then gets its count from
 * DatabaseUtils.queryNumEntries on the readable database, and afterSelect sorts the loaded list by
 * count. The list is read-only and not deletable.
 */
package bme.database.sqlstatistics;

import android.database.Cursor;
import android.database.DatabaseUtils;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class TableStatistics extends BZNamedObjects {

    public TableStatistics() {
        setTableName("TableStatistics");
    }

    @Override
    protected BZObject getObjectFromResultSet(Cursor c, DatabaseHelper databaseHelper, String queryName, Boolean full){
        TableStatistic rowObject = (TableStatistic) super.getObjectFromResultSet(c, databaseHelper, queryName, full);
        // queryNumEntries counts all rows of the table named by the object, with no selection
        // applied.
        long count = DatabaseUtils.queryNumEntries(databaseHelper.getReadableDatabase(), rowObject.getName());
        rowObject.setRowsCount(count);
        return rowObject;
    }

    @Override
    protected void afterSelect(DatabaseHelper databaseHelper, BZEditable filterObject, String queryName,
                               String conditionSQLWhere, String[] selectionArgs, Boolean full, ArrayList<BZObject> objects,
                               Hashtable<Long, BZObject> hashedObjects) {
        // Orders by row count, highest first; tables with equal counts keep their loaded order
        // because the sort is stable.
        Collections.sort(getObjects(), new Comparator<BZObject>() {
            @Override
            public int compare(BZObject bzObject, BZObject bzObject1) {
                TableStatistic tr = (TableStatistic) bzObject;
                if(tr.getRowsCount() > ((TableStatistic) bzObject1).getRowsCount())
                    return -1;
                else if(tr.getRowsCount() < ((TableStatistic) bzObject1).getRowsCount())
                    return 1;
                else
                    return 0;
            }
        });
    }

    @Override
    protected String getSelectQuery(DatabaseHelper databaseHelper, BZEditable filterObject, String queryName, String conditionSQLWhere){
        // Selects the ROWID and tbl_name of each table entry, aliased to TableStatistics_ID and
        // TableStatistics_Name so the name becomes the object's name.
        return " SELECT    ROWID       AS TableStatistics_ID,   SM.tbl_name AS TableStatistics_Name  FROM sqlite_master SM WHERE type = 'table'";
    }

    @Override
    public int getTitleId() {
        return R.string.bz_objects;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

}
