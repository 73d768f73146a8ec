/*
 * Checks the daily event-truncation job. The job must already be pending in the scheduler, though
 * nothing in this test schedules it. Running its service must then delete an event three months
 * old, keep one a month old and log a single success event. The service finishes after onStartJob
 * returns, so the test polls the Events table for the success entry before asserting.
 */
package bme.service.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TruncateEventsServiceTest {

    @Test
    public void dailyJobDropsEventsOlderThanTwoMonthsAndLogsItself() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        boolean scheduled = false;
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            scheduled |= job.getService().getClassName().equals(TruncateEventsService.class.getName());
        }
        assertTrue("the truncation job is not scheduled", scheduled);
        addEvent(db, "three months old", -3);
        addEvent(db, "one month old", -1);

        TruncateEventsService service = Robolectric.setupService(TruncateEventsService.class);
        // true means the job carries on after onStartJob returns, which is why the loop below
        // waits for the result instead of asserting at once.
        assertTrue(service.onStartJob(null));
        String done = context.getString(R.string.successfully_done);
        // Up to 100 rounds of 50 ms, idling the main looper each time, ending early once an event
        // whose name contains the success text appears.
        for (int i = 0; i < 100 && count(db, "Events_Name LIKE ?", "%" + done + "%") == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(0, count(db, "Events_Name = ?", "three months old"));
        assertEquals(1, count(db, "Events_Name = ?", "one month old"));
        // Exactly one success entry: the run logs itself once.
        assertEquals(1, count(db, "Events_Name LIKE ?", "%" + done + "%"));
    }

    private static void addEvent(SQLiteDatabase db, String name, int months) {
        Calendar time = Calendar.getInstance();
        // months is negative, so -3 and -1 move the timestamp back three months and one month from
        // now.
        time.add(Calendar.MONTH, months);
        // Events_Time is stored as a number whose digits read year, month, day, hour, minute and
        // second. Locale.US keeps the formatted digits ASCII so Long.parseLong accepts them. The
        // type and level ids are fixed at 1.
        db.execSQL("INSERT INTO Events (Events_Name, Events_Time, EventTypes_ID, EventLevels_ID) VALUES (?, ?, 1, 1)",
                new Object[] {name, Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(time.getTime()))});
    }

    private static long count(SQLiteDatabase db, String where, String arg) {
        return DatabaseUtils.queryNumEntries(db, "Events", where, new String[] {arg});
    }
}
