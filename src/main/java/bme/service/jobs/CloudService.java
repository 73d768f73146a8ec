package bme.service.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.network.CloudSyncRunnable;

public class CloudService extends JobService {
	
	@Override
	public boolean onStartJob(JobParameters params) {
		final Runnable updateInfo = new CloudSyncRunnable(this);
		Thread updateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					updateInfo.run();
				} finally {
					jobFinished(params,false);//no need for rescheduling
				}
			}
		});
		updateThread.start();   		
		// The job is reported finished once the worker has completed the sync.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
