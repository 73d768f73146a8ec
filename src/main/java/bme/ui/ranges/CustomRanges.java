/*
 * Keeps a list of named date ranges with the newest first, and ignores a range whose start and end
 * both match an entry already in the list. Callers read the list back by index with size and get.
 */
package bme.ui.ranges;

import java.util.ArrayList;
import java.util.Calendar;

public class CustomRanges {

    ArrayList<CustomRange> mRanges = new ArrayList<>();

    /**
     * Two nulls count as equal, and a single null never equals anything; otherwise compareTo
     * compares the two instants in milliseconds.
     */
    private boolean isCalendarsEqual(Calendar start1, Calendar start2) {
        return start1 == start2 ||
                start1 != null && start2 != null &&
                        start1.compareTo(start2) == 0;
    }

    private boolean isRangeExist(Calendar start, Calendar end) {
        boolean result = false;
        for (CustomRange r : mRanges) {
            if (isCalendarsEqual(r.mStart, start) &&
                    isCalendarsEqual(r.mEnd, end)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void add(CharSequence name, Calendar start, Calendar end) {
        // A range with a null start or end is dropped only while the list is empty, so the first
        // entry stored must have both ends.
        if ((start == null || end == null) &&
                mRanges.size() <= 0){
            return;
        }
        if (!isRangeExist(start, end)) {
            CustomRange r = new CustomRange(name, start, end);
            // Inserting at index 0 puts the most recent range at get(0).
            mRanges.add(0, r);
        }
    }

    public int size() {
        return mRanges.size();
    }

    public CustomRange get(int index) {
        return mRanges.get(index);
    }
}
