/*
 * Expandable group over Sections whose children are a ListViewSettings collection. Its display
 * name is looked up among the list view names by its ID.
 */
package bme.database.sqlobjectsgroups;

import android.content.Context;

import bme.database.adapters.DatabaseHelper;
import bme.database.basecharts.BZPeriodFormatter;
import bme.database.sqlbase.BZExpandableGroup;
import bme.database.sqlbase.BZExpandableItems;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlobjects.ListViewSettings;
import bme.database.virtualobjects.ListViews;

public class ListViewSettingsGroup extends BZExpandableGroup {

    // Constructors
    public ListViewSettingsGroup() {
        super("Sections");
    }

    @Override
    protected BZNamedObjects instaniateChildren() {
        return new ListViewSettings();
    }

    @Override
    public String getLongName(Context context, DatabaseHelper database, BZExpandableItems list,
                              int groupPosition, BZPeriodFormatter periodFormatter) {
        // The group ID is the lookup key into getListViewNames, and the result is cast to String.
        // Only context and the ID are used.
        return (String) ListViews.getListViewNames(context).get(getID());
    }

}
