/*
 * Runs the diagnostic agreement request as a scheduled job through DiagnosticAgreeTask, which ends
 * the job by calling jobFinished.
 */
package com.samsung.android.dqagent.scheduler.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import com.samsung.android.dqagent.network.client.DiagnosticAgreeClient;
import com.samsung.android.dqagent.util.LogUtil;

public class DiagnosticAgreeService extends JobService {
    private DiagnosticAgreeClient agreeTask;

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtil.debug("DiagnosticAgreeService", "JobService start agree");
        agreeTask = new DiagnosticAgreeTask(this, getApplicationContext(), params);
        agreeTask.execute(new Bundle[0]);
        // Returning true tells the scheduler that work goes on after return, so the job stays
        // active until the task calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if(agreeTask != null)
            agreeTask.cancel(true);
        LogUtil.debug("DiagnosticAgreeService", "JobService stop");
        // Returning false asks the scheduler not to retry a job that was stopped before it
        // finished.
        return false;
    }
}
