/*
 * Stores captured app notifications in the AppNotifications table and lists them read-only. Each
 * notification is joined to the AppPackages row of its source package and grouped by day.
 * getSelectQuery builds the list query with an optional WHERE fragment, and getNotificationsCount
 * counts rows newer than a given time. An extra menu action writes the list through saveToFile
 * into a string that becomes the body of an email to the developers.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.cursor.AppNotificationIndexes;
import bme.database.cursor.BZCursorColumnsIndexes;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.ui.menu.MenuHelp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class AppNotifications extends BZNamedObjects {

    /**
     * Reports the whole collection as read-only to the shared list and editor code.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }


    @Override
    public int getTitleId() {
        return R.string.bz_app_notifications;
    }

    public AppNotifications() {
        super();
        setTableName("AppNotifications");
    }

    @Override
    public String getCreateTableQuery() {
        // AppPackages_ID is the only nullable column, and getSelectQuery uses an inner JOIN, so a
        // notification without a matching package row does not appear in the list.
        return  "CREATE TABLE `"+mTableName+"`" +
                "(" +
                mIdFieldName+      " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                getNameFieldName()+" \t\t\tVARCHAR(400) NOT NULL, "+
                "AppNotifications_TimeInMillis"+  "\tNUMERIC NOT NULL,  "+
                "AppNotifications_Source"+        "  \t\tINTEGER NOT NULL,  "+
                "AppPackages_ID"+                 "\t\t\t\tINTEGER REFERENCES AppPackages" +
                ")";
    }
    @Override
    protected BZCursorColumnsIndexes getColumnsIndexesInstance() {
        return new AppNotificationIndexes();
    }

    @Override
    protected String getSelectQuery(DatabaseHelper dbHelper, BZEditable mObjectForQuery, String alias, String filterWhere) {
        // Day IDs and names are the notification time truncated to whole days
        StringBuilder select = new StringBuilder();
        // Name, time and package name are selected a second time under the aliases body, date and
        // address, so readers that look columns up by those names find them. Integer division
        // followed by multiplication rounds the time down to a day boundary: 90000000 divided by
        // 86400000 is 1, and 1 times 86400000 gives 86400000, so all notifications from the same
        // day share one day ID and name.
        select.append("SELECT AN.AppNotifications_ID, " +
                "      AN.AppNotifications_Name, " +
                "      AN.AppNotifications_Name AS body," +
                "\t\tAN.AppNotifications_TimeInMillis," +
                "\t\tAN.AppNotifications_TimeInMillis AS date," +
                "\t\tAN.AppNotifications_Source," +
                "\t\tAN.AppPackages_ID," +
                "\t\tAP.AppPackages_Name AS address," +
                "\t\t(AN.AppNotifications_TimeInMillis / 86400000) * 86400000  AS AppNotificationDays_ID," +
                "\t\t(AN.AppNotifications_TimeInMillis / 86400000) * 86400000 AS AppNotificationDays_Name " +
                " FROM AppNotifications AN " +
                " JOIN AppPackages AP" +
                "        ON AP.AppPackages_ID = AN.AppPackages_ID");

        // A null or empty filter gives the unfiltered list; a non-empty one is appended verbatim,
        // so it must refer to columns through the AN and AP aliases.
        if(filterWhere!=null && !filterWhere.isEmpty()) {
            select.append(" WHERE ");
            select.append(filterWhere);
        }
        // Newest first; the ID breaks ties between notifications with the same timestamp.
        select.append(" ORDER BY " +
                " AN.AppNotifications_TimeInMillis DESC, " +
                " AN.AppNotifications_ID DESC");
        return select.toString();
    }

    @Override
    public void onCreateOptionsMenu(Context context, Menu menu, int menuOrder) {
        super.onCreateOptionsMenu(context, menu, menuOrder);
        // The string resource id is also the menu item id that onOptionsItemSelected compares
        // against; the item is ordered 20 after the given base order.
        menu.add(0, R.string.menu_contacts_developers_send, menuOrder + 20, R.string.menu_contacts_developers_send)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(Context context, MenuItem item) {
        boolean result = super.onOptionsItemSelected(context, item);
        if (item.getItemId() == R.string.menu_contacts_developers_send) {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            ArrayList<BZObject> list = new ArrayList<>();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The export goes into an in-memory StringWriter rather than a file, and the writer is
            // closed before its text is read so that all output is flushed.
            saveToFile(context, dbHelper, pw, false, list);

            pw.close();
            MenuHelp.createEmailToDeveloper(context,  R.string.menu_contacts_developers_send, sw.toString());
            // Marks this item as handled; any other item keeps the result the base class returned.
            result = true;
        }
        return result;
    }


    public int getNotificationsCount(DatabaseHelper dbHelper, long timeInMillis){
        // The comparison is strictly later than timeInMillis, so a notification stamped at exactly
        // that instant is not counted.
        String select =
                "SELECT COUNT(AN.AppNotifications_ID) " +
                        " FROM AppNotifications AN" +
                        " WHERE AN.AppNotifications_TimeInMillis > " + timeInMillis;
        int result = 0;
        Cursor c = getCursor(dbHelper, select, new String[]{});
        // A null cursor leaves the count at 0 and skips closing the database.
        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
            // закрываем курсор
            c.close();
            closeDatabase(dbHelper);
        }
        return result;
    }
    @Override
    protected String getTableAliasForField(String fieldName) {
        // Every field name maps to AN, the alias of the AppNotifications table in the list query.
        return "AN";
    }
}
