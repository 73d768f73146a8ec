/*
 * Uploads the files in the cloud backup directory to Dropbox, records each outcome as an Event in
 * the database, and deletes each local file once it is uploaded. run first checks for a connected
 * network, then loads the active profile and syncs only when the connection type is one the
 * profile allows. Each of the two methods that touch the database opens its own DatabaseHelper and
 * closes it on every exit path.
 */
package bme.service.network;

import android.content.Context;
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

public class DropboxSyncRunnable implements Runnable {
    private final Context mContext;

    public DropboxSyncRunnable(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when the upload call finishes without an exception; an unopenable file, a
     * null client or a failed upload all give false. The file goes to the Dropbox root under its
     * local name.
     */
    private boolean saveToDropBox(File file, String dropbox_access_token) {
        FileInputStream fis = null;
        boolean uploaded = false;

        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fis != null) {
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
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return uploaded;
    }

    private void manualRunDropboxSync() {
        DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
        File[] files = DatabaseHelper.getBackupFiles(DatabaseHelper.SD_Directory_Cloud);
        if (files != null) {
            String dropbox_access_token = BZDropbox.getAccessToken(mContext);
            // A missing token writes one failure event with no file name and leaves every file in
            // place.
            if ((dropbox_access_token == null) || dropbox_access_token.isEmpty()) {
                Event.write(databaseHelper, R.string.events_backup_fail_no_dropbox_account, EventTypes.EVENTTYPE_DROPBOX);
            } else {
                for (File file : files) {
                    if (file.exists() && file.isFile()) {
                        // The first failed upload logs that file and stops, so it and any later
                        // files stay on disk. The helper is closed here because the return skips
                        // the close at the end.
                        if (!saveToDropBox(file, dropbox_access_token)) {
                            Event.write(databaseHelper, R.string.events_backup_fail_no_dropbox_account, file.getName(), EventTypes.EVENTTYPE_DROPBOX);
                            databaseHelper.close();
                            return;
                        }
                        // The file is deleted only after a successful upload and its event; the
                        // result of the delete is not checked.
                        Event.write(databaseHelper, R.string.events_backup_moved_to_dropbox_account, file.getName(), EventTypes.EVENTTYPE_DROPBOX);
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
            }
        }
        databaseHelper.close();
    }

    private void runDropboxSyncService() {
        NetworkInfo netInfo = BZNetwork.getNetworkInfo(mContext);
        if ((netInfo == null) || !netInfo.isConnected()) {
            return;
        }

        DatabaseHelper databaseHelper = new DatabaseHelper(mContext);

        Profile profile = new Profile();
        if (profile.findByCondition(databaseHelper, "Profiles_Active = 1")) {
            // Wi-Fi is tested first. A mobile connection needs the other profile setting, and any
            // other connection type does nothing.
            if (BZNetwork.isWiFiNetworkConnected(netInfo) && profile.getUseDropboxSyncWhenWiFiConnection()) {
                manualRunDropboxSync();
            } else if (BZNetwork.isMobileNetworkConnected(netInfo) && profile.getUseDropboxSyncWhenOtherConnection()) {
                manualRunDropboxSync();
            }
        }
        databaseHelper.close();
    }

    @Override
    public void run() {
        runDropboxSyncService();
    }
}
