/*
 * Runs the HTTP server on a thread with its own Looper, so Toasts can be shown from that thread.
 * run prepares the Looper, starts the server when a network is connected and reports the result
 * with a Toast. On success it also holds a partial wake lock and a high-performance WiFi lock and
 * posts a notification that opens HTTPServerActivity. stopServer stops Jetty, releases the locks,
 * hides the notification and quits the Looper, which lets run return.
 */
package bme.service.http;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.widget.Toast;

import biz.velrilix.budgetlib.HTTPServerActivity;
import biz.velrilix.budgetlib.R;

import bme.utils.android.BZNotifications;
import bme.utils.android.BZPackages;
import bme.utils.io.BZNetwork;

public class HTTPServerRunnable implements Runnable {


	private HTTPServer mHttpServer;
	/**
	 * Volatile because run sets it on the server thread while stopServer reads and clears it from
	 * whichever thread calls it.
	 */
	private volatile Looper mLooper;
	
	private Context mContext;
	PowerManager.WakeLock mWakeLock;
    WifiManager.WifiLock mWifiLock;

	public HTTPServerRunnable(Context context) {
		mContext = context;
		mWakeLock = null;
        mWifiLock = null;
	}



    private boolean runServer() {

        // The HTTPServer is created lazily and then kept, so a later run reuses the same Jetty
        // instance and port.
        if (mHttpServer == null) mHttpServer = new HTTPServer(mContext);
        BZNetwork networkInfo = BZNetwork.getNetworkInfo(mContext);
        // Without a connected network the start is skipped, and the else branch below reports that
        // the server is not running.
        if (networkInfo != null && networkInfo.isConnected()) {
            if (!mHttpServer.getServer().isRunning()) {
                try { mHttpServer.getServer().start(); }
                catch (Exception e) { e.printStackTrace(); }
            }
        }

        // The running state is checked again instead of trusting the start call, because start
        // errors are only logged. A server that was already running is also reported here.
        if (mHttpServer.getServer().isRunning()) {
            String IPAdress = BZNetwork.getIPAddresses(true, mHttpServer.getPort());
            String message = String.format(mContext.getString(R.string.message_http_server_run), IPAdress);
            Toast toastRun = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
            toastRun.setGravity(Gravity.CENTER, 0, 0);
            toastRun.show();

            startWiFiLock();

            Intent resultIntent = new Intent(mContext, HTTPServerActivity.class);
            // The port is used as the request code, so each port gets its own PendingIntent slot
            // and FLAG_UPDATE_CURRENT refreshes only that slot.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mHttpServer.getPort(), resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            String message1 = BZPackages.getApplicationName(mContext);
            String message2 = mContext.getString(R.string.notifications_http_server);

            BZNotifications.show(
                    mContext,
                    BZNotifications.NOTIFY_HTTPSERVER,
                    IPAdress.concat(" - ").concat(message1),
                    message2,
                    R.drawable.ic_stat_action_server,
                    pendingIntent,
                    BZNotifications.NOTIFY_HTTPSERVER);

        } else {

            Toast toastError = Toast.makeText(mContext, R.string.message_http_server_not_run,	Toast.LENGTH_LONG);
            toastError.setGravity(Gravity.CENTER, 0, 0);
            toastError.show();
        }
        return true;
    }

    public void stopServer() {
        if (mHttpServer == null) return;
        try {
            // The locks and notification are released only when Jetty was running. The Looper is
            // quit in every case, so run can finish.
            if (mHttpServer.getServer().isRunning()) {
                mHttpServer.getServer().stop();
                stopWiFiLock();
                BZNotifications.hide(mContext, BZNotifications.NOTIFY_HTTPSERVER);
            }
        } catch (Exception ex) {
            ex.printStackTrace(); }
        // Copying to a local and clearing the field before quit makes a repeated stopServer call
        // skip the quit.
        Looper looper = mLooper;
        if (looper != null) {
            mLooper = null;
            looper.quit();
        }
    }

	
	@Override
	public void run() {
		
		// Looper.loop blocks this thread until stopServer quits it, so runServer has to come
		// before the loop.
		Looper.prepare();
		mLooper = Looper.myLooper();
        runServer();
		Looper.loop();
	}

	public HTTPServer getHTTPServer() {
		return mHttpServer;
	}

    private void startWiFiLock() {

        PowerManager mgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, and the high-performance
        // WiFi lock keeps the radio active, so the server stays reachable.
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HTTP server wake lock");
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        // Lock wifi
        WifiManager mgrWifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = mgrWifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "HTTP server WiFi lock");
        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    private void stopWiFiLock() {

        // The null checks cover a stop before any lock was taken. isHeld prevents releasing a lock
        // that is not held, which throws for a wake lock.
        if(mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
        if(mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
    }


}
