/*
 * Lists the application's event log as a read-only collection over the Events table. It supplies
 * the table definition and a list query that adds two day columns cut from the timestamp, with the
 * newest entries first. It adds two menu actions: one opens the log's settings screen and one
 * writes the whole list into a text buffer that is emailed to the developers. Static helpers
 * delete entries older than two months through the content provider and read boolean log switches
 * from the shared preferences file named by SETTING_NAME.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.DatabaseProvider;
import biz.velrilix.budgetlib.R;
import biz.velrilix.budgetlib.SettingsActivity;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.cursor.EventIndexes;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.database.virtualobjects.EventTypes;
import bme.ui.menu.MenuHelp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Events extends BZNamedObjects {
    /**
     * Used twice: passed to the settings screen as its settingsName extra, and used as the
     * preferences file that getLogSection reads, which links the two.
     */
    public static final String SETTING_NAME = "Events";
    public static final String SETTING_LOG_APPWIDGETS = "log_details_appwidget";
    public Events() {
        super();
        setTableName("Events");
    }

    @Override
    public String getCreateTableQuery() {
        // Events_Time is an INTEGER column, and truncateLog compares it numerically against a
        // yyyyMMddHHmmss number, so stored times are expected in that digit form.
        return "CREATE TABLE `" + mTableName + "`(" +
                mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                getNameFieldName() + " VARCHAR(400) NOT NULL, " +
                "  Events_Time INTEGER, " +
                "  EventTypes_ID INTEGER, " +
                "  EventLevels_ID INTEGER " + ")";
    }

    @Override
    public int getTitleId() {
        return R.string.bz_events;
    }

    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new EventIndexes();
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable obj, String queryType, String where) {

        // Every column carries the alias from getTableAliasForField, which must match the alias
        // placed after FROM Events at the end of the query.
        String idPrefix = getTableAliasForField(null) + ".";
        // SUBSTR turns the integer time into text and keeps its first 8 digits, so a
        // yyyyMMddHHmmss value yields its yyyyMMdd day part, used as both the id and the name of a
        // day.
        String query =
                "SELECT " + idPrefix + "Events_ID, " +
                        "      " + idPrefix + "Events_Name," +
                        "\t\t" + idPrefix + "Events_Time, " +
                        " " +
                        "\t\t" + idPrefix + "EventTypes_ID, " +
                        "  " +
                        "\t\t" + idPrefix + "EventLevels_ID, " +
                        "\t\tSUBSTR(" + idPrefix + "Events_Time, 1, 8) AS EventDays_ID," +
                        "\t\tSUBSTR(" + idPrefix + "Events_Time, 1, 8) AS EventDays_Name " +
                        " FROM Events " + getTableAliasForField(null);

        // The caller's condition is appended as given; a null or empty condition returns every
        // row.
        if (where!=null && !where.isEmpty()) {
            query += " WHERE " + where;
        }

        // Newest time first; rows with the same time, such as two events in one second, fall back
        // to the higher id first.
        String orderBy =
                " ORDER BY " +
                        " " + idPrefix + "Events_Time DESC, " +
                        " " + idPrefix + "Events_ID DESC";

        query = query + orderBy;
        return query;
    }

    @Override
    protected String getTableAliasForField(String filteredField) {
        return "E";
    }

    @Override
    public boolean isReadOnly() {
        // Reports the list as not editable to the base class.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Context context, Menu menu, int groupId) {
        super.onCreateOptionsMenu(context, menu, groupId);
        // Each item's id is its own string resource id, which onOptionsItemSelected compares
        // against; the order values are offset from groupId.
        menu.add(0, R.string.widget_settings, groupId+15, R.string.widget_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.string.menu_contacts_developers_send, groupId+20, R.string.menu_contacts_developers_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(Context context, MenuItem menuItem) {
        // The base class handles the item first, and result is set to true only when one of the
        // two items below matches.
        boolean result = super.onOptionsItemSelected(context, menuItem);
        int itemId = menuItem.getItemId();

        if (itemId == R.string.widget_settings) {
            // The extras give the settings screen its title, the preferences name and the XML that
            // lists the log options.
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.putExtra("titleId", R.string.bz_events);
            intent.putExtra("settingsName", Events.SETTING_NAME);
            intent.putExtra("preferencesResourceId", R.xml.preferences_events_log);
            context.startActivity(intent);

            result = true;
        }
        else if (itemId == R.string.menu_contacts_developers_send) {
            DatabaseHelper dbHelper = new DatabaseHelper(context);

            ArrayList<BZObject> attachedObjects = new ArrayList<>();

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            // The base class's saveToFile writes the list into the in-memory StringWriter instead
            // of a file, and its text becomes the email body.
            saveToFile(context, dbHelper, pw, false, attachedObjects);

            // The writer is closed before sw.toString() reads the collected text.
            pw.close();

            MenuHelp.createEmailToDeveloper(context, itemId, sw.toString());

            result = true;
        }

        return result;
    }

    public static void truncateLog(Context context) {
        try {
            // Locale.US makes the format print ASCII digits on every device, so the cutoff stays a
            // plain number that SQL can compare with Events_Time.
            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Calendar calendarFrom = Calendar.getInstance();
            // The cutoff is two calendar months before the current time; older rows are deleted.
            calendarFrom.add(Calendar.MONTH, -2);

            String where = "Events_Time < "+ format.format(calendarFrom.getTime());
            Uri uri = Uri.withAppendedPath(DatabaseProvider.getContentUri(), "Events");

            context.getContentResolver().delete(uri, where, null);
            // The success entry is written after the delete, so it is newer than the cutoff and
            // stays in the log.
            Event.write(context, R.string.successfully_done, EventTypes.EVENTTYPE_TRUNCATE_LOG);
        }
        catch (Exception e) {
            e.printStackTrace();
            // A failed delete is recorded as an event of its own rather than thrown to the caller.
            Event.write(context, e);
        }
    }

    public static boolean getLogSection(Context context, String logSectionName) {
        // A switch that was never saved reads as false.
        return context.getSharedPreferences(Events.SETTING_NAME, Context.MODE_PRIVATE).getBoolean(logSectionName, false);
    }
}
