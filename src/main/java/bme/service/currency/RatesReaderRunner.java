/*
 * IntentService that runs the same connectivity and profile-gated rate update as the runnable
 * variant, but on the service's worker thread. Any exception from the update is swallowed, so a
 * failed refresh produces no error to the caller.
 */
package bme.service.currency;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Profile;
import bme.utils.io.BZNetwork;

public class RatesReaderRunner extends IntentService {
	
	public RatesReaderRunner() {
		// IntentService uses this string to name its worker thread.
		super("RatesReaderService");
	}
	
	public void runRatesReaderService(Context context) {
		BZNetwork cm = BZNetwork.getNetworkInfo(context);
		// Without a connection nothing is opened or fetched, so offline runs are no-ops.
		if (cm != null && cm.isConnected()) {
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			try {
				Profile activeCurrentProfiles = new Profile();
				if (activeCurrentProfiles.findByCondition(dbHelper, "Profiles_Active = 1")) {
					// An update runs only for an active profile, found by Profiles_Active = 1,
					// whose flag matches the connected network type. Wi-Fi takes precedence over
					// mobile.
					if (cm.isWiFiNetworkConnected() && activeCurrentProfiles.getLoadExhangeRatesWhenWiFiConnection()) {
						new ExchangeRatesUpdater().updateRates(context, null);
					} else if (cm.isMobileNetworkConnected() && activeCurrentProfiles.getLoadExhangeRatesWhenOtherConnection()) {
						new ExchangeRatesUpdater().updateRates(context, null);
					}
				}
			} finally {
				dbHelper.close();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// The service itself serves as the Context for network checks, database access and the
			// updater.
			runRatesReaderService(this);
		} catch (Exception e) {
			// Update failures are ignored silently
		}
	}
}
