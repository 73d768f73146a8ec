/*
 * Answers questions about installed packages and about this app's own label and launch intent.
 */
package bme.utils.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class BZPackages {
	
	/**
	 * Scans every installed application against each candidate name and stops at the first match;
	 * an empty array returns false.
	 */
	public static boolean isPackagesExists(Context context,String[] packages) {
		List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(0);
		boolean result = false;
		for (ApplicationInfo appInfo : installedApps) {

			for(String packageName:packages){
				if(appInfo.packageName.equals(packageName)){
					result = true;
					break;
				}
			}
			if(result)
				break;
		}
		
		return result;
	}
	
	/**
	 * Does a linear scan of all installed applications on every call.
	 */
	public static boolean isPackageExists(Context context, String name){
		List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(0);
		boolean result = false;
		for (ApplicationInfo appInfo : installedApps) {
			if(appInfo.packageName.equals(name)){
				result = true;
				break;
			}
		}
        
		return result;
	}
	
	/**
	 * Returns an empty string when this app's own package info can't be found.
	 */
	public static String getApplicationName(Context context) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo( context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		final String applicationName = (ai != null ? pm.getApplicationLabel(ai) : "").toString();
		return applicationName;
	}
	
	public static Intent getApplicationsLaunchActivity(Context context)
	{
		final PackageManager pm = context.getPackageManager();
		// getLaunchIntentForPackage returns null when the package has no launcher activity.
		return pm.getLaunchIntentForPackage(context.getPackageName());
	}
}
