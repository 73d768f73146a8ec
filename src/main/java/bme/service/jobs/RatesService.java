package bme.service.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.currency.RatesReaderRunnable;

public class RatesService extends JobService {
	
	@Override
	public boolean onStartJob(JobParameters params) {
		final Runnable updateInfo = new RatesReaderRunnable(this);
		Thread updateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					updateInfo.run();
				} finally {
					// Reported done once the thread's work ends; the next run comes from the
					// periodic interval.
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
