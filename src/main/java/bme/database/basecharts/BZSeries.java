/*
 * Holds a named chart series and can fill gaps so that each period range has an entry.
 * addMissedValues sorts entries by x, builds default-valued entries through the supplied factory
 * for each skipped whole x from 1 up to the range count, and merges them back in x order.
 * getAverage averages the entries.
 */
package bme.database.basecharts;

import android.util.SparseArray;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.EntryXComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BZSeries<EntryType extends Entry> {
    public long mId;
    public String mName;

    private List<EntryType> mEntries;

    public interface OnCreateEntry {
        Entry createEntry(long id, float x, double value);
    }

    public BZSeries(long id, String name) {
        mId = id;
        mName = name;
        mEntries = new ArrayList<EntryType>();
    }

    /**
     * Treats x values as 1-based range indexes matching the formatter's RangeIDs. Example: entries
     * at x = 1 and 4 with five ranges: the gap 4 − 1 = 3 yields x = 2 and 3, the tail loop yields
     * x = 5, and the final list is 1 to 5. A null factory adds nothing.
     */
    public void addMissedValues(int defaultValue, BZPeriodFormatter periodFormatter, OnCreateEntry entryFactory) {
        LinkedHashMap<EntryType, Integer> missedEntries = new LinkedHashMap<>();
        float previousX = 0f;
        int missedIndex;

        SparseArray<BZPeriodFormatter.BZRange> ranges = periodFormatter.getRanges();
        EntryXComparator eXComparator = new EntryXComparator();
        Collections.sort(mEntries, eXComparator);

        for (EntryType entry : mEntries) {
            // The cast truncates, so fractional x values count whole steps only; previousX starts
            // at 0, so a first entry above 1 also gets leading fillers.
            missedIndex = (int) (entry.getX() - previousX);
            if (missedIndex > 1) {
                for (int i = 1; i < missedIndex; i++) {
                    if (entryFactory != null) {
                        EntryType missedEntry = (EntryType)entryFactory.createEntry(mId, previousX + i, defaultValue);
                        if (missedEntry != null) {
                            missedEntries.put(missedEntry, mEntries.indexOf(entry));
                        }
                    }
                }
            }
            previousX = entry.getX();
        }

        // Pads after the last entry up to the number of ranges; the value -1 marks an append at
        // the end.
        for (int i = ((int)previousX) + 1; i <= ranges.size(); i++) {
            if (entryFactory != null) {
                Entry entry = entryFactory.createEntry(mId, i, defaultValue);
                if (entry != null) missedEntries.put((EntryType)entry, -1);
            }
        }

        for (Map.Entry<EntryType, Integer> entry : missedEntries.entrySet()) {
            missedIndex = entry.getValue();
            if (missedIndex >= 0) {
                mEntries.add(missedIndex, entry.getKey());
            }
            else {
                mEntries.add(entry.getKey());
            }
        }
        // The insert positions above refer to the list before any insertion, so restore x order.
        Collections.sort(mEntries, eXComparator);
    }

    public void add(EntryType entry) {
        mEntries.add(entry);
    }

    public List<EntryType> getEntries() {
        return mEntries;
    }

    public String getName() {
        return mName;
    }

    /**
     * Mean of each entry's getAverageValue; 0 when there are no entries.
     */
    public double getAverage() {
        double result = 0;
        double sum = 0;

        for (EntryType entry : mEntries) {
            sum += entry.getAverageValue();
        }

        if (mEntries.size() > 0) result = sum / mEntries.size();

        return result;
    }
}
