/*
 * Performs the same Dropbox backup upload as DropboxSyncRunnable, but as an IntentService whose
 * worker thread handles each incoming intent without reading its contents. It checks for a
 * connected network and reads the active profile's Wi-Fi or mobile setting. It then uploads each
 * backup file to the Dropbox root, logs an Event per result, deletes uploaded files and stops at
 * the first failure.
 */
package bme.service.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.EventTypes;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZNetwork;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DropboxSyncRunner extends IntentService {
    public DropboxSyncRunner() {
        // The name passed to IntentService labels its worker thread.
        super(DropboxSyncRunner.class.getSimpleName());
    }

    private boolean saveToDropBox(File file, String dropbox_access_token) {
        FileInputStream fis = null;
        boolean uploaded = false;

        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fis != null) {
            try {
                DbxClientV2 client = BZDropbox.getClient(dropbox_access_token);
                if (client != null) {
                    try {
                        client.files().uploadBuilder("/" + file.getName()).uploadAndFinish(fis);
                        uploaded = true;
                    } catch (DbxException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return uploaded;
    }

    private void manualRunDropboxSync(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        File[] files = DatabaseHelper.getBackupFiles(DatabaseHelper.SD_Directory_Cloud);
        if (files != null) {
            String dropbox_access_token = BZDropbox.getAccessToken(context);
            // With no token, only one failure event is written and no file is touched.
            if ((dropbox_access_token == null) || dropbox_access_token.isEmpty()) {
                Event.write(databaseHelper, R.string.events_backup_fail_no_dropbox_account, EventTypes.EVENTTYPE_DROPBOX);
            } else {
                for (File file : files) {
                    if (file.exists() && file.isFile()) {
                        // On failure the file and every later one stay on disk. The helper is
                        // closed here because the return skips the final close.
                        if (!saveToDropBox(file, dropbox_access_token)) {
                            Event.write(databaseHelper, R.string.events_backup_fail_no_dropbox_account, file.getName(), EventTypes.EVENTTYPE_DROPBOX);
                            databaseHelper.close();
                            return;
                        }
                        // Deletion follows the success event; its result is ignored.
                        Event.write(databaseHelper, R.string.events_backup_moved_to_dropbox_account, file.getName(), EventTypes.EVENTTYPE_DROPBOX);
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
            }
        }
        databaseHelper.close();
    }

    private void runDropboxSyncService(Context context) {
        NetworkInfo netInfo = BZNetwork.getNetworkInfo(context);
        // Without a connected network the method returns before any database is opened.
        if ((netInfo == null) || !netInfo.isConnected()) {
            return;
        }

        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        Profile profile = new Profile();
        // Nothing is synced unless a profile row matches Profiles_Active = 1.
        if (profile.findByCondition(databaseHelper, "Profiles_Active = 1")) {
            if (BZNetwork.isWiFiNetworkConnected(netInfo) && profile.getUseDropboxSyncWhenWiFiConnection()) {
                manualRunDropboxSync(context);
            } else if (BZNetwork.isMobileNetworkConnected(netInfo) && profile.getUseDropboxSyncWhenOtherConnection()) {
                manualRunDropboxSync(context);
            }
        }
        databaseHelper.close();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Any exception, checked or not, is discarded, so a crash inside the sync ends this
            // intent quietly and the service goes on to the next one.
            runDropboxSyncService(this);
        } catch (Exception ignored) {}
    }
}
