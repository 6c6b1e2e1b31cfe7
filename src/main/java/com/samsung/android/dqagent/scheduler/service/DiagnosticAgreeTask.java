/*
 * Connects a DiagnosticAgreeClient run to the job that started it and reports the client's result
 * to that service.
 */
package com.samsung.android.dqagent.scheduler.service;

import android.app.job.JobParameters;
import android.content.Context;

import com.samsung.android.dqagent.network.JobController;
import com.samsung.android.dqagent.network.client.DiagnosticAgreeClient;

class DiagnosticAgreeTask extends DiagnosticAgreeClient {
    final DiagnosticAgreeService service;
    final JobParameters params;

    DiagnosticAgreeTask(DiagnosticAgreeService service, Context context, JobParameters params) {
        super(context);
        this.service = service;
        this.params = params;
    }
    @Override
    protected void onPostExecute(Boolean result) {
        onTaskResult(result);
    }

    protected void onTaskResult(Boolean result) {
        // A false result asks for a reschedule; a true result finishes the job and also cancels it
        // by id through JobController.
        service.jobFinished(params, !result);
        if(result)
            JobController.cancelJob(service.getApplicationContext(), params.getJobId());
    }
}
