/*
 * Answers an alarm broadcast by starting a ShareableRunnable on a new named thread, so onReceive
 * returns at once and the work runs off the main thread.
 */
package bme.service.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bme.service.share.ShareableRunnable;

public class CheckTunesUpdatesAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ShareableRunnable runnable = new ShareableRunnable(context);
		Thread threadTunesUpdatesRunnable = new Thread(runnable, "SMS tunes updates check");

		threadTunesUpdatesRunnable.start();
	}
}
