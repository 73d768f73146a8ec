/*
 * Writes a database backup, records the outcome as an event, deletes the oldest backup files
 * beyond a preferred count and, when asked, sets a new backup alarm for the active profile.
 * Callers must set the wake-lock and new-alarm flags through the setters before the thread starts,
 * because runBackupWriter reads them while it runs.
 */
package bme.service.alarm;

import android.content.Context;
import android.os.PowerManager;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.EventTypes;
import bme.ui.preferences.AppPreferences;
import bme.utils.io.BZFileNames;
import bme.utils.io.BZProfiles;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class BackupWriterRunnable implements Runnable {
	private final Context mContext;
	/**
	 * Both flags start false, so without the setters no wake lock is taken and no alarm is set.
	 */
	boolean mWakeLock, mNewAlarm;

	public BackupWriterRunnable(Context context) {
		mContext = context;
	}

	public void runBackupWriter() {
		PowerManager.WakeLock wakeLock = null;

		if (mWakeLock) {
			PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BudgetBlitz:Backup service running");
			// The 30-minute timeout (30 * 60 * 1000 ms) frees the lock even if an exception stops
			// the method before the release at the end.
			wakeLock.acquire(30 * 60 * 1000L);
		}

		DatabaseHelper databaseHelper = new DatabaseHelper(mContext);

		String backupPassword = BZProfiles.getBackupPassword(mContext, databaseHelper);

		// A non-null result from backupDb counts as success; either way one backup-type event is
		// written.
		if (DatabaseHelper.backupDb(mContext, true, ".db", backupPassword, DatabaseHelper.SD_Directory_Cloud, true) !=
				null)
			Event.write(databaseHelper, R.string.events_backup_done, EventTypes.EVENTTYPE_BACKUP);
		else
			Event.write(databaseHelper, R.string.events_backup_fail, EventTypes.EVENTTYPE_BACKUP);

		// Проверка количества хранимых резервных копий и удаление старых файлов
		int maxNumberOfBackups = AppPreferences.getBackupsMaximumNumber(mContext);

		// A maximum of zero or less turns deletion off entirely.
		if (maxNumberOfBackups > 0) {
			final String prefix = BZFileNames.getBackupFilePrefix(mContext);

			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().startsWith(prefix);
				}
			};

			File[] files = DatabaseHelper.getBackupFiles(mContext, DatabaseHelper.SD_Directory_Cloud, filter);

			if (files != null) {
				int backupsNumber = files.length;
				/**
				 * Удаление файлов в хронологическом порядке (справедливо только при соблюении правил наименования резервных копий - в имени файла упоминается дата)
				 */
				if (backupsNumber > maxNumberOfBackups) {
					// Sorting names in descending order puts the newest first, so indexes from the
					// maximum onward are the oldest; e.g. with 7 files and a maximum of 5,
					// files[5] and files[6] are deleted.
					Arrays.sort(files, new Comparator<File>() {
						public int compare(File f1, File f2) {
							return f2.getName().compareTo(f1.getName());
						}
					});

					for (int i = maxNumberOfBackups; i < backupsNumber; i++)
						files[i].delete();
				}
			}
		}

		if (mNewAlarm) {
			// Новый будильник устанавливается для активного профиля
			Profile activeProfile = BZProfiles.getActiveProfile(databaseHelper);

			BZProfiles.setBackupAlarm(mContext, activeProfile, true);
		}

		// Closing comes after the active-profile lookup, which still needs the helper.
		databaseHelper.close();

		if (wakeLock != null)
			wakeLock.release();
	}

	@Override
	public void run() {
		runBackupWriter();
	}

	public void setNewAlarm(boolean newAlarm) {
		mNewAlarm = newAlarm;
	}

	public void setWakeLock(boolean wakeLock) {
		this.mWakeLock = wakeLock;
	}
}
