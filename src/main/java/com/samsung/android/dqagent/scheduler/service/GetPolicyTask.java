/*
 * Reports a GetPolicyClient result to the GetPolicyJobService job that started it.
 */
package com.samsung.android.dqagent.scheduler.service;

import android.app.job.JobParameters;
import android.content.Context;

import com.samsung.android.dqagent.network.JobController;
import com.samsung.android.dqagent.network.client.GetPolicyClient;

class GetPolicyTask extends GetPolicyClient {
    final GetPolicyJobService service;
    final JobParameters params;

    GetPolicyTask(GetPolicyJobService service, Context context, JobParameters params) {
        super(context);
        this.service = service;
        this.params = params;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onTaskResult(result);
    }

    protected void onTaskResult(Boolean result) {
        // A failed fetch asks for a reschedule; a successful fetch finishes the job and cancels
        // its id through JobController.
        service.jobFinished(params, !result);
        if(result)
            JobController.cancelJob(service.getApplicationContext(), params.getJobId());
    }
}
