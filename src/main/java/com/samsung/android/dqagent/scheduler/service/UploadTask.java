/*
 * Reports an UploadLogsClient result to the UploadJobService job that started it.
 */
package com.samsung.android.dqagent.scheduler.service;

import android.app.job.JobParameters;
import android.content.Context;

import com.samsung.android.dqagent.network.client.UploadLogsClient;

class UploadTask extends UploadLogsClient {
    final UploadJobService service;
    final JobParameters params;

    UploadTask(UploadJobService service, Context context, JobParameters params) {
        super(context);
        this.service = service;
        this.params = params;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onTaskResult(result);
    }

    protected void onTaskResult(Boolean result) {
        // A failed upload asks for a reschedule; unlike the other tasks, a successful run does not
        // cancel the job through JobController.
        service.jobFinished(params, !result);
    }
}
