/*
 * Reads chart entries from the database and groups them into levels that a chart can drill down
 * into. getEntries resets all state, runs the query from the base class, and feeds each row
 * through createEntry while it adds up the total, minimum and maximum. It then passes the list to
 * groupEntries. Subclasses supply createEntry and groupEntries. The base versions skip every row
 * and return the list unchanged. After getEntries, mPosition moves down through mGrouppedDatasets
 * and mDetailDatasets with getDetailedEnries and back up with getGroupEntries, so getEntries must
 * run first.
 */
package bme.database.basecharts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

public class EntryBaseChartDataset<EntryType extends Entry> extends BaseChartDataset {
    private List<EntryType> mOriginalEntries = new ArrayList<>();
    private double mTotal;
    private double mMinimum;
    private double mMaximum;
    private String mIntefaceStringOther;
    private int mPosition;

    private List<List<EntryType>> mGrouppedDatasets = new ArrayList<>();
    private List<List<EntryType>> mDetailDatasets = new ArrayList<>();


    /**
     * Each row goes through setDatasetFromCursor. Any exception is printed and swallowed, so a
     * query that fails partway keeps the rows already read. A null query adds nothing.
     */
    private void selectTo(Context context, List<EntryType> entries, BZFilters filters, String additionalParam) {
        DatabaseHelper helper = new DatabaseHelper(context);
        String selectQuery = getSelectQuery(context, filters, additionalParam);
        if (selectQuery != null) {
            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                if (db != null) {
                    Cursor cursor = db.rawQuery(selectQuery, new String[]{});
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                setDatasetFromCursor(context, entries, cursor);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                        db.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            System.out.println("SelectQuery is null");
    }


    /**
     * Drives the total, minimum, maximum and any grouping, so a subclass that stores its value
     * elsewhere overrides only this.
     */
    protected double getEntryValue(EntryType e) {
        return e.getY();
    }

    private void setDatasetFromCursor(Context context, List<EntryType> datasets, Cursor cursor) {
        EntryType e = createEntry(context, cursor);
        if (e != null) {
            datasets.add(e);
            double y = getEntryValue(e);

            mTotal += y;
            // The minimum and maximum start at 0 in getEntries, so they always include 0: values 5
            // to 9 give minimum 0 and maximum 9.
            mMinimum = Math.min(mMinimum, y);
            mMaximum = Math.max(mMaximum, y);
        }
    }

    /**
     * With this default every row yields null and is skipped.
     */
    protected EntryType createEntry(Context context, Cursor cursor) {
        return null;
    }

    public List<EntryType> getEntries(Context context, BZFilters filters, String additionalParam) {
        mTotal = 0;
        mMinimum = 0;
        mMaximum = 0;
        mPosition = 0;
        mOriginalEntries.clear();
        mGrouppedDatasets.clear();
        mDetailDatasets.clear();
        mIntefaceStringOther = context.getString(R.string.interface_other);

        selectTo(context, mOriginalEntries, filters, additionalParam);
        return groupEntries(mOriginalEntries, mIntefaceStringOther, mGrouppedDatasets, mDetailDatasets);
    }

    /**
     * The default adds no levels, so hasDetailedEnries stays false and no drill-down is possible.
     */
    protected List<EntryType> groupEntries(List<EntryType> entries, String other, List<List<EntryType>> grouppedDatasets, List<List<EntryType>> detailDatasets) {
        return entries;
    }

    /**
     * The sum is kept as a float, so large totals lose precision compared with mTotal.
     */
    protected float getEntriesTotal(List<EntryType> entries) {
        float total = 0;
        for (EntryType e : entries) {
            total += getEntryValue(e);
        }
        return total;
    }

    /**
     * This mirrors getDetailedEnries. A deeper level already built, or a detail list left at the
     * current position, means a drill-down is possible.
     */
    public boolean hasDetailedEnries() {
        if (mPosition + 1 < mGrouppedDatasets.size())
            return true;
        if (mPosition < mDetailDatasets.size())
            return true;
        return false;
    }

    public List<EntryType> getDetailedEnries() {
        List<EntryType> entries = null;
        // A level built earlier is reused first. Otherwise groupEntries appends the next level.
        // For example, at position 0 with one grouped and one detail list, grouping detail 0 adds
        // grouped[1], and the position moves to 1.
        if (mPosition + 1 < mGrouppedDatasets.size())
            entries = mGrouppedDatasets.get(mPosition + 1);
        else if (mPosition < mDetailDatasets.size())
            entries = groupEntries(mDetailDatasets.get(mPosition), mIntefaceStringOther, mGrouppedDatasets, mDetailDatasets);
        if (entries != null)
            mPosition++;
        return entries;
    }

    public boolean hasGroupEnries() {
        return (mPosition > 0);
    }

    public List<EntryType> getCurrentGroupEntries() {
        if (mPosition >= 0 && mPosition < mGrouppedDatasets.size()) {
            return mGrouppedDatasets.get(mPosition);
        }
        return null;
    }

    /**
     * This steps one level back toward the top and returns null when already at position 0.
     */
    public List<EntryType> getGroupEntries() {
        List<EntryType> entries = null;
        if (mPosition > 0) {
            mPosition--;
            entries = mGrouppedDatasets.get(mPosition);
        }
        return entries;
    }

    public double getTotal() {
        return mTotal;
    }
}
