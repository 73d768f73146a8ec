/*
 * Receives each notification posted to the status bar and forwards it to
 * NotificationReceiverJobIntentService. It fills the same extras as the accessibility path, tagged
 * with its own source code. Removals are ignored.
 */
package bme.service.sms;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;

public class NotificationListener extends NotificationListenerService {
	public NotificationListener() {
		super();
	}

	public void onCreate() {
		super.onCreate();
	}

	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Value 1 is distinct from the accessibility codes 2 and 3.
	 */
	public static final int SOURCE_NOTIFICATION = 1;

	public void onNotificationPosted(StatusBarNotification sbn) {
		Notification notification = sbn.getNotification();
		
		Intent intent = new Intent(this, NotificationReceiverJobIntentService.class);

		ArrayList<String> textList = new ArrayList<String>();
		String text = NotificationTextExtractor.getText(this, notification, textList);
		
		intent.putExtra(NotificationConstants.EXTRA_SOURCE, SOURCE_NOTIFICATION);
		intent.putExtra(NotificationConstants.EXTRA_TIME, notification.when);
		// sbn.getPackageName() is already a String, so no conversion is needed here.
		intent.putExtra(NotificationConstants.EXTRA_PACKAGE_NAME, sbn.getPackageName());
		intent.putExtra(NotificationConstants.EXTRA_TEXT, text);
		intent.putExtra(NotificationConstants.EXTRA_TEXT_PARTS, textList);
		
		// Uses the same JOB_ID as the accessibility path, so both sources feed one job queue.
		JobIntentService.enqueueWork(this, NotificationReceiverJobIntentService.class, NotificationReceiverJobIntentService.JOB_ID, intent);
	}

	public void onNotificationRemoved(StatusBarNotification sbn) {
	}
}
