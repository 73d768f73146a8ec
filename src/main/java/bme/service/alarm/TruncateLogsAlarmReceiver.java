/*
 * Answers an alarm broadcast by calling Events.truncateLog on a separate named thread, so
 * onReceive returns without waiting; no wake lock or pending result is held while the log is
 * truncated.
 */
package bme.service.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bme.database.sqlobjects.Events;

public class TruncateLogsAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		TruncateLogsRunnable mRunnable = new TruncateLogsRunnable(context);
		Thread mTruncateLogsThread = new Thread(mRunnable, "Truncate logs thread");

		mTruncateLogsThread.start();
	}

	class TruncateLogsRunnable implements Runnable {
		private Context mContext;

		public TruncateLogsRunnable(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public void run() {
			Events.truncateLog(mContext);
		}
	}
}
