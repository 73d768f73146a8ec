/*
 * Runs one background exchange pass: it checks the network, finds the active profile and, if that
 * profile has exchange turned on, has DataExchange read and write packages. Each failed check is
 * recorded as an exchange event instead.
 */
package bme.service.exchange;

import android.content.Context;
import android.os.Build;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.EventTypes;
import bme.utils.io.BZNetwork;
import bme.utils.io.BZProfiles;

public class DataExchangeRunnable implements Runnable {

    private Context mContext;

    public DataExchangeRunnable(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        // A null network result and a disconnected network log the same event string; only the
        // null case adds a detail text.
        BZNetwork ni = BZNetwork.getNetworkInfo(mContext);
        DatabaseHelper conn = new DatabaseHelper(mContext);
        if (ni != null) {
            if (ni.isConnected()) {
                Profile profile = BZProfiles.getActiveProfile(conn);
                // An ID of zero or less means no active profile was found. A found profile with
                // exchange turned off ends the pass without writing any event.
                if (profile.getID() > 0) {
                    if (profile.getUseDataExchange()) {
                        DataExchange dataExchange = new DataExchange(mContext);
                        dataExchange.readWrite(false, ni);
                        // Below API level 24 the exchange alarm is set again here after each pass.
                        if (Build.VERSION.SDK_INT < 24) {
                            BZProfiles.setExchangeAlarm(mContext, true);
                        }
                    }

                } else {
                    Event.write(conn, R.string.events_active_profile_not_found, EventTypes.EVENTTYPE_EXCHANGE);
                }
            } else {
                Event.write(conn, R.string.events_network_no_connection, EventTypes.EVENTTYPE_EXCHANGE);
            }
        } else {
            Event.write(conn, R.string.events_network_no_connection, "networkInfo is null", EventTypes.EVENTTYPE_EXCHANGE);
        }
        // Reached on each branch, after any event has been written.
        conn.close();
    }
}
