/*
 * Handles a reminder alarm on a worker thread: the id extra picks the reminder, ReportRunner shows
 * it, and a reminder that still has a positive id and is not archived gets its alarm set again.
 */
package bme.service.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import bme.database.sqlobjects.Reminder;
import bme.service.reports.ReportRunner;

public class ReminderAlarmReceiver extends BroadcastReceiver {
	/**
	 * Kept in a field so the inner runnable can finish the broadcast once its work is done.
	 */
	private PendingResult mPendingResult;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast, and the alarm's wake lock with it, is held until the thread finishes it.
		mPendingResult = goAsync();
		// A missing id gives 0, which the runnable skips, though it still finishes the broadcast.
		long mNotificationsID = intent.getLongExtra("id", 0);
		ReportingRunnable mReportingRunnable = new ReportingRunnable(context, mNotificationsID);
		Thread mRemindingThread = new Thread(mReportingRunnable, "Reporting notifications thread");

		mRemindingThread.start();
	}

	class ReportingRunnable implements Runnable {
		private final Context mContext;
		private final long mNotificationsId;

		public ReportingRunnable(Context context, long notificationsId) {
			this.mContext = context;
			mNotificationsId = notificationsId;
		}

		@Override
		public void run() {
			if (mNotificationsId > 0) {
				PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BudgetBlitz:Reminding service running");
				wakeLock.acquire(30 * 60 * 1000L);

				try {
					Reminder reminder = ReportRunner.showReminder(mContext, mNotificationsId);

					if (reminder.getID() > 0 && !reminder.getArchived())
						reminder.setAlarm(mContext);

				} catch (Exception e) {
					e.printStackTrace();
				}

				wakeLock.release();
			}
			mPendingResult.finish();
		}
	}
}
