/*
 * Runs a log upload as a scheduled job, but only while diagnostics are agreed; otherwise it
 * cancels job 251486 and ends at once.
 */
package com.samsung.android.dqagent.scheduler.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import com.samsung.android.dqagent.network.JobController;
import com.samsung.android.dqagent.network.client.UploadLogsClient;
import com.samsung.android.dqagent.util.DataUtil;
import com.samsung.android.dqagent.util.LogUtil;

public class UploadJobService extends JobService {
    private UploadLogsClient uploadTask;

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtil.debug("UploadJobService", "JobService start upload");

        // Consent is checked when the job runs, not only when it was scheduled, so a job scheduled
        // before consent was withdrawn does no upload.
        if(!DataUtil.isDiagnosticAgreed(getApplicationContext())){
            LogUtil.fatal("UploadJobService", "Diagnostic is disagreed");
            JobController.cancelJob(getApplicationContext(), 251486);
            // Returning false tells the scheduler no work remains, so jobFinished is not needed on
            // this path.
            return false;
        } else {
            uploadTask = new UploadTask(this, getApplicationContext(), params);
            uploadTask.execute(new Bundle[0]);
            return true;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if(uploadTask != null)
            uploadTask.cancel(true);
        LogUtil.debug("UploadJobService", "JobService stop");
        // Returning true asks the scheduler to run a stopped upload again.
        return true;
    }
}
