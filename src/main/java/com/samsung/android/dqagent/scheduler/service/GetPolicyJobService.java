/*
 * Runs a policy fetch as a scheduled job through GetPolicyTask, which ends the job with
 * jobFinished.
 */
package com.samsung.android.dqagent.scheduler.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import com.samsung.android.dqagent.network.client.GetPolicyClient;
import com.samsung.android.dqagent.util.LogUtil;

public class GetPolicyJobService extends JobService {
    private GetPolicyClient policyTask;

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtil.debug("GetPolicyJobService", "JobService start");
        policyTask = new GetPolicyTask(this, getApplicationContext(), params);
        policyTask.execute(new Bundle[0]);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if(policyTask != null)
            policyTask.cancel(true);
        LogUtil.debug("GetPolicyJobService", "JobService stop");
        // Unlike DiagnosticAgreeService and EmergencyService, this returns true, which asks the
        // scheduler to run a stopped policy fetch again.
        return true;
    }
}
