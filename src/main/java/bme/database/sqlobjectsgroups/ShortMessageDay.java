/*
 * Expandable day group for short messages whose ID and name both come from the date field. Its
 * children are a ShortMessages collection with sections turned off. Its label is the ID formatted
 * as a date.
 */
package bme.database.sqlobjectsgroups;

import android.content.Context;
import android.text.format.DateUtils;

import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.contentobjects.ShortMessages;
import bme.database.sqlbase.BZExpandableDayGroup;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObjects;

public class ShortMessageDay extends BZExpandableDayGroup {

    // Constructors
    public ShortMessageDay() {
        super("ShortMessageDays");

        // Because the ID is read from the date field, the group ID is the date value that
        // getLongName formats.
        setIdFieldName("date");
        setNameFieldName("date");
    }

    @Override
    protected BZNamedObjects instaniateChildren() {
        ShortMessages shortMessages = new ShortMessages();

        // The child list is built without sections.
        shortMessages.setAddSections(false);

        return shortMessages;
    }

    @Override
    public String getLongName(Context context, DatabaseHelper database, BZExpandableItems list,
                              int groupPosition, BZPeriodFormatter periodFormatter) {
        // Same formatting as AppNotificationDay: the ID is treated as epoch milliseconds and shown
        // with the abbreviated weekday, the date and the year.
        return DateUtils.formatDateTime(context, getID(),
            DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }
}
