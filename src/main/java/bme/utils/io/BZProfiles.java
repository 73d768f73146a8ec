/*
 * Schedules and cancels the app's background alarms from the active profile's settings, and
 * reports which package build is running. setOrCancelAlarm is the entry point: it reads the
 * profile's flags and the API level, then calls a set or cancel helper for each alarm. Each alarm
 * is a broadcast PendingIntent identified by its receiver class and a fixed request code (backup
 * 10, notifications 20, exchange 30, log truncation 40, update check 50). The set, cancel and
 * isAlarmActive calls for one alarm must use the same pair to find each other. Each set and cancel
 * helper can also record the change in the events log.
 */
package bme.utils.io;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.view.Display;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.EventTypes;
import bme.service.alarm.BackupAlarmReceiver;
import bme.service.alarm.CheckTunesUpdatesAlarmReceiver;
import bme.service.alarm.DataExchangeAlarmReceiver;
import bme.service.alarm.NotificationAlarmReceiver;
import bme.service.alarm.TruncateLogsAlarmReceiver;
import bme.service.settings.ExchangeAlarmSettings;

import java.util.Calendar;

public class BZProfiles {
	/**
	 * Codes returned by getPackageId; PACKAGE_DEV also covers any package name that matches none
	 * of the names below.
	 */
	public final static int PACKAGE_FREE = 1;
	public final static int PACKAGE_PRO = 2;
	public final static int PACKAGE_DEV = 3;
	public final static int PACKAGE_DEMO = 4;

	/**
	 * Package names compared against Context.getPackageName() in getPackageId and
	 * getBackupPassword.
	 */
	public final static String PackageFree = "biz.velrilix.budgetfree";
	public final static String PackagePro = "biz.velrilix.budgetpro";
	public final static String PackageDev = "biz.velrilix.budget";
	public final static String PackageDemo = "biz.velrilix.budgetdemo";

	/**
	 * Looks up the profile flagged active. The Profile is returned even when no row matches,
	 * because the result of findByCondition is not checked, so setOrCancelAlarm checks its ID
	 * before using its settings.
	 */
	public static Profile getActiveProfile(SQLiteDatabase db){
		Profile profile = new Profile();
		profile.findByCondition(db, "Profiles_Active = 1");
		return profile;
	}

	/**
	 * Same lookup through the DatabaseHelper wrapper; setOrCancelAlarm(DatabaseHelper) uses this
	 * form.
	 */
	public static Profile getActiveProfile(DatabaseHelper db){
		Profile profile = new Profile();
		profile.findByCondition(db, "Profiles_Active = 1");
		return profile;
	}
	
	/**
	 * Maps the running package name to a PACKAGE_* code; any name other than the free, pro and
	 * demo ones yields PACKAGE_DEV.
	 */
	public static int getPackageId(Context context){
		String packageName = context.getPackageName();
		if(packageName.equals(PackageFree)){
			return PACKAGE_FREE;
		}else if(packageName.equals(PackagePro)){
			return PACKAGE_PRO;
		}else if(packageName.equals(PackageDemo)){
			return PACKAGE_DEMO;
		}else{
			return PACKAGE_DEV;
		}
	}

	/**
	 * Returns the active profile's backup password only when the build is not the free package, an
	 * active profile is found and backup encryption is on; in every other case it returns an empty
	 * string.
	 */
	public static String getBackupPassword(Context context, DatabaseHelper db){
		if (!context.getPackageName().equals(PackageFree)) {
			Profile profile = new Profile();
			if(profile.findByCondition(db, "Profiles_Active = 1")){
				if (profile.getUseBackupEncryption()){
					return profile.getBackupEncryptionPassword();
				}
			}
		}
		return "";
	}

	/**
	 * The pattern comes from Profile.getAccessLockPattern(db), called on a new, unloaded Profile.
	 */
	public static String getAccessLockPattern(Context context, DatabaseHelper db){
		Profile profile = new Profile();
		return profile.getAccessLockPattern(db);
	}
	
	/**
	 * FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent when no matching
	 * PendingIntent exists. A non-null result therefore means one with this receiver class and
	 * request code is still registered. The cancel helpers call PendingIntent.cancel so that this
	 * check turns false afterwards.
	 */
	public static boolean isAlarmActive(Context context, Class<?> clazz, int requestCode){
		Intent tempIntent = new Intent(context, clazz);
		return (PendingIntent.getBroadcast(context, requestCode, tempIntent, PendingIntent.FLAG_NO_CREATE) != null);
	}

	public static void setBackupAlarm(Context context, Profile profile, boolean writeToEventsLog){
		// Alarm for the database backup
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, BackupAlarmReceiver.class);
		// Request code 10 ties this alarm to cancelBackupAlarm; FLAG_UPDATE_CURRENT reuses an
		// existing PendingIntent, so setting the alarm again replaces the earlier time rather than
		// adding a second alarm.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Every day at the profile's backup time (23:00 by default)
		Calendar currentCalendar = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		// Only the hour and minute of this value pick the daily time; its date is ignored.
		Calendar calendarSince = profile.getSaveDropboxBackupSince();
		if (calendarSince == null) {
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		} else {
			calendar.set(Calendar.HOUR_OF_DAY, calendarSince.get(Calendar.HOUR_OF_DAY));
			calendar.set(Calendar.MINUTE, calendarSince.get(Calendar.MINUTE));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
		}

		// Moves a time already passed today to tomorrow: at 23:30 with the default 23:00, the
		// alarm goes to 23:00 the next day.
		if (calendar.before(currentCalendar)) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		// From KitKat on, a 15 minute window (900000 ms) starting at the chosen time lets the
		// system batch the wake-up; older versions set the exact time. Either way the alarm fires
		// once, not repeatedly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmMgr.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 15*60*1000, alarmIntent);
		} else {
			alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
		}

		// Event Log action
		if (writeToEventsLog) {
			// Records the scheduled time, formatted as a numeric date with year and time.
			Event.write(
					context,
					R.string.events_alarm_set_on_at,
					DateUtils.formatDateTime(context,
							calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE),
					EventTypes.EVENTTYPE_BACKUP);
		}
	}

	public static void cancelBackupAlarm(Context context, boolean writeToEventsLog){
		// If the alarm has been set, cancel it.
		Intent intent = new Intent(context, BackupAlarmReceiver.class);
		// Uses the same receiver and request code as setBackupAlarm; a null result means no backup
		// alarm exists, and then nothing is cancelled or logged.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 10, intent, PendingIntent.FLAG_NO_CREATE);
		if (alarmIntent != null) {
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(alarmIntent);
			// Cancelling the PendingIntent as well as the alarm makes later lookups for code 10
			// return null.
			alarmIntent.cancel();

			// Event Log action
			if (writeToEventsLog) {
				Event.write(context, R.string.events_alarm_set_off, EventTypes.EVENTTYPE_BACKUP);
			}
		}
	}

	private static void setNotifyAlarm(Context context, Profile profile, boolean writeToEventsLog){
		// Skipped when the alarm is already registered, so repeated calls keep the first schedule
		// instead of resetting it.
		if(!isAlarmActive(context, NotificationAlarmReceiver.class, 20)){

			Calendar calendar = Calendar.getInstance();
			// The first trigger is 03:00 of the current day, then it repeats every 24 hours
			// (INTERVAL_DAY, 86400000 ms).
			calendar.set(Calendar.HOUR_OF_DAY, 3);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);

			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, NotificationAlarmReceiver.class);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 20, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

			// Event Log action
			if (writeToEventsLog){
				// Logs the interval in milliseconds as text, here 86400000.
				Event.write(context, R.string.events_alarm_set_on, String.valueOf(AlarmManager.INTERVAL_DAY), EventTypes.EVENTTYPE_PAYMENT_ALERT);
			}
		}
	}

	private static void cancelNotifyAlarm(Context context, boolean writeToEventsLog){
		// If the alarm has been set, cancel it.
		Intent intent = new Intent(context, NotificationAlarmReceiver.class);
		// Request code 20 and NotificationAlarmReceiver must match setNotifyAlarm for this lookup
		// to find the alarm.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 20, intent, PendingIntent.FLAG_NO_CREATE);
		if (alarmIntent != null) {
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(alarmIntent);
			alarmIntent.cancel();

			// Event Log action
			if (writeToEventsLog){
				Event.write(context, R.string.events_alarm_set_off, EventTypes.EVENTTYPE_PAYMENT_ALERT);
			}
		}
	}

	public static void setTruncateLogsAlarm(Context context, boolean writeToEventsLog){
		// Like setNotifyAlarm, this does nothing if code 40 is already registered.
		if(!isAlarmActive(context, TruncateLogsAlarmReceiver.class, 40)){
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 5);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, TruncateLogsAlarmReceiver.class);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 40, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Repeats weekly starting 05:00 today: INTERVAL_DAY*7 is 604800000 ms, which is also
			// the value logged below.
			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY*7, alarmIntent);

			// Event Log action
			if (writeToEventsLog){
				Event.write(context, R.string.events_alarm_set_on, String.valueOf(AlarmManager.INTERVAL_DAY*7), EventTypes.EVENTTYPE_TRUNCATE_LOG);
			}
		}
	}

	public static void cancelTruncateLogsAlarm(Context context, boolean writeToEventsLog){
		// If the alarm has been set, cancel it.
		Intent intent = new Intent(context, TruncateLogsAlarmReceiver.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 40, intent, PendingIntent.FLAG_NO_CREATE);
		if (alarmIntent != null) {
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(alarmIntent);
			alarmIntent.cancel();

			// Event Log action
			if (writeToEventsLog){
				Event.write(context, R.string.events_alarm_set_off, EventTypes.EVENTTYPE_TRUNCATE_LOG);
			}
		}
	}

	public static void setCheckTunesUpdatesAlarm(Context context, boolean writeToEventsLog){
		// Registered only once under code 50; it starts at 11:00 today and repeats every day.
		if(!isAlarmActive(context, CheckTunesUpdatesAlarmReceiver.class, 50)){
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 11);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);

			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, CheckTunesUpdatesAlarmReceiver.class);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 50, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

			// Event Log action
			if (writeToEventsLog){
				Event.write(context, R.string.events_alarm_set_on, String.valueOf(AlarmManager.INTERVAL_DAY), EventTypes.EVENTTYPE_CHECK_TUNES_UPDATES);
			}
		}
	}

	public static void cancelCheckTunesUpdatesAlarm(Context context, boolean writeToEventsLog){
		// If the alarm has been set, cancel it.
		Intent intent = new Intent(context, CheckTunesUpdatesAlarmReceiver.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 50, intent, PendingIntent.FLAG_NO_CREATE);
		if (alarmIntent != null) {
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(alarmIntent);
			alarmIntent.cancel();

			// Event Log action
			if (writeToEventsLog){
				Event.write(context, R.string.events_alarm_set_off, EventTypes.EVENTTYPE_CHECK_TUNES_UPDATES);
			}
		}
	}

	/**
	 * Brings every alarm in line with the profile: each one gets either a set call or a cancel
	 * call on every invocation.
	 */
	public static void setOrCancelAlarm(Context context, Profile profile, boolean writeToEventsLog){

		// Log truncation depends only on the API level: it is scheduled below Android N (API 24)
		// and cancelled from N on. It is decided before the profile check, so it applies even
		// without an active profile.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			setTruncateLogsAlarm(context, writeToEventsLog);
		} else {
			cancelTruncateLogsAlarm(context, writeToEventsLog);
		}

		// A non-positive ID means no active profile was loaded; in that case every profile-driven
		// alarm is cancelled in the else branch.
		if (profile.getID() > 0) {

			if (profile.getUseStorageBackup()) {
				setBackupAlarm(context, profile, writeToEventsLog);
			} else {
				cancelBackupAlarm(context, writeToEventsLog);
			}

			if (profile.getUsePaymentNotifications()) {
				setNotifyAlarm(context, profile, writeToEventsLog);
			} else {
				cancelNotifyAlarm(context, writeToEventsLog);
			}

			// The data exchange and update-check alarms follow the profile flags only below
			// Android N; from N on, both are always cancelled here.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
				if(profile.getUseDataExchange()) {
					setExchangeAlarm(context, writeToEventsLog);
				} else {
					cancelExchangeAlarm(context, writeToEventsLog);
				}
				// One alarm serves both connection options, so either flag being on keeps it
				// scheduled.
				if(profile.getUseSMSTunesExchangeWhenWiFiConnection() || profile.getUseSMSTunesExchangeWhenOtherConnection()){
					setCheckTunesUpdatesAlarm(context, writeToEventsLog);
				} else {
					cancelCheckTunesUpdatesAlarm(context, writeToEventsLog);
				}
			} else {
				cancelCheckTunesUpdatesAlarm(context, writeToEventsLog);
				cancelExchangeAlarm(context, writeToEventsLog);
			}

		} else {
			cancelBackupAlarm(context, writeToEventsLog);
			cancelNotifyAlarm(context, writeToEventsLog);
			cancelExchangeAlarm(context, writeToEventsLog);
			cancelCheckTunesUpdatesAlarm(context, writeToEventsLog);
		}
	}

	/**
	 * Loads the active profile and always writes the changes to the events log.
	 */
	public static void setOrCancelAlarm(DatabaseHelper db){
		Profile profile = BZProfiles.getActiveProfile(db);
		setOrCancelAlarm(db.getContext(), profile, true);
	}

	public static boolean isScreenOn(Context context) {

		// On API 20 and up, the screen counts as on if any display is in a state other than
		// STATE_OFF, so dozing displays count too; with no displays the result is false. Older
		// versions use PowerManager.isScreenOn.
		if(android.os.Build.VERSION.SDK_INT >= 20) {
			DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
			boolean screenOn = false;
			for (Display display : dm.getDisplays()) {
				if (display.getState() != Display.STATE_OFF) {
					screenOn = true;
				}
			}
			return screenOn;
		} else {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			//noinspection deprecation
			return pm.isScreenOn();
		}
	}

	/**
	 * Schedules the next one-shot exchange run; it is synchronized on the class so concurrent
	 * callers do not interleave the schedule and the saved time. Unlike the other set helpers, it
	 * does not check for an existing alarm. FLAG_UPDATE_CURRENT with code 30 replaces any pending
	 * alarm, so each call restarts the delay from now.
	 */
	public synchronized static void setExchangeAlarm(Context context, boolean writeToEventsLog){
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, DataExchangeAlarmReceiver.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 30, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The delay is 5 minutes (300000 ms) when the screen is on and 60 minutes (3600000 ms)
		// when it is off; the 1000L keeps the multiplication in long.
		long next = (isScreenOn(context) ? 5*60 : 60*60)*1000L;
		next = next + System.currentTimeMillis();
		// RTC, unlike the RTC_WAKEUP used elsewhere, does not wake the device, so a run that falls
		// due while the device sleeps is delivered at the next wake-up.
		am.set(AlarmManager.RTC, next, alarmIntent);
		// Saves the same absolute time that was scheduled and logged.
		ExchangeAlarmSettings.setNextAlarmTime(context, next);
		// Event Log action
		if (writeToEventsLog) {
			Event.write(
					context,
					R.string.events_alarm_set_on_at,
					DateUtils.formatDateTime(context,
							next, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE),
					EventTypes.EVENTTYPE_EXCHANGE);
		}
	}

	public static void cancelExchangeAlarm(Context context, boolean writeToEventsLog){
		// If the alarm has been set, cancel it.
		Intent intent = new Intent(context, DataExchangeAlarmReceiver.class);
		// Looks up code 30 without creating it; when no exchange alarm exists, nothing is
		// cancelled or logged.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 30, intent, PendingIntent.FLAG_NO_CREATE);
		if (alarmIntent != null) {
			AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(alarmIntent);
			alarmIntent.cancel();

			// Event Log action
			if (writeToEventsLog){
				Event.write(context, R.string.events_alarm_set_off, EventTypes.EVENTTYPE_EXCHANGE);
			}
		}
	}
}
