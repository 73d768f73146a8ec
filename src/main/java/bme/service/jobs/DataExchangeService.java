package bme.service.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.exchange.DataExchangeRunnable;

public class DataExchangeService extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		Runnable updateInfo = new DataExchangeRunnable(this);
		Thread updateThread = new Thread(updateInfo);
		updateThread.start();
		// The job finishes at once while the worker thread keeps running; the periodic schedule
		// still applies.
		jobFinished(params,false);//no need for rescheduling
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
