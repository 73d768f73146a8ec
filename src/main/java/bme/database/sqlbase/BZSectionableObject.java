/*
 * Adds a section id, name and colour to an icon-bearing database object, reading them from the
 * cursor columns Sections_ID, Sections_Name and Sections_Color. Column positions are looked up
 * into a cached BZSectionableObjectIndexes while that cache is not yet initialized. Both
 * result-set loaders, the full one and the named-object one, then copy the section values for the
 * current row after the superclass has filled its own fields. A column missing from the query
 * leaves the matching field unchanged.
 */
package bme.database.sqlbase;

import android.content.Context;
import android.database.Cursor;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.BZSectionableObjectIndexes;

public class BZSectionableObject extends BZIconObject {
    private long mSectionId;
    private int mSectionColor;
    private String mSectionName;

    public BZSectionableObject() {
        super();
    }

    public BZSectionableObject(long id) {
        super(id);
    }

    public BZSectionableObject(String tableName) {
        super(tableName);
    }

    public long getSectionId() {
        return mSectionId;
    }

    public void setSectionId(long sectionId) {
        this.mSectionId = sectionId;
    }

    public int getSectionColor() {
        return mSectionColor;
    }

    public String getSectionName(final Context context) {
        return mSectionName;
    }

    public void setSectionName(final String sectionName) {
        this.mSectionName = sectionName;
    }

    protected String formatSectionName(final Context context) {
        return mSectionName;
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new BZSectionableObjectIndexes();
    }

    @Override
    protected void setCacheForColumnsIndexes(final Cursor cursor, final BZCursorColumnsIndexes cacheIndexes) {
        super.setCacheForColumnsIndexes(cursor, cacheIndexes);

        // The lookups are skipped once the cache reports itself initialized, so getColumnIndex is
        // not repeated for every row. The superclass call runs first so its own columns are cached
        // as well.
        if (!cacheIndexes.getInitialized()) {
            // This cast holds because getColumnsIndexesInstance here returns a
            // BZSectionableObjectIndexes.
            BZSectionableObjectIndexes sectionableCacheIndexes = (BZSectionableObjectIndexes) cacheIndexes;

            // getColumnIndex returns -1 when the query lacks the column, and
            // setSectionFromResultSet then skips that value.
            sectionableCacheIndexes.SectionId = cursor.getColumnIndex("Sections_ID");
            sectionableCacheIndexes.SectionName = cursor.getColumnIndex("Sections_Name");
            sectionableCacheIndexes.SectionColor = cursor.getColumnIndex("Sections_Color");
        }
    }

    /**
     * Each value is copied only when its cached index is zero or more. For example, a query
     * without Sections_Color leaves mSectionColor at 0 on a freshly built object, or at whatever
     * an earlier row set.
     */
    protected void setSectionFromResultSet(final Cursor cursor) {
        BZSectionableObjectIndexes cursorColumnsIndexes = (BZSectionableObjectIndexes) getCursorColumnsIndexes();

        if (cursorColumnsIndexes.SectionId >= 0) {
            this.mSectionId = cursor.getLong(cursorColumnsIndexes.SectionId);
        }

        if (cursorColumnsIndexes.SectionName >= 0) {
            this.mSectionName = cursor.getString(cursorColumnsIndexes.SectionName);
        }

        if (cursorColumnsIndexes.SectionColor >= 0) {
            this.mSectionColor = cursor.getInt(cursorColumnsIndexes.SectionColor);
        }
    }

    @Override
    public void setAsNamedObjectFromResultSet(final Cursor cursor, final DatabaseHelper databaseHelper) {
        super.setAsNamedObjectFromResultSet(cursor, databaseHelper);

        // Runs after the superclass has loaded its fields from the same row.
        setSectionFromResultSet(cursor);
    }

    @Override
    public void setObjectFromResultSet(final Cursor cursor, final DatabaseHelper databaseHelper, final Boolean isNested) {
        super.setObjectFromResultSet(cursor, databaseHelper, isNested);

        setSectionFromResultSet(cursor);
    }
}
