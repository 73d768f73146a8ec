/*
 * Runs one exchange cycle. When the network and profile allow it and a day has passed since the
 * last save, it hands the tune package to save2HTTP, stamps the save time, checks the server for
 * updates and logs success; otherwise it logs that the service is not allowed.
 */
package bme.service.share;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.sqlobjects.Event;
import bme.database.virtualobjects.EventTypes;

public class ShareableRunnable implements Runnable {

	private Context mContext; 

	public ShareableRunnable(Context context){
		mContext = context;
	}
	
	@Override
	public void run() {
		if (ShareablePackageSMSTunes.isExchangeAllowed(mContext)){
			if (ShareablePackageSMSTunes.isSaveAllowed(mContext)){
				new ShareablePackageSMSTunes(mContext).save2HTTP();
				// The stamp is taken right after save2HTTP returns, so a cycle within the next 24
				// hours skips all three steps.
				ShareablePackageSMSTunes.setLastSaveDateInMillis(mContext);
				ShareablePackageSMSTunes.checkUpdatesAndNotify(mContext);
				Event.write(mContext, R.string.successfully_done, EventTypes.EVENTTYPE_CHECK_TUNES_UPDATES);
			}
			else{
				//Не разрешена работа службы.
				Event.write(mContext, R.string.events_service_not_allowed, EventTypes.EVENTTYPE_CHECK_TUNES_UPDATES);
			}
		}
		else{
			//Не разрешена работа службы.
			Event.write(mContext, R.string.events_service_not_allowed, EventTypes.EVENTTYPE_CHECK_TUNES_UPDATES);
		}
	}
}
