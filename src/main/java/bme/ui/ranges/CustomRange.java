/*
 * Holds a named date span, keeping its own clones of the start and end calendars when they are
 * given.
 */
package bme.ui.ranges;

import java.util.Calendar;

public class CustomRange {

    public CharSequence mName;

    public Calendar mStart;
    public Calendar mEnd;

    CustomRange(CharSequence name, Calendar start, Calendar end) {
        mName = name;
        if (start != null) {
            mStart = (Calendar) start.clone();
        }
        if (end != null) {
            mEnd = (Calendar) end.clone();
        }
    }
}
