package bme.service.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.network.CloudSyncRunnable;

public class CloudService extends JobService {
	
	@Override
	public boolean onStartJob(JobParameters params) {
		Runnable updateInfo = new CloudSyncRunnable(this);
		Thread updateThread = new Thread(updateInfo);
		updateThread.start();   		
		// The job is reported finished as soon as the worker starts, so the system does not wait
		// for the sync.
		jobFinished(params,false);//no need for rescheduling
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
