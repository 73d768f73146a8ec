/*
 * Lists the sortable fields of the object passed to setObject. It builds a MatrixCursor from that
 * object's editable fields for the "edit" activity instead of querying a table, so setObject must
 * be called before getCursor dereferences mObject. Field descriptions are prefixed with their
 * section names. apply copies the checked state and direction from another Sortings, matching
 * items by code. The whole list passes through a Parcel as a single JSON string.
 */
package bme.database.virtualobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Parcel;
import android.os.Parcelable;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Sortings extends BZVirualCodedObjects implements Parcelable
{
    BZObject mObject;

    public Sortings()
    {
        super();
        setTableName("ObjectFields");
    }

    public void setObject(BZObject object)
    {
        mObject = object;
    }

    /**
     * Reads back the one string that writeToParcel writes, so the two must stay symmetric.
     */
    public Sortings(Parcel source)
    {
        super();
        fromJSONString(source.readString());
    }

    /**
     * Row values follow the column order set in getCursor: id, code, name.
     */
    static public void addRow(Context context, MatrixCursor cursor, long rowId, String code, String name)
    {
        cursor.addRow(new Object[] { rowId, code, name});
    }

    static public void addRow(Context context, MatrixCursor cursor, String ids)
    {
        String [] statusIds = ids.split(",");

        for (String id : statusIds)
        {
            long statusId = Long.parseLong(id);
        }
    }

    @Override
    protected String getTableAliasForField(String fieldName)
    {
        return "";
    }

    @Override
    protected void closeDatabase(DatabaseHelper dbHelper)
    {

    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable filters, String parameter, String orderBy)
    {
        // getCursor ignores this query and builds its rows from mObject.
        String selectQuery = "SELECT * ";
        selectQuery += "from ObjectFields";
        return selectQuery;
    }

    @Override
    protected Cursor getCursor(DatabaseHelper dbHelper, String query, String [] selectionArgs)
    {
        String [] columns = new String[]{"ObjectFields_ID","ObjectFields_Code", "ObjectFields_Name"};
        Context context = dbHelper.getContext();

        MatrixCursor cursor = new MatrixCursor(columns);

        // The iteration order of this map decides both the row order and the ids.
        LinkedHashMap<String,String> fieldsMap = mObject.getEditableFields(context, "edit");

        // rowId is incremented before each row is added, so the first id is 1.
        long rowId = 0;

        // Section names are prefixed to the field descriptions
        LinkedHashMap<String, String> sections = mObject.getSections();
        // The section carries over to later fields that have no entry of their own. With sections
        // {a: "Main"} and fields a and b, both descriptions become "Main: ...". Fields before the
        // first section keep their plain description.
        String section = null;
        for (Map.Entry<String,String> entry : fieldsMap.entrySet())
        {
           rowId++;
           String fieldCode = entry.getKey();
           String description = entry.getValue();

            if (sections != null)
            {
                String tmpSection = sections.get(fieldCode);
                if (tmpSection != null)
                    section = tmpSection;

                if (section != null)
                {
                    description = section.concat(": ").concat(description);
                }
            }

            addRow(context, cursor, rowId, fieldCode, description);
        }

        return cursor;
    }

    @Override
    public int getTitleId()
    {
        return R.string.bz_report_groups;
    }


    /**
     * Items are matched by code, and codes not present in this list are ignored. Each object is
     * cast to Sorting, so both lists must hold only Sorting items. Only the checked state and
     * direction are copied; the order of this list is not changed.
     */
    public void apply(Sortings sortings)
    {
        for (BZObject sortingObject: sortings.getObjects())
        {
            Sorting sorting = (Sorting)sortingObject;
            Sorting object = (Sorting)getObjectByCode(sorting.getCode());
            if (object != null)
            {
                object.setChecked(sorting.getChecked());
                object.setSortDesc(sorting.getSortDesc());
            }
        }
    }

    /**
     * Rebuilds a Sortings through the parcel constructor, which parses the JSON written by
     * writeToParcel.
     */
    public static final Parcelable.Creator<Sortings> CREATOR = new Parcelable.Creator<Sortings>()
    {
        @Override
        public Sortings createFromParcel(Parcel source)
        {
            return new Sortings(source);
        }

        @Override
        public Sortings[] newArray(int size)
        {
            return new Sortings[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(toJSONString());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
