/*
 * Loads rows into separate chart series keyed by the id column, one entry per row from the
 * subclass createEntry. After loading, each series is padded with value-0 points so that every x
 * from 1 to the number of period ranges is present. The base createEntry variants return null, so
 * rows are skipped unless a subclass overrides them.
 */
package bme.database.basecharts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;

import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SeriesBaseChartDataset<EntryType extends Entry> extends BaseChartDataset {

    /**
     * A new list is built on each call, so no state is shared between calls.
     */
    public List<BZSeries> getEntries(Context context, BZFilters filters, String additionalParam) {
        List<BZSeries> series = new ArrayList<>();

        selectTo(context, series, filters, additionalParam);
        addDefaultValues(series, 0);

        return series;
    }

    private void addDefaultValues(List<BZSeries> series, int i) {
        for (BZSeries bzSeries : series) {
            bzSeries.addMissedValues(i);
        }
    }


    /**
     * This works like the entry dataset's selectTo, except the cursor is null-checked before
     * closing. Errors are printed and swallowed.
     */
    private void selectTo(Context context, List<BZSeries> series, BZFilters filters, String additionalParam) {
        DatabaseHelper helper = new DatabaseHelper(context);
        String selectQuery = getSelectQuery(context, filters, additionalParam);
        if (selectQuery != null) {
            try {
                SQLiteDatabase db = helper.getReadableDatabase();
                if (db != null) {
                    Cursor cursor = null;
                    try {
                        cursor = db.rawQuery(selectQuery, new String[]{});
                        if (cursor.moveToFirst()) {
                            do {
                                setDatasetFromCursor(context, series, cursor);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        if (cursor != null)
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
     * Rows for one id need not be adjacent. The first row seen for an id sets the series name, and
     * entries keep row order, which the gap filling treats as ascending x.
     */
    protected void setDatasetFromCursor(Context context, List<BZSeries> series, Cursor cursor) {
        EntryType e = createEntry(cursor);
        if (e != null) {
            long idSeries = cursor.getLong(getLongIdIndex());
            String nameSeries = cursor.getString(getStringNameIndex());

            BZSeries serie = getSeries(series, idSeries);
            if (serie == null) {
                serie = new BZSeries(idSeries, nameSeries);
                series.add(serie);
            }
            serie.add(e);
        }
    }

    /**
     * A linear search on every row, so loading costs grow with rows times series.
     */
    protected BZSeries getSeries(List<BZSeries> series, long idSeries) {
        BZSeries serie = null;
        for (BZSeries s : series) {
            if (s.mId == idSeries) {
                serie = s;
                break;
            }
        }
        return serie;
    }

    protected EntryType createEntry(long idItem, float x, double y) {
        return null;
    }

    protected EntryType createEntry(Cursor cursor) {
        return null;
    }

    protected long getSeriesId(EntryType e) {
        return 0;
    }

    public class BZSeries {
        long mId;
        String mName;
        List<EntryType> mEntries;


        public BZSeries(long id, String name) {
            mId = id;
            mName = name;
            mEntries = new ArrayList<>();
        }

        /**
         * This walks x from 0. Each gap between consecutive x values is filled with points tied to
         * the index of the entry that follows the gap. Points after the last entry are then added
         * up to the range count. With entries at x 1 and 4 and 5 ranges, it inserts 2 and 3 before
         * index 1 and appends 5, giving 1, 2, 3, 4, 5.
         */
        public void addMissedValues(int defaultValue) {//вставляем дефолтные значения
            Map<EntryType, Integer> newEntries = new LinkedHashMap<>();
            SparseArray<BZPeriodFormatter.BZRange> ranges = getPeriodFormatter().getRanges();
            float x = 0;
            for(EntryType e : mEntries) {
                int distance = (int)(e.getX() - x);
                if (distance > 1) {
                    for (int i = 1; i < distance; i++) {
                        float tmpX = x + i;
                        newEntries.put(createEntry(mId, tmpX, defaultValue), mEntries.indexOf(e));
                    }
                }
                x = e.getX();
            }
            for (int i = (int)x + 1; i <= ranges.size(); i++) {     //вставляем в конец которые отсутствуют
                newEntries.put(createEntry(mId, i, defaultValue), -1);
            }
            // positions refer to the original list, so shift them by the entries already inserted
            int inserted = 0;
            // LinkedHashMap keeps insertion order, so the positions come in ascending order, which
            // the shift by inserted depends on.
            for (Map.Entry<EntryType,Integer> entry : newEntries.entrySet()) {
                int pos = entry.getValue();
                if (pos >= 0) {
                    mEntries.add(pos + inserted, entry.getKey());
                    inserted++;
                } else
                    mEntries.add(entry.getKey());
            }
        }

        public void add(EntryType e) {
            mEntries.add(e);
        }
        public List<EntryType> getEntries() {
            return mEntries;
        }
        public String getName() {
            return mName;
        }

        /**
         * An empty series returns 0 instead of dividing by zero.
         */
        public double getAverage() {
            double average = 0;
            for (EntryType e : mEntries) {
                average += e.getAverageValue();
            }
            if (mEntries.size() > 0)
                average /= mEntries.size();
            return average;
        }
    }


}
