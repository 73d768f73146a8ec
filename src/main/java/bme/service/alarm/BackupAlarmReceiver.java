/*
 * Handles a backup alarm broadcast by running a BackupWriterRunnable on a new thread, but only
 * under one of three listed package names; any other name makes it do nothing.
 */
package bme.service.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackupAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = context.getPackageName();

		if (packageName.equals("biz.velrilix.budget") || packageName.equals("biz.velrilix.budgetpro") ||
				packageName.equals("biz.velrilix.budgetdemo")) {
			BackupWriterRunnable runnable = new BackupWriterRunnable(context);

			// Both flags are off by default; here the partial wake lock keeps the CPU running
			// after onReceive returns, and a new backup alarm is set for the active profile.
			runnable.setWakeLock(true);
			runnable.setNewAlarm(true);
			Thread threadBackupWriterRunnable = new Thread(runnable);

			threadBackupWriterRunnable.start();
		}
	}
}
