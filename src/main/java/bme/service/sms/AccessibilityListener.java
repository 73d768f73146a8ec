/*
 * Forwards the text of notifications seen through accessibility events to
 * NotificationReceiverJobIntentService for background handling. onServiceConnected subscribes only
 * to notification state changes. onAccessibilityEvent then turns each event carrying a
 * Notification into an Intent with source code, post time, package and extracted text, and
 * enqueues it as work.
 */
package bme.service.sms;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;

public class AccessibilityListener extends AccessibilityService {
	
	/**
	 * These source codes differ from NotificationListener.SOURCE_NOTIFICATION (1), so the
	 * EXTRA_SOURCE value tells which path produced an Intent.
	 */
	public static final int SOURCE_ACCESSIBILITY_TOAST = 3;
	public static final int SOURCE_ACCESSIBILITY_NOTIFICATION = 2;
	
	public void onAccessibilityEvent(AccessibilityEvent event) {
		switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED: 
				// Обрабатываем изменения состояния уведомлений. Видимо, показ уведомления 
				Parcelable parcelable = event.getParcelableData();
				// Events whose parcelable data is missing or is not a Notification are dropped
				// without enqueuing anything.
				if (parcelable instanceof Notification) {
					Notification notification = (Notification) parcelable;
					Intent intent = new Intent(this, NotificationReceiverJobIntentService.class);
					
					ArrayList<String> textList = new ArrayList<String>();
					// getText fills textList and also returns a string; both are sent as separate
					// extras.
					String text = NotificationTextExtractor.getText(this, notification, textList);
					
					intent.putExtra(NotificationConstants.EXTRA_SOURCE, SOURCE_ACCESSIBILITY_NOTIFICATION);
					intent.putExtra(NotificationConstants.EXTRA_TIME, notification.when);
					// The package name is converted to a String so it matches the extra type
					// NotificationListener sends.
					intent.putExtra(NotificationConstants.EXTRA_PACKAGE_NAME, event.getPackageName().toString());
					intent.putExtra(NotificationConstants.EXTRA_TEXT, text);
					intent.putExtra(NotificationConstants.EXTRA_TEXT_PARTS, textList);
					JobIntentService.enqueueWork(this, NotificationReceiverJobIntentService.class, NotificationReceiverJobIntentService.JOB_ID, intent);
			    }
				break;
			default:
				break;
		}	    
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	public void onServiceConnected() {
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		// Only this event type is requested, which matches the single case handled in
		// onAccessibilityEvent.
		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		// FEEDBACK_ALL_MASK needs API 14; older releases get the generic feedback type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
		} else {
			info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		}
		// Events of the same type are delivered at most once per 100 ms.
		info.notificationTimeout = 100;
		this.setServiceInfo(info);
	}
}
