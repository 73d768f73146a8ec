/*
 * Broadcasts BOOT_COMPLETED and checks, through the shadow AlarmManager, which alarms the app
 * sets. Reminders and their saved report settings are inserted with SQL. alarmFor finds a
 * scheduled alarm by its receiver class and "id" extra. The alarms are set on a background thread,
 * so each test polls the main looper until the expected alarm appears. The first test also fires
 * the reminder's alarm and waits for its report notification.
 */
package bme.service.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import bme.database.adapters.DatabaseHelper;
import bme.service.ServiceTestData;
import bme.service.alarm.NotificationAlarmReceiver;
import bme.service.alarm.ReminderAlarmReceiver;
import bme.utils.android.BZNotifications;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void bootSetsAlarmsOfActiveRemindersAndPaymentsAndAFiredReminderShowsItsReport() throws Exception {
        ServiceTestData.addTransaction(mContext, Calendar.getInstance(), -12.5, false, "lunch");
        SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();
        // Turning payment notifications on is what the payment alarm check below relies on.
        db.execSQL("UPDATE Profiles SET Profiles_UsePaymentNotifications = ?", new Object[] {1});
        // a saved turnovers report (list view 7) behind a daily reminder, and an archived one
        db.execSQL("INSERT INTO ListViewSettings (ListViewSettings_Name, ListViews_ID, Periods_ID, ListViewSettings_Filters, ListViewSettings_Extras)"
                + " VALUES (?, ?, ?, ?, ?)", new Object[] {"Turnovers", 7, 0, "", "{}"});
        // Both reminders point at the same report settings row; only the archived flag differs, 0
        // or 1.
        long daily = addReminder(db, "Daily turnovers", 0);
        long archived = addReminder(db, "Old turnovers", 1);

        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // the reminders are rescheduled on a background thread
        ShadowAlarmManager.ScheduledAlarm reminderAlarm = null;
        // This polls up to 100 times, 50 ms apart, so about 5 s, and stops as soon as the alarm
        // shows up.
        for (int i = 0; i < 100 && reminderAlarm == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            reminderAlarm = alarmFor(ReminderAlarmReceiver.class, daily);
        }
        assertNotNull("no alarm for the active reminder", reminderAlarm);
        // The stored reminder time is in the past, so a future trigger shows the daily repeat was
        // carried forward.
        assertTrue(reminderAlarm.triggerAtTime > System.currentTimeMillis());
        // An archived reminder gets no alarm at all.
        assertNull(alarmFor(ReminderAlarmReceiver.class, archived));
        // The id 0 passed here also matches an intent with no "id" extra, because getLongExtra
        // falls back to 0.
        assertNotNull("no payment notifications alarm", alarmFor(NotificationAlarmReceiver.class, 0));

        // when the alarm goes off the reminder's report is shown
        mAlarms.fireAlarm(reminderAlarm);
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // The report notification's ID is NOTIFY_REPORT plus the reminder ID narrowed to int.
            shown = shadowOf(manager).getNotification(BZNotifications.NOTIFY_REPORT + (int) daily);
        }
        assertNotNull("the reminder was not shown", shown);
        assertEquals("Daily turnovers", shadowOf(shown).getContentTitle().toString());
    }

    /**
     * Inserts a reminder for the newest ListViewSettings row with the repeat type whose Days is 1
     * and Months is 0. Reminders_Time is a yyyyMMddHHmmss number. The method returns
     * MAX(Reminders_ID), which is the row just inserted.
     */
    private static long addReminder(SQLiteDatabase db, String name, int archived) {
        db.execSQL("INSERT INTO Reminders (Reminders_Name, Reminders_Time, Reminders_Archived, ListViewSettings_ID, PermanentTypes_ID)"
                + " VALUES (?, ?, ?, (SELECT MAX(ListViewSettings_ID) FROM ListViewSettings),"
                + " (SELECT PermanentTypes_ID FROM PermanentTypes WHERE PermanentTypes_Days = 1 AND PermanentTypes_Months = 0))",
                new Object[] {name, 20240101090000L, archived});
        return android.database.DatabaseUtils.longForQuery(db, "SELECT MAX(Reminders_ID) FROM Reminders", null);
    }

    /**
     * Walks every scheduled alarm and reads the intent saved in its PendingIntent. It returns the
     * first alarm whose component class is receiver and whose "id" extra equals id (0 when the
     * extra is absent), or null if none match.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver, long id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())
                    && intent.getLongExtra("id", 0) == id) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void bootSetsAWeeklyReminderStartedWeeksAgoToItsNextWeekday() throws Exception {
        SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();
        db.execSQL("INSERT INTO ListViewSettings (ListViewSettings_Name, ListViews_ID, Periods_ID, ListViewSettings_Filters, ListViewSettings_Extras)"
                + " VALUES (?, ?, ?, ?, ?)", new Object[] {"Turnovers", 7, 0, "", "{}"});
        // every week on the weekday it was started, three weeks and an hour ago
        Calendar start = Calendar.getInstance();
        // Going 21 days back keeps today's weekday, and the extra hour back puts the time of day
        // behind now. Three weeks on is therefore already past, and the next run is seven days
        // ahead on start's weekday. If the hour crosses midnight, start falls on the day before,
        // and the assertion compares against start's own weekday anyway.
        start.add(Calendar.DATE, -21);
        start.add(Calendar.HOUR_OF_DAY, -1);
        // The weekly repeat type is restricted to start's Calendar DAY_OF_WEEK, a number from 1
        // for Sunday to 7 for Saturday.
        db.execSQL("UPDATE PermanentTypes SET PermanentTypes_WeekDays = ? WHERE PermanentTypes_Days = 7 AND PermanentTypes_Months = 0",
                new Object[] {String.valueOf(start.get(Calendar.DAY_OF_WEEK))});
        db.execSQL("INSERT INTO Reminders (Reminders_Name, Reminders_Time, Reminders_Archived, ListViewSettings_ID, PermanentTypes_ID)"
                + " VALUES (?, ?, 0, (SELECT MAX(ListViewSettings_ID) FROM ListViewSettings),"
                + " (SELECT PermanentTypes_ID FROM PermanentTypes WHERE PermanentTypes_Days = 7 AND PermanentTypes_Months = 0))",
                new Object[] {"Weekly turnovers", Long.parseLong(new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US).format(start.getTime()))});
        long weekly = android.database.DatabaseUtils.longForQuery(db, "SELECT MAX(Reminders_ID) FROM Reminders", null);

        mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm reminderAlarm = null;
        for (int i = 0; i < 100 && reminderAlarm == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            reminderAlarm = alarmFor(ReminderAlarmReceiver.class, weekly);
        }

        assertNotNull("no alarm for the weekly reminder", reminderAlarm);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(reminderAlarm.triggerAtTime);
        assertTrue(reminderAlarm.triggerAtTime > System.currentTimeMillis());
        assertEquals(start.get(Calendar.DAY_OF_WEEK), next.get(Calendar.DAY_OF_WEEK));
    }
}
