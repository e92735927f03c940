package net.calmelor.android.unix;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

public class Scheduler extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {

        Intent service = new Intent(getApplicationContext(), AutoStart.class);
        getApplicationContext().sendBroadcast(service);
        // Returning true tells the scheduler the job is still running.
        return true;

    } // end onStartJob

    @Override
    public boolean onStopJob(JobParameters params) {

        // True asks the system to reschedule the job when it is stopped early.
        return true;

    } // end onStopJob
}
