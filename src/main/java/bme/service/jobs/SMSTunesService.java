package bme.service.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.share.ShareableRunnable;

public class SMSTunesService extends JobService {
	
	@Override
	public boolean onStartJob(JobParameters params) {
		Runnable updateInfo = new ShareableRunnable(this);
		Thread updateThread = new Thread(updateInfo, "SMS tunes updates check");
		updateThread.start();
		// The job ends as soon as the thread starts; false means this run is not retried.
		jobFinished(params,false);//no need for rescheduling
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
