/*
 * Runs the Dropbox backup sync as a scheduled job on a separate thread. Returning true tells the
 * system the work continues, and the finally block reports completion without a reschedule even if
 * the sync throws.
 */
package bme.service.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import bme.service.network.DropboxSyncRunnable;

public class DropboxService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        final DropboxSyncRunnable dropboxSyncRunnable = new DropboxSyncRunnable(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    dropboxSyncRunnable.run();
                } finally {
                    jobFinished(params, false);
                }
            }
        }).start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
