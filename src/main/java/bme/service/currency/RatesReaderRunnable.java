/*
 * Runnable that triggers an exchange-rate update only when the device is online and the active
 * profile allows loading over the current connection type. The database helper is opened just for
 * the profile lookup and closed in all cases.
 */
package bme.service.currency;

import android.content.Context;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Profile;
import bme.utils.io.BZNetwork;

public class RatesReaderRunnable implements Runnable {
	private final Context mContext;
	public RatesReaderRunnable(Context cnt){
		mContext = cnt;
	}

	@Override
	public void run() {
		runRatesReaderService();
	}
	
	public void runRatesReaderService() {
		BZNetwork cm = BZNetwork.getNetworkInfo(mContext);
		if (cm != null && cm.isConnected()) {
			DatabaseHelper dbHelper = new DatabaseHelper(mContext);
			try {
				Profile activeCurrentProfiles = new Profile();
				if (activeCurrentProfiles.findByCondition(dbHelper, "Profiles_Active = 1")) {
					// Wi-Fi is checked first. If Wi-Fi is up but its flag is off, control falls
					// through to the mobile check, so a device on both networks can still update
					// by the mobile rule.
					if (cm.isWiFiNetworkConnected() && activeCurrentProfiles.getLoadExhangeRatesWhenWiFiConnection()) {
						new ExchangeRatesUpdater().updateRates(mContext, null);
					} else if (cm.isMobileNetworkConnected() && activeCurrentProfiles.getLoadExhangeRatesWhenOtherConnection()) {
						new ExchangeRatesUpdater().updateRates(mContext, null);
					}
				}
			} finally {
				// Closing in finally releases the database even if the profile lookup or the
				// update throws.
				dbHelper.close();
			}
		}
	}
	
}
