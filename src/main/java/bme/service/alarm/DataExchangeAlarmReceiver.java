/*
 * Answers an alarm broadcast by starting a DataExchangeRunnable on a new unnamed thread; no wake
 * lock or pending result is held here while it runs.
 */
package bme.service.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bme.service.exchange.DataExchangeRunnable;

public class DataExchangeAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		DataExchangeRunnable runnable = new DataExchangeRunnable(context);
		Thread threadDataExchangeRunnable = new Thread(runnable);

		threadDataExchangeRunnable.start();
	}
}
