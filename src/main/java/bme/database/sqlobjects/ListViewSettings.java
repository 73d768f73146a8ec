/*
 * Describes the ListViewSettings table as a collection. It supplies the CREATE TABLE statement,
 * the list query with an optional WHERE clause, the column-index holder and the table alias. The
 * list query repeats ListViews_ID as Sections_ID and Sections_Name and sorts by it, so settings
 * come back grouped by list view for the sectioned flexible adapter. The package-visible field
 * constants build their column names from the table name.
 */
package bme.database.sqlobjects;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.ListViewSettingsIndexes;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;

public class ListViewSettings extends BZNamedObjects {

    //Table
    final public static String TABLE_NAME = "ListViewSettings";

    //Field names
    final static String FIELD_ListViewSettings_ListViewName = "ListViews_ID";
    final static String FIELD_ListViewSettings_PeriodName = "Periods_ID";
    /**
     * Column names are built from TABLE_NAME, so this one is "ListViewSettings_Filters"; the list
     * view and period columns use the referenced tables' ID names instead.
     */
    final static String FIELD_ListViewSettings_Filters = TABLE_NAME + "_Filters";
    final static String FIELD_ListViewSettings_Sortings = TABLE_NAME + "_Sortings";
    final static String FIELD_ListViewSettings_Extras = TABLE_NAME + "_Extras";
    final static String FIELD_ListViewSettings_UseFixedPeriodStart = TABLE_NAME + "_UseFixedPeriodStart";
    final static String FIELD_ListViewSettings_FixedPeriodStart = TABLE_NAME + "_FixedPeriodStart";
    final static String FIELD_ListViewSettings_PeriodStartOffset = TABLE_NAME + "_PeriodStartOffset";
    final static String FIELD_ListViewSettings_PeriodEndOffset = TABLE_NAME + "_PeriodEndOffset";
    final static String FIELD_ListViewSettings_PeriodStartMonthsOffset = TABLE_NAME + "_PeriodStartMonthsOffset";
    final static String FIELD_ListViewSettings_PeriodEndMonthsOffset = TABLE_NAME + "_PeriodEndMonthsOffset";

    public ListViewSettings() {
        super();
        setTableName(TABLE_NAME);
    }

    @Override
    public String getCreateTableQuery() {
        // The ID column name comes from mIdFieldName and the name column from getNameFieldName(),
        // both set in the base class. Nodes_ID references the Nodes table, and the tab characters
        // only pad the SQL text.
        return "CREATE TABLE `" + mTableName + "`(" + mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                getNameFieldName() + " VARCHAR(400) NOT NULL, " +
                " " + TABLE_NAME + "_UUID TEXT, " +
                " Nodes_ID \t\t\t\tINTEGER REFERENCES Nodes, " +
                " " + FIELD_ListViewSettings_ListViewName + " \t\t\tINTEGER NOT NULL, " +
                " " + FIELD_ListViewSettings_PeriodName + " \t\t\tINTEGER NOT NULL, " +
                " " + FIELD_ListViewSettings_Filters + "     \tTEXT, " +
                " " + FIELD_ListViewSettings_Extras + "    \tTEXT )";
    }

    @Override
    protected String getSelectQuery(DatabaseHelper anHelper, BZEditable anEditedObjects, String aSectionField, String aWhere) {
        // A null or empty aWhere takes the unfiltered query; otherwise aWhere is inserted as raw
        // SQL between WHERE and ORDER BY.
        if (aWhere != null && !aWhere.isEmpty()) {
            // ListViews_ID is selected three times: as Sections_ID and Sections_Name for
            // sectioning, and under its own name for the row loader's index lookup.
            return "SELECT  LVS.ListViewSettings_ID,  LVS.ListViewSettings_UUID,  LVS.ListViewSettings_Name,  LVS." + FIELD_ListViewSettings_ListViewName + " As Sections_ID, LVS." + FIELD_ListViewSettings_ListViewName + " As Sections_Name, LVS." + FIELD_ListViewSettings_ListViewName + ",  LVS." + FIELD_ListViewSettings_PeriodName + ",  LVS." + FIELD_ListViewSettings_Filters + ",  LVS." + FIELD_ListViewSettings_Sortings + ",  LVS." + FIELD_ListViewSettings_Extras + ",  " + FIELD_ListViewSettings_UseFixedPeriodStart + ",  " + FIELD_ListViewSettings_FixedPeriodStart + ",  " + FIELD_ListViewSettings_PeriodStartOffset + ",  " + FIELD_ListViewSettings_PeriodEndOffset + ",  " + FIELD_ListViewSettings_PeriodStartMonthsOffset + ",  " + FIELD_ListViewSettings_PeriodEndMonthsOffset + " FROM " + TABLE_NAME + " LVS WHERE " + aWhere + " ORDER BY LVS." + FIELD_ListViewSettings_ListViewName + ", LVS.ListViewSettings_Name";
        }
        // Ordering by ListViews_ID first keeps each list view's settings together, with names
        // ordered inside each group.
        return "SELECT  LVS.ListViewSettings_ID,  LVS.ListViewSettings_UUID,  LVS.ListViewSettings_Name,  LVS." + FIELD_ListViewSettings_ListViewName + " As Sections_ID, LVS." + FIELD_ListViewSettings_ListViewName + " As Sections_Name, LVS." + FIELD_ListViewSettings_ListViewName + ",  LVS." + FIELD_ListViewSettings_PeriodName + ",  LVS." + FIELD_ListViewSettings_Filters + ",  LVS." + FIELD_ListViewSettings_Sortings + ",  LVS." + FIELD_ListViewSettings_Extras + ",  " + FIELD_ListViewSettings_UseFixedPeriodStart + ",  " + FIELD_ListViewSettings_FixedPeriodStart + ",  " + FIELD_ListViewSettings_PeriodStartOffset + ",  " + FIELD_ListViewSettings_PeriodEndOffset + ",  " + FIELD_ListViewSettings_PeriodStartMonthsOffset + ",  " + FIELD_ListViewSettings_PeriodEndMonthsOffset + " FROM " + TABLE_NAME + " LVS" + " ORDER BY LVS." + FIELD_ListViewSettings_ListViewName + ", LVS.ListViewSettings_Name";
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new ListViewSettingsIndexes();
    }

    @Override
    protected String getTableAliasForField(String anEditedFieldName) {
        // Every field resolves to the LVS alias used in both queries.
        return "LVS";
    }

    @Override
    public boolean isSectionsSupportedForFlexAdapter(String aListType) {
        // Sections are enabled for any list type.
        return true;
    }

    @Override
    public int getTitleId() {
        return R.string.bz_listviewsettings;
    }

}
