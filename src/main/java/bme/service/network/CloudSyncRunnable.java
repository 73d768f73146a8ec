/*
 * Uploads locally stored backup files to a cloud target and then trims old backups there, run on a
 * background thread. The run path opens a DatabaseHelper, logs a start event and checks that the
 * device is connected. It then loads the active profile and checks that profile's flag for the
 * current connection type. Next it picks WebDAV or Dropbox from the backups-target preference.
 * Each file that uploads is logged and deleted locally. Remote pruning keeps at most the
 * configured number of files whose names start with the backup prefix.
 */
package bme.service.network;

import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.EventTypes;
import bme.ui.preferences.AppPreferences;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZFileNames;
import bme.utils.io.BZNetwork;
import bme.utils.io.BZWebDAV;

import java.io.File;

public class CloudSyncRunnable implements Runnable {
	
	private final Context mContext;
	
    // Constructor for CloudSyncRunnable
    public CloudSyncRunnable(Context context) {
    	mContext = context;
    }

    private void runDropboxSync(DatabaseHelper databaseHelper) {
        // A null array means there is nothing to send, and no pruning is done in that case either.
        File[] fileBackups = DatabaseHelper.getBackupFiles(mContext, DatabaseHelper.SD_Directory_Cloud, null);
        if (fileBackups != null) {
            String appToken = BZDropbox.getAccessToken(mContext);
            // Without a stored Dropbox token no file is uploaded; only the failure event on the
            // else branch is written.
            if (appToken != null && !appToken.isEmpty()) {
                for (File bootedFile : fileBackups) {
                    if (bootedFile.exists() && bootedFile.isFile()) {
                        if (BZDropbox.saveFile(appToken, bootedFile)) {
                            Event.write(databaseHelper,
                                    R.string.events_backup_moved_to_cloud_storage,
                                    bootedFile.getName(),
                                    EventTypes.EVENTTYPE_CLOUD);
                            // Deleting after a confirmed upload means the next run will not upload
                            // this file again; a file that fails stays on the device.
                            bootedFile.delete();
                        }
                        else {
                            Event.write(databaseHelper,
                                    R.string.events_backup_fail_no_dropbox_account,
                                    bootedFile.getName(),
                                    EventTypes.EVENTTYPE_CLOUD);
                            // After the first failed upload the remaining files are not tried and
                            // stay on the device for a later run, but pruning below still runs.
                            break;
                        }
                    }
                }
                // A maximum of zero or less disables remote pruning.
                int maxBackupsCount = AppPreferences.getBackupsMaximumNumber(mContext);
                if (maxBackupsCount > 0) {
                    String startWithFilter = BZFileNames.getBackupFilePrefix(mContext);
                    BZDropbox.deleteOldFiles(mContext, appToken, startWithFilter, maxBackupsCount);
                }
            }
            else {
                Event.write(databaseHelper,
                        R.string.events_backup_fail_no_dropbox_account,
                        EventTypes.EVENTTYPE_CLOUD);
            }
        }
    }

    private void runWebDAVSync() {
        // Unlike the Dropbox path, a failed upload is not logged and does not stop the loop, and
        // pruning runs even when the file array is null.
        File[] fileBackups = DatabaseHelper.getBackupFiles(mContext, DatabaseHelper.SD_Directory_Cloud, null);
        if (fileBackups != null) {
            for (File bootedFile : fileBackups) {
                if (bootedFile.exists() && bootedFile.isFile()) {
                    if (BZWebDAV.saveFile(mContext, bootedFile)) {
                        Event.write(mContext,
                                R.string.events_backup_moved_to_cloud_storage,
                                bootedFile.getName(),
                                EventTypes.EVENTTYPE_CLOUD);
                        bootedFile.delete();
                    }
                }
            }
        }
        int maxBackupsCount = AppPreferences.getBackupsMaximumNumber(mContext);
        if (maxBackupsCount > 0) {
            String startWithFilter = BZFileNames.getBackupFilePrefix(mContext);
            BZWebDAV.deleteOldFiles(mContext, startWithFilter, maxBackupsCount);
        }
    }
	
	private void runCloudSyncService(DatabaseHelper databaseHelper) {
        String backupsTarget = AppPreferences.getBackupsTarget(mContext);
        // The target preference is compared as a string: "2" selects WebDAV and "3" selects
        // Dropbox; any other value uploads nothing.
        if (backupsTarget.equals("2")) {
            runWebDAVSync();
        }
        else
        if (backupsTarget.equals("3")) {
            runDropboxSync(databaseHelper);
        }
	}
	
	private void runSyncService() {
        DatabaseHelper databaseHelper = new DatabaseHelper(mContext);

        Event.write(databaseHelper,
        		R.string.events_service_started,
        		EventTypes.EVENTTYPE_CLOUD);

		BZNetwork networkInfo = BZNetwork.getNetworkInfo(mContext);
		if (networkInfo != null && networkInfo.isConnected()) {
			
			// Get active profile and check settings for the profile
	        Profile profile = new Profile();
	        // When no profile row has the active flag set, nothing is synced, though the start
	        // event has already been written.
	        if (profile.findByCondition(databaseHelper, "Profiles_Active = 1")) {
	        	
		        // Wi-Fi is checked first; the second branch covers only a mobile connection, so
		        // other connection types trigger no sync.
		        if (networkInfo.isWiFiNetworkConnected() && profile.getUseCloudSyncWhenWiFiConnection()) {
		        	runCloudSyncService(databaseHelper);
		        }
		        else
		        if (networkInfo.isMobileNetworkConnected() && profile.getUseCloudSyncWhenOtherConnection()) {
		        	runCloudSyncService(databaseHelper);
		        }
	        }
		}
        databaseHelper.close();
	}
	
	/**
	 * Entry point for the thread that NetworkStateReceiver starts.
	 */
	public void run() {
		runSyncService();
    }
}
