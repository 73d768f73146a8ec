/*
 * Expandable day-group collection for EventDays that adds a Clear item to the options menu.
 * Selecting it deletes every event through a new Events collection.
 */
package bme.database.sqlobjectsgroups;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.R;

import bme.database.sqlbase.BZExpandableDayGroups;
import bme.database.sqlobjects.Events;

public class EventDays extends BZExpandableDayGroups {

    public EventDays() {
        super("EventDays");
    }


    @Override
    public void onCreateOptionsMenu(Context context, Menu menu, int levelToCreate) {
        super.onCreateOptionsMenu(context, menu, levelToCreate);

        // The string resource ID is also used as the menu item ID, which onOptionsItemSelected
        // compares against.
        menu.add(0, R.string.menu_clear,
            levelToCreate, R.string.menu_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(Context context, MenuItem item) {
        boolean result = super.onOptionsItemSelected(context, item);

        // Checked after the superclass handler runs, and reported as handled even when the
        // superclass returned false.
        if (item.getItemId() ==  R.string.menu_clear) {
            (new Events()).deleteAllObjectsFromMenu(context);
            result = true;
        }

        return  result;
    }

}
