/*
 * Reports an EmergencyClient upload result to the EmergencyService job that started it.
 */
package com.samsung.android.dqagent.scheduler.service;

import android.app.job.JobParameters;
import android.content.Context;

import com.samsung.android.dqagent.network.JobController;
import com.samsung.android.dqagent.network.client.EmergencyClient;

class EmergencyTask extends EmergencyClient {
    final EmergencyService service;
    final JobParameters params;

    EmergencyTask(EmergencyService service, Context context, String body, JobParameters params) {
        super(context, body);
        this.service = service;
        this.params = params;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onTaskResult(result);
    }

    protected void onTaskResult(Boolean result) {
        // Passing !result asks the scheduler for a reschedule only when the upload failed.
        service.jobFinished(params, !result);
        // A failed upload keeps the job, so the reschedule asked for above takes place.
        if (result) JobController.cancelJob(service.getApplicationContext(), params.getJobId());
    }
}
