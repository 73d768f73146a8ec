/*
 * Registers and cancels the app's periodic background jobs with the Android JobScheduler, driven
 * by a profile's settings. scheduleOrCancelJobs is the entry point: it always requests the daily
 * event-log truncation job, then for a profile with a positive ID schedules or cancels the rates,
 * cloud, data exchange and SMS tunes jobs according to its flags. Every scheduling path builds a
 * persisted periodic JobInfo and goes through scheduleJob, which skips IDs that already have a
 * pending job. Job IDs also select the event type written to the event log when logging is
 * enabled.
 */
package bme.service.jobs;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import biz.velrilix.budgetlib.R;

import bme.database.adapters.DatabaseHelper;
import bme.database.sqlobjects.Event;
import bme.database.sqlobjects.Profile;
import bme.database.virtualobjects.EventTypes;
import bme.utils.io.BZProfiles;

public class Scheduler {

	/**
	 * Job IDs must stay distinct, since they identify pending jobs for lookup and cancellation and
	 * pick the event type in getEventTypeID.
	 */
	private static final int RATES_SERVICE_ID = 1;
	private static final int CLOUD_SERVICE_ID = 2;
	public static final int DATAEXCHANGE_SERVICE_ID = 3;
	private static final int REPORT_SERVICE_ID = 4;
	private static final int TRUNCATE_EVENTS_SERVICE_ID = 5;
	private static final int SMS_TUNES_SERVICE_ID = 6;
	/**
	 * Intervals are in milliseconds: 15 minutes is 900,000 ms, half a day is 48 of those
	 * (43,200,000 ms), a day is 86,400,000 ms and a week is 604,800,000 ms.
	 */
	private static final long MIN_INTERVAL = 15 * 60 * 1000;//15 MINUTES
	private static final long HALF_DAY_INTERVAL = MIN_INTERVAL * 48;//HALF DAY
	private static final long ONE_DAY_INTERVAL = HALF_DAY_INTERVAL * 2;//DAY
	private static final long ONE_WEEK_INTERVAL = ONE_DAY_INTERVAL * 7;//WEEK
	
	@SuppressLint("NewApi")
	private static boolean isJobServiceOn(final JobScheduler jobScheduler, final int jobID) {
	    for (JobInfo job : jobScheduler.getAllPendingJobs()) {
	            if (job.getId() == jobID) {
	                    return true;
	            }
	    }
	    return false;
	}
	
	@SuppressLint("NewApi")
	private static void scheduleJob(Context context, JobInfo build, boolean withEventsLog) {
		
		JobScheduler jobScheduler = (JobScheduler) context
				.getSystemService(Context.JOB_SCHEDULER_SERVICE);

		if (jobScheduler != null) {
			// A pending job with the same ID is left as it is, so a changed interval or network
			// type only takes effect once that job is cancelled, for example through cancelAll.
			if (!isJobServiceOn(jobScheduler, build.getId())) {
				// The alarm-on event is logged only when scheduling succeeded and logging is on;
				// its text is the interval, e.g. "86400000" for the daily jobs.
				if(jobScheduler.schedule(build) == JobScheduler.RESULT_SUCCESS && withEventsLog)
					Event.write(context, R.string.events_alarm_set_on,
							String.valueOf(build.getIntervalMillis()),
							getEventTypeID(build.getId()));
			}
		} else if (withEventsLog) {
			// Without a JobScheduler nothing can be scheduled, so this is logged as an alarm-off
			// event.
			Event.write(context, R.string.events_alarm_set_off,
					"JobScheduler is null", getEventTypeID(build.getId()));
		}
	}
	
	private static long getEventTypeID(int id)
	{
		// Any ID other than the six constants falls through the switch and maps to event type 0.
		long eventType = 0;
		switch(id)
		{
			case RATES_SERVICE_ID: eventType = EventTypes.EVENTTYPE_RATES_READER; break;
			case DATAEXCHANGE_SERVICE_ID: eventType = EventTypes.EVENTTYPE_EXCHANGE; break;
			case CLOUD_SERVICE_ID: eventType = EventTypes.EVENTTYPE_CLOUD; break;
			case REPORT_SERVICE_ID: eventType = EventTypes.EVENTTYPE_REPORT_REMINDERS; break;
			case TRUNCATE_EVENTS_SERVICE_ID: eventType = EventTypes.EVENTTYPE_TRUNCATE_LOG; break;
			case SMS_TUNES_SERVICE_ID: eventType = EventTypes.EVENTTYPE_CHECK_TUNES_UPDATES; break;
		}
		return eventType;
	}
	
	@SuppressLint("NewApi")
	public static void cancelService(Context context, int jobID, boolean withEventsLog) {
		
		JobScheduler jobScheduler = (JobScheduler) context
				.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		
		if (jobScheduler != null) {
			// Cancels and logs only when a job with this ID is pending; cancelling an absent job
			// writes nothing.
			if(isJobServiceOn(jobScheduler,jobID)){
				jobScheduler.cancel(jobID);
				if(withEventsLog)
					Event.write(context, R.string.events_alarm_set_off,
							getEventTypeID(jobID));
			}
		} else if (withEventsLog) {
			// With no JobScheduler the job is still reported as off in the log.
			Event.write(context, R.string.events_alarm_set_off, getEventTypeID(jobID));
		}
	}
	
	@SuppressLint("NewApi")
	public static void scheduleDailyNetworkService(Context context, int jobID, Class serviceClass, boolean withEventsLog) {
		
		scheduleNetworkService(context, jobID, serviceClass, ONE_DAY_INTERVAL, withEventsLog);
	}

	@SuppressLint("NewApi")
	public static void scheduleSemiDailyNetworkService(Context context, int jobID, Class serviceClass, boolean withEventsLog) {
		
		scheduleNetworkService(context, jobID, serviceClass, HALF_DAY_INTERVAL, withEventsLog);
	}

	@SuppressLint("NewApi")
	public static void scheduleNetworkService(Context context, int jobID, Class serviceClass, long interval, boolean withEventsLog) {
		
		scheduleNetworkService(context, jobID, serviceClass, interval, JobInfo.NETWORK_TYPE_UNMETERED, withEventsLog);
	}

	@SuppressLint("NewApi")
	private static void scheduleNetworkService(Context context, int jobID, Class serviceClass, long interval, int networkType, boolean withEventsLog) {
		
		ComponentName componentName = new ComponentName(context, serviceClass);
		// Persisted jobs survive a reboot. The job waits for a network of the given type.
		JobInfo build = new JobInfo.Builder(jobID, componentName).setPersisted(true)
				.setPeriodic(interval)
				.setRequiredNetworkType(networkType).build();
		scheduleJob(context, build, withEventsLog);
	}

	@SuppressLint("NewApi")
	public static void scheduleDailyUtilService(Context context, int jobID, Class serviceClass, boolean withEventsLog) {
		
		ComponentName componentName = new ComponentName(context, serviceClass);
		// No network constraint, so this daily job may run without connectivity.
		JobInfo build = new JobInfo.Builder(jobID, componentName).setPersisted(true)
				.setPeriodic(ONE_DAY_INTERVAL).build();
		scheduleJob(context, build, withEventsLog);
	}

	@SuppressLint("NewApi")
	public static void scheduleDailyStorageUtilService(Context context, int jobID, Class serviceClass, boolean withEventsLog) {
		
		ComponentName componentName = new ComponentName(context, serviceClass);
		// Same as the daily util job, but it also waits until the device is idle.
		JobInfo build = new JobInfo.Builder(jobID, componentName).setPersisted(true)
				.setPeriodic(ONE_DAY_INTERVAL)
				.setRequiresDeviceIdle(true).build();
		scheduleJob(context, build, withEventsLog);
	}

	@SuppressLint("NewApi")
	public static void scheduleDataExchangeService(Context context, boolean withEventsLog) {
		
		ComponentName componentName = new ComponentName(context, DataExchangeService.class);
		// Runs at the 15-minute minimum period and only on an unmetered network.
		JobInfo build = new JobInfo.Builder(DATAEXCHANGE_SERVICE_ID, componentName).setPersisted(true)
				.setPeriodic(MIN_INTERVAL)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED).build();
		scheduleJob(context, build, withEventsLog);
	}
	
	public static void scheduleOrCancelJobs(Context context, boolean withEventsLog)
	{
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		Profile profile = BZProfiles.getActiveProfile(dbHelper);
		scheduleOrCancelJobs(context, profile, withEventsLog);
	}
	
	public static void scheduleOrCancelJobs(Context context, Profile profile, boolean withEventsLog)
	{
		scheduleOrCancelJobs(context, profile, withEventsLog, false);
	}
	
	public static void scheduleOrCancelJobs(Context context, Profile profile, boolean withEventsLog, boolean cancelAll)
	{
		// Cancelling first clears pending jobs, so the schedule calls below register fresh
		// JobInfos with the profile's current settings instead of being skipped as already
		// pending.
		if(cancelAll)
		{
			cancelService(context, TRUNCATE_EVENTS_SERVICE_ID, withEventsLog);
			cancelService(context, RATES_SERVICE_ID, withEventsLog);
			cancelService(context, CLOUD_SERVICE_ID, withEventsLog);
			cancelService(context, DATAEXCHANGE_SERVICE_ID, withEventsLog);
			cancelService(context, SMS_TUNES_SERVICE_ID, withEventsLog);
		}
		
		//maintenance service schedule:
		scheduleDailyUtilService(context, TRUNCATE_EVENTS_SERVICE_ID, TruncateEventsService.class, withEventsLog);
		
		// Profiles with an ID of zero or below skip every profile-driven job, and nothing is
		// cancelled for them unless cancelAll was set. Inside, the other-connection flag wins:
		// with it set a job may use any network, and with only the Wi-Fi flag set it needs an
		// unmetered one, e.g. other=false, Wi-Fi=true gives NETWORK_TYPE_UNMETERED. Cloud sync
		// also requires storage backup.
		if(profile.getID() > 0)
		{
			//exchange rates reader
			if(profile.getLoadExhangeRatesWhenOtherConnection()
					||profile.getLoadExhangeRatesWhenWiFiConnection())
				scheduleNetworkService(context, RATES_SERVICE_ID, RatesService.class, ONE_DAY_INTERVAL,
						profile.getLoadExhangeRatesWhenOtherConnection() ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED,
						withEventsLog);
			else
				cancelService(context, RATES_SERVICE_ID, withEventsLog);

			//cloud service
			if(profile.getUseStorageBackup()
					&&
					(profile.getUseCloudSyncWhenOtherConnection()
					||profile.getUseCloudSyncWhenWiFiConnection()))
				scheduleNetworkService(context, CLOUD_SERVICE_ID, CloudService.class, HALF_DAY_INTERVAL,
						profile.getUseCloudSyncWhenOtherConnection() ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED,
						withEventsLog);
			else
				cancelService(context, CLOUD_SERVICE_ID, withEventsLog);

			//data exchange service:
			if(profile.getUseDataExchange())
				scheduleDataExchangeService(context, withEventsLog);
			else
				cancelService(context, DATAEXCHANGE_SERVICE_ID, withEventsLog);

			//sms tunes service:
			if(profile.getUseSMSTunesExchangeWhenWiFiConnection()
					||profile.getUseSMSTunesExchangeWhenOtherConnection())
				scheduleNetworkService(context, SMS_TUNES_SERVICE_ID, SMSTunesService.class, ONE_DAY_INTERVAL,
						profile.getUseSMSTunesExchangeWhenOtherConnection() ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED,
						withEventsLog);
			else
				cancelService(context, SMS_TUNES_SERVICE_ID, withEventsLog);
		}
	}
}
