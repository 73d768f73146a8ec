/*
 * Checks the daily payment notification. Planned and unplanned transactions are seeded, all are
 * tied to one recurring transaction that has notify set, and the receiver is called directly. The
 * shadow NotificationManager then shows what was posted. The profile's payment notification flag
 * is off for the first run and set to on before the second.
 */
package bme.service.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import bme.database.adapters.DatabaseHelper;
import bme.service.ServiceTestData;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmReceiverTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager mNotifications =
            shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));

    /** The daily alarm's intent reaches its receiver, which notifies on a thread of its own. */
    private void alarmGoesOff() throws InterruptedException {
        new NotificationAlarmReceiver().onReceive(mContext, new Intent(mContext, NotificationAlarmReceiver.class));
        // The receiver posts from a thread named "Notifications thread". Joining each live thread
        // of that name, for up to 20 s each, waits until posting is done. If no such thread is
        // running, the loop returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Notifications thread")) {
                thread.join(20000);
            }
        }
    }

    @Test
    public void plannedExpensesOfTodayAndTheNextDaysAreNotifiedOnlyWhenTheProfileAsks() throws Exception {
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DAY_OF_YEAR, 2);
        Calendar inFiveDays = Calendar.getInstance();
        inFiveDays.add(Calendar.DAY_OF_YEAR, 5);
        // The seeded rows are: planned -40 today, planned -10 in two days, planned -7 in five
        // days, and an unplanned -5 today.
        ServiceTestData.addTransaction(mContext, Calendar.getInstance(), -40, true, "rent");
        ServiceTestData.addTransaction(mContext, inTwoDays, -10, true, "phone");
        ServiceTestData.addTransaction(mContext, inFiveDays, -7, true, "later than the three days asked");
        ServiceTestData.addTransaction(mContext, Calendar.getInstance(), -5, false, "already paid");
        // all of them come from a recurring transaction that asks to be notified
        SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();
        // The bound values are a value of -10, PermanentTypes_ID 2 and Notify 1. The account is
        // the one with the lowest ID.
        db.execSQL("INSERT INTO PermanentTransactions (PermanentTransactions_Value, Accounts_ID, PermanentTypes_ID,"
                + " PermanentTransactions_Notify) VALUES (?, (SELECT MIN(Accounts_ID) FROM Accounts), ?, ?)", new Object[] {-10, 2, 1});
        // With no WHERE clause, every transaction is linked to the recurring row just inserted.
        db.execSQL("UPDATE Transactions SET PermanentTransactions_ID = (SELECT MAX(PermanentTransactions_ID) FROM PermanentTransactions)");

        alarmGoesOff();
        // The profile flag is still off, so nothing is posted even though the recurring
        // transaction asks to notify.
        assertEquals(0, mNotifications.size());

        db.execSQL("UPDATE Profiles SET Profiles_UsePaymentNotifications = ?", new Object[] {1});
        alarmGoesOff();

        // The expenses notification uses ID 1, and the income check below looks at ID 2.
        Notification expenses = mNotifications.getNotification(1);
        assertEquals("Planned expenses, USD", shadowOf(expenses).getContentTitle().toString());
        String text = shadowOf(expenses).getContentText().toString();
        // The expected text is today's planned -40, and "soon" only the -10 from two days out. The
        // five-day row and the unplanned -5 are left out. The regex accepts a dot or a comma as
        // the decimal separator, whichever the locale uses.
        assertTrue(text, text.matches("today -40[.,]00, soon -10[.,]00"));
        assertNull("no planned income, no income notification", mNotifications.getNotification(2));
    }
}
