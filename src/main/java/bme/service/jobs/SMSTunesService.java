package bme.service.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.share.ShareableRunnable;

public class SMSTunesService extends JobService {
	
	@Override
	public boolean onStartJob(JobParameters params) {
		final Runnable updateInfo = new ShareableRunnable(this);
		Thread updateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					updateInfo.run();
				} finally {
					// The job ends once the check is done; false means this run is not retried.
					jobFinished(params,false);//no need for rescheduling
				}
			}
		}, "SMS tunes updates check");
		updateThread.start();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
