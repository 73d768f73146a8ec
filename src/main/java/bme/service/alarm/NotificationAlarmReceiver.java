/*
 * Answers a notification alarm by starting a NotificationRunnable on a thread named for
 * notifications, but only when the package name matches one of three listed names; otherwise the
 * broadcast is ignored.
 */
package bme.service.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = context.getPackageName();

		if (packageName.equals("biz.velrilix.budget") || packageName.equals("biz.velrilix.budgetpro") ||
				packageName.equals("biz.velrilix.budgetdemo")) {
			NotificationRunnable mNotificationRunnable = new NotificationRunnable(context);
			Thread mNotificationThread;

			mNotificationThread = new Thread(mNotificationRunnable, "Notifications thread");
			mNotificationThread.start();
		}
	}
}
