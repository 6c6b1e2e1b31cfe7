/*
 * Starts an EmergencyTask for each job run and keeps a reference to it so onStopJob can cancel it;
 * the task ends the job with jobFinished.
 */
package com.samsung.android.dqagent.scheduler.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.samsung.android.dqagent.network.client.EmergencyClient;
import com.samsung.android.dqagent.util.LogUtil;

/* EmergencyService uploads an emergency log body passed in the job extras. */
public class EmergencyService extends JobService {
    private EmergencyClient uploadTask;

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtil.debug("EmergencyService", "JobService start upload");
        PersistableBundle extras = params.getExtras();
        // A missing body key yields null, which is passed on to the client unchanged.
        String body = extras.getString("body");
        uploadTask = new EmergencyTask(this, getApplicationContext(), body, params);
        uploadTask.execute(new Bundle[0]);
        // Returning true keeps the job open until EmergencyTask calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if(uploadTask != null)
            uploadTask.cancel(true);
        LogUtil.debug("EmergencyService", "JobService stop");
        // Returning false means a stopped upload is not retried by the scheduler; a retry comes
        // only from a failed result in EmergencyTask.
        return false;
    }
}
