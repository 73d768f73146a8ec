/*
 * Runs update on the IntentService worker thread when the notification's apply action fires. It
 * closes the notification shade, switches the notification icon to a download icon while it works,
 * and hides the notification afterwards.
 */
package bme.service.share;

import android.app.IntentService;
import android.content.Intent;

import biz.velrilix.budgetlib.R;

import bme.utils.android.BZNotifications;

public class ShareableSMSTunesUpdater extends IntentService {

	public ShareableSMSTunesUpdater() {
		super("ShareableUpdaterService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		//Закрываем шторку уведомлений после нажатия на действие
		sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		//Меняем иконку:
		BZNotifications.setIcon(this, BZNotifications.NOTIFY_SMSTUNES_UPDATED, R.drawable.ic_stat_file_download, BZNotifications.NOTIFY_SMSTUNES_UPDATED);
		ShareablePackageSMSTunes.update(this);
		BZNotifications.hide(this, BZNotifications.NOTIFY_SMSTUNES_UPDATED);
	}

}
