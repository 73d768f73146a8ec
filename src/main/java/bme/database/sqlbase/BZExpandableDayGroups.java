package bme.database.sqlbase;

import java.util.Collections;
import java.util.Comparator;

/**
 * Day groups. Their order is the days' order, newest first, not the names' order.
 */
public class BZExpandableDayGroups extends BZExpandableGroups {

    public BZExpandableDayGroups(String tableName) {
        super(tableName);
    }

    /**
     * Newest day first; the children keep the order of their query (their time).
     */
    @Override
    public void sortByName() {
        Collections.sort(getObjects(), new Comparator<BZObject>() {
            @Override
            public int compare(BZObject day1, BZObject day2) {
                return Long.compare(day2.getID(), day1.getID());
            }
        });
    }
}
