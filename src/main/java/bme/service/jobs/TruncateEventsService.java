/*
 * Runs event-log truncation as a scheduled job on its own worker thread.
 */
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
				// The try/finally makes the job report completion even when truncation throws.
				try {
					Events.truncateLog(TruncateEventsService.this);
				} finally {
					jobFinished(params,false);//no need for rescheduling
				}
			}
		};

		Thread eventsThread = new Thread(eventsTruncate);
		eventsThread.start();
		// The job is reported finished once truncation has run.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning false means a job stopped by the system is not retried; the periodic schedule
		// brings the next run.
		return false;
	}
}
