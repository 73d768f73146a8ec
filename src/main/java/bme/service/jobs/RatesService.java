package bme.service.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.currency.RatesReaderRunnable;

public class RatesService extends JobService {
	
	@Override
	public boolean onStartJob(JobParameters params) {
		Runnable updateInfo = new RatesReaderRunnable(this);
		Thread updateThread = new Thread(updateInfo);
		updateThread.start();
		// Reported done immediately after starting the thread; the next run comes from the
		// periodic interval.
		jobFinished(params,false);//no need for rescheduling
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
