package bme.service.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.exchange.DataExchangeRunnable;

public class DataExchangeService extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		final Runnable updateInfo = new DataExchangeRunnable(this);
		Thread updateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					updateInfo.run();
				} finally {
					// The job finishes once the worker thread is done; the periodic schedule
					// still applies.
					jobFinished(params,false);//no need for rescheduling
				}
			}
		});
		updateThread.start();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
