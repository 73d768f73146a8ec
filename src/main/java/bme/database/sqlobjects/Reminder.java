/*
 * Stores a recurring reminder in the Reminders table and keeps an AlarmManager broadcast to
 * ReminderAlarmReceiver in step with it. The stored time and the linked permanent type (day
 * period, month period and selected weekdays) feed getNextDate, which rolls the time forward past
 * the present. setAlarm schedules that moment; afterSave sets or cancels the alarm according to
 * the archived flag, and afterDelete cancels it. mPermanentType must hold loaded values before a
 * next date is computed, so afterSave and the list summary both select it from the database first.
 */
package bme.database.sqlobjects;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.text.format.DateUtils;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.BZEditableAdapter;
import bme.database.adapters.BZFlexibleListAdapter;
import bme.database.adapters.DatabaseHelper;
import bme.database.filter.BZFilters;
import bme.database.sqlbase.BZNamedObject;
import bme.database.virtualobjects.EventTypes;
import bme.database.virtualobjects.ListViews;
import bme.database.virtualobjects.WeekDay;
import bme.service.alarm.ReminderAlarmReceiver;
import bme.utils.io.BZProfiles;
import bme.utils.strings.BZStringBuilder;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

public class Reminder extends BZNamedObject {
    /**
     * Base moment of the reminder; the hour and minute of each computed occurrence come from the
     * date handed to getNextDate, which by default is this one.
     */
    private Calendar mTime;
    private ListViewSetting mListViewSetting;
    /**
     * Recurrence source for getNextDate; its periods are only meaningful after selectID has loaded
     * the row.
     */
    private PermanentType mPermanentType;

    public Reminder() {
        setTableName("Reminders");
        mTime = Calendar.getInstance();
        mListViewSetting = new ListViewSetting();
        mPermanentType = new PermanentType();
    }

    @Override
    protected void initDBFieldsMap(LinkedHashMap<String, String> result) {
        super.initDBFieldsMap(result);
        result.put("mTime", "Reminders_Time");
        result.put("mListViewSetting", "ListViewSettings_ID");
        result.put("mPermanentType", "PermanentTypes_ID");
    }

    @Override
    protected void initFields(Context context, String mode, LinkedHashMap<String, String> result) {
        result.clear();
        if (mode.equals("edit")) {
            result.put("mTime", context.getString(R.string.start_date));
            result.put("mPermanentType", context.getString(R.string.bz_permanent_type));
            result.put("mName", context.getString(R.string.name));
            result.put("mListViewSetting", context.getString(R.string.bz_listviewsetting));
            result.put("mArchived", context.getString(R.string.archived));
        }
    }

    @Override
    protected void getContentValues(ContentValues values) {
        super.getContentValues(values);
        // Writes the time as 14 digits in local time, e.g. a moment at 14:05:09 ends in "140509";
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        values.put(mTableName + "_Time", dateFormat.format(mTime.getTime()));
    }

    @Override
    protected void getContentValues(ContentValues values, ArrayList<String> modifiedAttributes) {
        super.getContentValues(values, modifiedAttributes);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The time column is added only when mTime is listed as modified or the whole object
        // counts as modified, so other partial updates leave it untouched.
        if ((modifiedAttributes.indexOf("mTime") != -1) || isAllFieldsModified()) {
            values.put(mTableName + "_Time", dateFormat.format(mTime.getTime()));
        }
    }

    @Override
    protected String getSelectQuery(long value) {
        String query = null;
        if (!mTableName.isEmpty()) {
            query =
                    "SELECT R.Reminders_ID,       R.Reminders_Name," +
                            "\t\tR.Reminders_Time, " +
                            "\t\tR.Reminders_Archived," +
                            "\t\tR.ListViewSettings_ID, " +
                            "\t\tR.PermanentTypes_ID " +
                            " FROM Reminders R " +
                            "WHERE R.Reminders_ID = " + value;
        }
        return query;
    }

    public Calendar getDate() {
        return mTime;
    }

    /**
     * Note the argument order: the result is first minus second in whole days, truncated toward
     * zero, so 36 hours gives 1 and minus 36 hours gives -1.
     */
    private long daysDiff(long second, long first) {
        return (long) ((double) (first - second) / (1000.0 * 60 * 60 * 24));
    }

    /**
     * Counts month boundaries only and ignores the day, so going from the 31st of one month to the
     * 1st of the next gives 1.
     */
    private int monthsDiff(Calendar first, Calendar second){
        return (second.get(Calendar.YEAR) - first.get(Calendar.YEAR)) * 12
                + (second.get(Calendar.MONTH) - first.get(Calendar.MONTH));
    }

    public Calendar getNextDate() {
        return getNextDate(mTime);
    }

    /**
     * Weekday IDs take priority and use the day period; with no weekdays the month period is
     * applied, then the day period. A zero period skips its branch, so with nothing set the date
     * comes back unchanged apart from the field copy at the end. checkDate itself is not modified.
     */
    public Calendar getNextDate(Calendar checkDate) {
        Calendar nextDate = (Calendar)checkDate.clone();
        Calendar now = Calendar.getInstance();

        int days = mPermanentType.getDays();
        WeekDay weekDays = mPermanentType.getWeekDay();
        int months = mPermanentType.getMonths();
        ArrayList<Long> IDs = weekDays.getIDsAsArrayList();

        // Positive only when checkDate lies at least a whole day before now; a future date gives
        // zero or less and no jump is made.
        int diff = (int) daysDiff(nextDate.getTimeInMillis(), now.getTimeInMillis());

        if (IDs.size() > 0) {
            // WeekDays.
            if (days > 0) {
                if (diff > 0) {
                    // Jumps whole periods without passing now: days = 7 and diff = 10 adds 7,
                    // leaving the date 3 days behind now, still within one period.
                    nextDate.add(Calendar.DAY_OF_YEAR, (diff / days) * days);
                }
                // 10 exceeds any gap inside one week (at most 6), so the first later weekday
                // always replaces it; -1 marks that no later or earlier day was found.
                int nextDiff    = 10;
                int prevDiff    = -1;
                long nextDay    = -1;
                long prevDay    = -1;
                Calendar checkDay = (Calendar)nextDate.clone();

                // Setting DAY_OF_WEEK stays in the same calendar week, so each selected day counts
                // as later or earlier than nextDate; nextDate's own day counts as later while it is
                // not yet past. The nearest later day wins; otherwise the earliest day of that week
                // is kept.
                for (long weekDay : IDs) {
                    // The IDs are used directly as Calendar.DAY_OF_WEEK values, and checkDay keeps
                    // nextDate's time of day, so only the day moves.
                    checkDay.set(Calendar.DAY_OF_WEEK, (int)weekDay);

                    if (checkDay.after(nextDate) || (!checkDay.before(nextDate) && !nextDate.before(now))) {
                        int curDiff = (int) daysDiff(nextDate.getTimeInMillis(),
                                checkDay.getTimeInMillis());
                        if ((curDiff >= 0) && (nextDiff > curDiff)) {
                            nextDiff = curDiff;
                            nextDay = weekDay;
                        }
                    } else {
                        int curDiff = (int) daysDiff(checkDay.getTimeInMillis(),
                                nextDate.getTimeInMillis());
                        if ((curDiff >= 0) && (prevDiff < curDiff)) {
                            prevDiff = curDiff;
                            prevDay = weekDay;
                        }
                    }
                }
                // With nextDate on a Wednesday and Monday and Friday selected, Friday is 2 days
                // later and wins. With only Monday selected, that week's Monday is earlier, so the
                // date becomes that Monday plus the period, with 7 days the following Monday.
                if (nextDay > 0) {
                    nextDate.set(Calendar.DAY_OF_WEEK, (int) nextDay);
                } else if (prevDay > 0) {
                    nextDate.set(Calendar.DAY_OF_WEEK, (int) prevDay);
                    nextDate.add(Calendar.DAY_OF_YEAR, days);
                }
                // A chosen weekday still behind now is searched again from that day, as long as
                // each step moves forward.
                if (nextDate.before(now) && nextDate.after(checkDate)) {
                    return getNextDate(nextDate);
                }
            }
        } else {
            // Month.
            if (months > 0) {
                // Month example: months = 3, date on the 15th four months before now's month, now
                // past the 15th: monthDiff 4 adds 3, which still lies before now, so 3 more give
                // the 15th two months ahead.
                int monthDiff = monthsDiff(nextDate, now);
                if (monthDiff > 0) {
                    nextDate.add(Calendar.MONTH, (monthDiff / months) * months);
                }
                if (nextDate.before(now)) {
                    nextDate.add(Calendar.MONTH,months);
                }
            }

            // Days.
            if (days > 0) {
                // diff was measured from checkDate before any month jump. Day example: days = 10,
                // date 25 days back: adds 20, now 5 days back, then adds 10 to land 5 days ahead.
                if (diff > 0) {
                    nextDate.add(Calendar.DAY_OF_YEAR, (diff / days) * days);
                }
                if (nextDate.before(now)) {
                    nextDate.add(Calendar.DAY_OF_YEAR, days);
                }
            }
        }

        // The result is a fresh Calendar from the clock with nextDate's year, month, day, hour and
        // minute copied in and milliseconds cleared.
        now.set(Calendar.YEAR, nextDate.get(Calendar.YEAR));
        now.set(Calendar.MONTH, nextDate.get(Calendar.MONTH));
        now.set(Calendar.DAY_OF_MONTH, nextDate.get(Calendar.DAY_OF_MONTH));
        now.set(Calendar.HOUR_OF_DAY, nextDate.get(Calendar.HOUR_OF_DAY));
        now.set(Calendar.MINUTE, nextDate.get(Calendar.MINUTE));
        now.set(Calendar.MILLISECOND,0);

        return  now;
    }

    /**
     * Builds the list row text: list view name, list view setting name, then the formatted next
     * date. It returns an empty string when no cursor is returned or no row matches.
     */
    private String getSummary(Context context, DatabaseHelper helper) {
        StringBuilder str = new StringBuilder();
        String query = " SELECT " +
                "\t\tLVS.ListViewSettings_Name," +
                "\t\tLVS.ListViews_ID," +
                "\t\tR.Reminders_Time," +
                "\t\tR.PermanentTypes_ID  " +
                " FROM Reminders R " +
                "        JOIN ListViewSettings LVS " +
                "             ON LVS.ListViewSettings_ID = R.ListViewSettings_ID" +
                " WHERE R.Reminders_ID = " + getID();
        Cursor cursor = getCursor(helper, query, new String[0]);
        if (cursor != null  ) {
            if (cursor.moveToFirst()) {
                BZStringBuilder.add(str,
                        ListViews.getListViewName(context,cursor.getInt(1)));
                BZStringBuilder.add(str, cursor.getString(0));
                Calendar calendar = Calendar.getInstance();
                try {
                    // On a parse failure the calendar keeps the current time, so the next date is
                    // computed from now.
                    calendar.setTime(helper.getDatabaseDateTimeFormat().parse(cursor.getString(2)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Loads the reminder's recurrence into this object's own mPermanentType, which
                // getNextDate reads; the row's field is replaced as a side effect.
                mPermanentType.selectID(helper, cursor.getLong(3));
                BZStringBuilder.add(str, DateUtils.formatDateTime(context,
                        getNextDate(calendar).getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_TIME |
                        DateUtils.FORMAT_SHOW_WEEKDAY |
                        DateUtils.FORMAT_SHOW_YEAR |
                        DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_ABBREV_WEEKDAY |
                        DateUtils.FORMAT_NUMERIC_DATE));
            }
            cursor.close();
            // The database is closed only when a cursor was obtained.
            closeDatabase(helper);
        }
        return str.toString();
    }

    @Override
    protected String getFlexSummary(Context context, FlexibleAdapter flexibleAdapter) {
        BZFlexibleListAdapter objectAdapter = (BZFlexibleListAdapter) flexibleAdapter;
        return getSummary(context, objectAdapter.getDatabaseHelper());
    }

    public ListViewSetting getListViewSetting() {
        return mListViewSetting;
    }

    @Override
    protected void afterSave(DatabaseHelper helper, boolean result) {
        // Only rows that already have an ID get an alarm change. An unloaded permanent type is
        // selected by its ID so getNextDate sees real periods and not empty ones.
        if (getID() > 0) {
            if (getArchived()) {
                cancelAlarm(helper.getContext());
            } else {
                if (!mPermanentType.getSelectedFromDB()) {
                    mPermanentType.selectID(helper, mPermanentType.getID());
                }
                setAlarm(helper.getContext());
            }
        }
    }

    @Override
    protected void afterDelete(Context context) {
        cancelAlarm(context);
    }

    public void restoreAlarm(Context context) {
        setAlarm(context, false);
    }

    public void setAlarm(Context context) {
        setAlarm(context, true);
    }

    /**
     * With showMessage false, the alarm is set only when BZProfiles reports none active for this
     * ID; true always reschedules. If the next date is not after now, nothing is scheduled or
     * logged.
     */
    public void setAlarm(Context context, boolean showMessage) {
        if (!BZProfiles.isAlarmActive(context, ReminderAlarmReceiver.class, (int) getID()) ||
                (showMessage)) {
            Calendar nextDate = getNextDate();
            if (Calendar.getInstance().before(nextDate)) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context, ReminderAlarmReceiver.class);
                alarmIntent.putExtra("id", this.getID());
                // The request code is the ID cut to int. FLAG_UPDATE_CURRENT refreshes the extras
                // of a matching PendingIntent, so scheduling again replaces this reminder's alarm
                // rather than adding a second one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, (int)getID(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // From KitKat on, the alarm may fire anywhere inside a 15-minute window
                    // starting at the next date; older versions get the exact time.
                    alarmManager.setWindow(AlarmManager.RTC_WAKEUP,
                            nextDate.getTimeInMillis(),
                            AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            nextDate.getTimeInMillis(), pendingIntent);
                }
                Event.write(context, R.string.events_alarm_set_on_at,
                        DateUtils.formatDateTime(context, nextDate.getTimeInMillis(),
                                DateUtils.FORMAT_SHOW_TIME |
                                        DateUtils.FORMAT_SHOW_YEAR |
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_NUMERIC_DATE) +
                                ", " + getName(), EventTypes.EVENTTYPE_REPORT_REMINDERS);
            }
        }
    }

    public void cancelAlarm(Context context) {
        // Matching ignores extras, so an Intent without the "id" extra and with the same request
        // code finds the PendingIntent that setAlarm registered.
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, (int) getID(),
                        new Intent(context, ReminderAlarmReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
            Event.write(context, R.string.events_alarm_set_off, getName(),
                    EventTypes.EVENTTYPE_REPORT_REMINDERS);
        }
    }

    private void updateSummary(BZEditableAdapter objectAdapter) {
        // Loads the selected list view setting, then shows its list view's name as the summary of
        // that field.
        fastSelect(mListViewSetting, objectAdapter.getDatabaseHelper());
        long listViewID = mListViewSetting.getListView().getID();
        objectAdapter.showSummary("mListViewSetting",
                ListViews.getListViewName(objectAdapter.getContext(), listViewID));

    }

    @Override
    public void afterFieldChanged(BZEditableAdapter objectAdapter,
                                  String attributeName) {

        // No refresh happens while hasIDs() is true.
        if (hasIDs()) {
            return;
        }
        if (attributeName.equals("mListViewSetting")) {
            updateSummary(objectAdapter);
        }
    }

    @Override
    public void afterViewCreate(BZEditableAdapter objectAdapter) {
        super.afterViewCreate(objectAdapter);
        updateSummary(objectAdapter);
    }

    @Override
    protected BZFilters improveParentFilters(DatabaseHelper helper,
                                             String attributeName,
                                             BZFilters filters) {
        // An empty filter set places no restriction on parent choices.
        return new BZFilters();
    }

    @Override
    public int getTypeTitleId() {
        return R.string.bz_reminder;
    }

    @Override
    protected boolean isArchivable() {
        return true;
    }
}
