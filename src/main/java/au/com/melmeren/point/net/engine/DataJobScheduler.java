/*
 * Runs a scheduled job by reading the integer "requestType" from the job extras and making one
 * engine call: a forced beacon sync, a rule sync, or PointEngine's network-available handler. Any
 * other value does nothing, and the job is reported finished at once.
 */
package au.com.melmeren.point.net.engine;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

public class DataJobScheduler extends JobService {

    private int requestType;
    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        requestType = extras.getInt("requestType");

        SdkLogger.log("DJS onStartJob() Job: "+requestType, getApplicationContext(), true, true);

        switch (requestType) {
            case 24:
                ControlEngine.getInstance(getApplicationContext()).forceBeaconSync();
                break;
            case 3:
                ControlEngine.getInstance(getApplicationContext()).syncRules();
                break;
            case NetworkTask.JOB_NETWORK_AVAILABLE:
                PointEngine.getInstance(getApplicationContext()).onNetworkAvailable();
                break;
        }

        jobFinished(params, false);
        SdkLogger.log("DJS onStartJob() Finished Job: "+requestType, getApplicationContext(), true, true);
        // false: all the work was done synchronously above, so the system need not keep the job
        // running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
