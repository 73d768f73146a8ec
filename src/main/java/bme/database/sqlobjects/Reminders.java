/*
 * Lists reminders for the flexible list adapter and re-arms their alarms in bulk. The select query
 * joins each reminder to its list view setting and permanent type, groups rows into sections by
 * permanent type and accepts an optional raw WHERE clause, which the alarm helpers use to pick
 * unarchived reminders. updateAlarms makes each picked reminder reschedule, while restoreAlarms
 * only sets alarms not already active. The thread variants run these away from the caller, and the
 * restore threads do nothing below KitKat.
 */
package bme.database.sqlobjects;

import android.content.Context;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlbase.BZEditable;
import bme.database.sqlbase.BZNamedObjects;
import bme.database.sqlbase.BZObject;
import bme.service.reports.ReportRunner;
import bme.utils.android.BZTheme;

public class Reminders extends BZNamedObjects {

    public Reminders() {
        setTableName("Reminders");
    }

    @Override
    public String getCreateTableQuery() {
        // Reminders_Time receives the 14-digit yyyyMMddHHmmss text written by Reminder; both
        // foreign keys are required.
        return  "CREATE TABLE `" +
                mTableName + "`(" +
                mIdFieldName + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                getNameFieldName() + " \t\t\tVARCHAR(400) NOT NULL, " +
                "Reminders_Time\t\t\t\tINTEGER NOT NULL,  " +
                "Reminders_Archived\t\t\tINTEGER, " +
                "ListViewSettings_ID\t\t\tINTEGER NOT NULL REFERENCES " +
                "ListViewSettings , " +
                "PermanentTypes_ID\t\t\t\tINTEGER NOT NULL REFERENCES " +
                "PermanentTypes)";
    }

    @Override
    protected String getSelectQuery(DatabaseHelper helper, BZEditable editable,
                                    String sectionName, String where) {
        String query;
        String from = " FROM Reminders R " +
                " JOIN ListViewSettings LVS "  +
                "       ON LVS.ListViewSettings_ID" +
                " = R.ListViewSettings_ID" +
                "  JOIN PermanentTypes PT " +
                "       ON PT.PermanentTypes_ID" +
                " = R.PermanentTypes_ID";
        // The caller's WHERE text is inserted verbatim; null or empty selects every reminder.
        if ((where != null) && (!where.isEmpty())) {
            // The permanent type ID is selected twice, once plainly and once as Sections_ID, and
            // its name becomes Sections_Name, which the section grouping reads.
            query = "SELECT R.Reminders_ID,       R.Reminders_Name," +
                    "\t\tR.Reminders_Time, " +
                    "\t\tR.Reminders_Archived, " +
                    "\t\tPT.PermanentTypes_ID,  " +
                    "\t\tPT.PermanentTypes_ID \tAs Sections_ID, " +
                    "\t\tPT.PermanentTypes_Name \tAs Sections_Name," +
                    "\t\tLVS.ListViewSettings_ID," +
                    "\t\tLVS.ListViewSettings_Name " +
                    from +
                    " WHERE " + where;
        } else {
            query = "SELECT R.Reminders_ID,       R.Reminders_Name," +
                    "\t\tR.Reminders_Time, " +
                    "\t\tR.Reminders_Archived, " +
                    "\t\tPT.PermanentTypes_ID,  " +
                    "\t\tPT.PermanentTypes_ID \tAs Sections_ID, " +
                    "\t\tPT.PermanentTypes_Name \tAs Sections_Name," +
                    "\t\tLVS.ListViewSettings_ID," +
                    "\t\tLVS.ListViewSettings_Name " +
                    from;
        }
        // Sorting by section name then ID keeps each permanent type's reminders together, by name
        // inside each group.
        query = query +  " ORDER BY " +
                " Sections_Name," +
                "  Sections_ID," +
                "  R.Reminders_Name";
        return query;
    }

    @Override
    public void onCreateActionMode(Context context, ActionMode actionMode, Menu menu) {

        // Two items share the R.string.menu_run ID: one always on the action bar and one in the
        // overflow, and either one triggers the same run.
        MenuItem menuItem = menu.add(0, R.string.menu_run, 40, R.string.menu_run);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        BZTheme.setIcon(menuItem, context, R.attr.ic_action_play_arrow, R.drawable.ic_action_play_arrow);
        menuItem = menu.add(0, R.string.menu_run, 40, R.string.menu_run);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        BZTheme.setIcon(menuItem, context, R.attr.ic_action_play_arrow, R.drawable.ic_action_play_arrow);
    }

    @Override
    public void onActionItemClicked(Context context, ActionMode actionMode, MenuItem menuItem, int actionId) {
        if (actionId == R.string.menu_run) {
            // Shows the reminders report for this collection.
            ReportRunner.showReminders(context, this, true);
        }
    }

    /**
     * Returns as soon as the thread starts; the same helper is then used from that thread.
     */
    public static void updateAlarmsInThread(final DatabaseHelper databaseHelper) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                updateAlarms(databaseHelper);
            }
        });
        thread.start();
    }

    /**
     * setAlarm(Context) forces rescheduling, so even reminders with an active alarm are set again
     * when their next date is in the future.
     */
    public static void updateAlarms(DatabaseHelper databaseHelper) {
        Reminders reminders = new Reminders();
        for (BZObject reminderObject : reminders.getObjects(databaseHelper,
                "R.Reminders_Archived = 0")) {
            Reminder reminder = (Reminder) reminderObject;
            reminder.setAlarm(databaseHelper.getContext());
        }
    }

    /**
     * restoreAlarm leaves reminders whose alarm is already active untouched.
     */
    public static void restoreAlarms(DatabaseHelper databaseHelper) {
        Reminders reminders = new Reminders();
        for (BZObject reminderObject : reminders.getObjects(databaseHelper,
                "R.Reminders_Archived = 0")) {
            Reminder reminder = (Reminder) reminderObject;
            reminder.restoreAlarm(databaseHelper.getContext());
        }
    }

    public static void restoreAlarmsInThread(final DatabaseHelper databaseHelper) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    restoreAlarms(databaseHelper);
                }
            }
        });
        thread.start();
    }

    /**
     * The thread is returned unstarted, so the caller chooses when to run it; it opens its own
     * DatabaseHelper from the context.
     */
    public static Thread createRestoreAlarmsThread(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    DatabaseHelper databaseHelper = new DatabaseHelper(context);
                    restoreAlarms(databaseHelper);
                }
            }
        });
        return thread;
    }

    public static void restoreAlarmsInThread(final Context context) {
        Thread thread = createRestoreAlarmsThread(context);
        thread.start();
    }

    @Override
    protected String getTableAliasForField(String baseField) {
        // Every field is qualified with alias R, the alias the select query gives Reminders.
        return "R";
    }

    @Override
    public int getTitleId() {
        return R.string.bz_reminders;
    }

    @Override
    public boolean isSectionsSupportedForFlexAdapter(String baseField) {
        // Section grouping relies on the Sections_ID and Sections_Name columns produced by
        // getSelectQuery.
        return true;
    }
}
