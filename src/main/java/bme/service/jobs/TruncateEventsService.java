package bme.service.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.database.sqlobjects.Events;

public class TruncateEventsService extends JobService {

	@Override
	public boolean onStartJob(final JobParameters params) {
		
		Runnable eventsTruncate = new Runnable() {
			
			@Override
			public void run() {
				Events.truncateLog(TruncateEventsService.this);
				
			}
		};

		// JobService callbacks run on the main thread, so truncating the log goes to a separate
		// thread.
		Thread eventsThread = new Thread(eventsTruncate);
		eventsThread.start();
		// The job is reported finished while truncation may still be running.
		jobFinished(params,false);//no need for rescheduling
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
