/*
 * Reacts to each broadcast it receives by starting background work with the given context,
 * returning without waiting for any of it. On Android versions before N it also starts the rates
 * reader service and a cloud sync thread. On every version it starts three more threads, for data
 * exchange, stopping the HTTP server and sharing.
 */
package bme.service.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import bme.service.currency.RatesReaderRunner;
import bme.service.exchange.DataExchangeRunnable;
import bme.service.http.HTTPServerStopRunnable;
import bme.service.share.ShareableRunnable;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // On Android N and newer the rates service and cloud sync are not started from here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            context.startService(new Intent(context, RatesReaderRunner.class));

            // Create thread for CloudSyncRunnable
            CloudSyncRunnable cloudSync = new CloudSyncRunnable(context);
            // Each runnable gets its own new, unjoined thread, so onReceive returns at once and
            // the tasks run at the same time as one another.
            new Thread(cloudSync).start();
        }

        // Create thread for DataExchangeRunnable
        DataExchangeRunnable dataExchange = new DataExchangeRunnable(context);
        new Thread(dataExchange).start();

        // Create thread for HTTPServerStopRunnable
        HTTPServerStopRunnable httpServerStop = new HTTPServerStopRunnable(context);
        new Thread(httpServerStop).start();

        // Create thread for ShareableRunnable
        ShareableRunnable shareableRun = new ShareableRunnable(context);
        new Thread(shareableRun).start();
    }
}
