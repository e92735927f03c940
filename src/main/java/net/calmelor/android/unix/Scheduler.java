package net.calmelor.android.unix;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

public class Scheduler extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {

        Intent service = new Intent(getApplicationContext(), AutoStart.class);
        getApplicationContext().sendBroadcast(service);
        // The broadcast is sent, so the job is done: false releases it and its wakelock now.
        return false;

    } // end onStartJob

    @Override
    public boolean onStopJob(JobParameters params) {

        // True asks the system to reschedule the job when it is stopped early.
        return true;

    } // end onStopJob
}
