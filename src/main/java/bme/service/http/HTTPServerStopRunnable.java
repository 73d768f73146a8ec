/*
 * Stops the HTTP server through the application object when the device lacks a connected network.
 * Null network info and a disconnected network both lead to stopHTTPServer; a connected network
 * leaves the server alone.
 */
package bme.service.http;

import android.content.Context;

import biz.velrilix.budgetlib.BZApplication;

import bme.utils.io.BZNetwork;

public class HTTPServerStopRunnable implements Runnable {


	private Context mContext;
	
	public HTTPServerStopRunnable(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		
    	BZNetwork networkInfo = BZNetwork.getNetworkInfo(mContext);
    	if(networkInfo != null) {
    		if (!networkInfo.isConnected()) {
    			// The cast requires the application class to be BZApplication; any other class
    			// throws ClassCastException here.
    			BZApplication objectApplication = (BZApplication) mContext.getApplicationContext();
   		     	if (objectApplication != null) {
   		     		objectApplication.stopHTTPServer(mContext);
   		     	}
    		}
    	} else {
	    	BZApplication objectApplication = (BZApplication) mContext.getApplicationContext();
	     	if (objectApplication != null) {
	     		objectApplication.stopHTTPServer(mContext);
	     	}
    	}
	}
}
