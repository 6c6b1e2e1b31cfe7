/*
 * Registers the agent's background services with the platform JobScheduler, each under a fixed job
 * id. Static flags remember, for the life of the process, which diagnostic, policy and upload jobs
 * were registered, so repeated schedule calls return early. cancelJob is the only way shown to
 * clear them. The lower-level helpers also skip work the scheduler already has pending.
 */
package com.samsung.android.dqagent.network;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.samsung.android.dqagent.scheduler.service.DiagnosticAgreeService;
import com.samsung.android.dqagent.scheduler.service.EmergencyService;
import com.samsung.android.dqagent.scheduler.service.GetPolicyJobService;
import com.samsung.android.dqagent.scheduler.service.UploadJobService;
import com.samsung.android.dqagent.util.LogUtil;

public class JobController {
    private static final String TAG = "JobController";

    /**
     * Set true only after a successful registration and held in memory only, so they start false
     * in each new process.
     */
    private static boolean diagnosticJobScheduled = false;
    private static boolean uploadJobScheduled = false;
    private static boolean policyJobScheduled = false;

    /**
     * Returns false only when no JobScheduler is available. The id switch keeps the flags in step
     * with the scheduler, and unknown ids only cancel.
     */
    public static boolean cancelJob(Context context, int jobId) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancel(jobId);
            LogUtil.verbose(TAG, "Cancel job");

            switch (jobId) {
                case 862514:
                    setDiagnosticJobScheduled(false);
                    break;
                case 251486:
                    setUploadJobScheduled(false);
                    break;
                case 514862:
                    setPolicyJobScheduled(false);
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    public static boolean isDiagnosticJobScheduled() {
        return diagnosticJobScheduled;
    }

    public static boolean isUploadJobScheduled() {
        return uploadJobScheduled;
    }

    public static boolean isPolicyJobScheduled() { return policyJobScheduled; }

    public static boolean scheduleDiagnosticJob(Context context) {
        // A flag set earlier in this process short-circuits to success without asking the
        // scheduler.
        if (isDiagnosticJobScheduled()) return true;

        // Runs no earlier than 3 × 60 × 1000 = 180,000 ms after registration.
        if (!scheduleDelayedJob(context, 862514, JobInfo.NETWORK_TYPE_ANY, 3 * 60 * 1000, DiagnosticAgreeService.class)) {
            LogUtil.verbose(TAG, "Failed to register Diagnostic Job");
            return false;
        }
        setDiagnosticJobScheduled(true);
        return true;
    }

    /**
     * Has no flag, so every call reaches scheduleJob, which still leaves an already pending
     * emergency job and its older body untouched.
     */
    public static boolean scheduleEmergencyJob(Context context, String body) {
        PersistableBundle data = new PersistableBundle();
        data.putString("body", body);

        if (!scheduleJob(context, 486251, JobInfo.NETWORK_TYPE_ANY, data, 0, EmergencyService.class)) {
            LogUtil.verbose(TAG, "Failed to register Emergency Job");
            return false;
        }
        return true;
    }

    /**
     * Reports success whenever no exception occurs, including when no scheduler exists or a
     * pending job with this id is kept. Failed runs retry with a linear backoff starting at one
     * hour. A latency of 0 means no minimum delay.
     */
    private static boolean scheduleJob(Context context, int jobId, int networkType, PersistableBundle persistableBundle, long minimumLatency, Class clazz) {
        boolean success = false;
        try {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                if (jobScheduler.getPendingJob(jobId) == null) {
                    JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, clazz))
                            .setRequiredNetworkType(networkType)
                            .setBackoffCriteria(1 * 60 * 60 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);
                    if (persistableBundle != null) builder.setExtras(persistableBundle);
                    if (minimumLatency != 0) builder.setMinimumLatency(minimumLatency);
                    jobScheduler.schedule(builder.build());
                }
            }
            success = true;
        } catch (Exception e) {
            LogUtil.fatal(TAG, e.getMessage());
        }
        return success;
    }

    private static boolean scheduleJobWithoutExtras(Context context, int jobId, int networkType, Class clazz) {
        return scheduleJob(context, jobId, networkType, null, 0, clazz);
    }

    /**
     * Builds the job again only when none is pending or its period differs; scheduling under the
     * same id replaces the old job. Exceptions are swallowed and reported as false.
     */
    private static boolean schedulePeriodicJob(Context context, int jobId, int networkType, long intervalInMillis, Class clazz) {
        boolean success = false;
        try {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                JobInfo job = jobScheduler.getPendingJob(jobId);
                if (job == null || job.getIntervalMillis() != intervalInMillis) {
                    JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, clazz))
                            .setRequiredNetworkType(networkType)
                            .setPeriodic(intervalInMillis)
                            .setBackoffCriteria(3 * 60 * 60 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);
                    jobScheduler.schedule(builder.build());
                }
            }
            success = true;
        } catch (Exception e) {
            //do nothing
        }
        return success;
    }

    private static boolean scheduleDelayedJob(Context context, int jobId, int networkType, long minimumLatency, Class clazz) {
        return scheduleJob(context, jobId, networkType, null, minimumLatency, clazz);
    }

    public static boolean schedulePolicyJob(Context context) {
        if (isPolicyJobScheduled()) return true;

        if (!scheduleJobWithoutExtras(context, 514862, JobInfo.NETWORK_TYPE_ANY, GetPolicyJobService.class)) {
            LogUtil.verbose(TAG, "Failed to register Policy Job");
            return false;
        }
        setPolicyJobScheduled(true);
        return true;
    }

    public static boolean scheduleUploadJob(Context context, String mode, int interval) {

        if (isUploadJobScheduled()) return true;

        int networkType = JobInfo.NETWORK_TYPE_ANY;
        // Only "DEV" and "AUT" may upload over any network; every other mode waits for an
        // unmetered one.
        if ((!mode.equals("DEV") && (!mode.equals("AUT")))) {
            networkType = JobInfo.NETWORK_TYPE_UNMETERED;
        }
        // The long literal keeps the product from overflowing int; for example, 1440 minutes gives
        // 86,400,000 ms.
        long interval_ms = interval * 60L * 1000;
        if (!schedulePeriodicJob(context, 251486, networkType, interval_ms, UploadJobService.class)) {
            LogUtil.verbose(TAG, "Failed to register Upload Job");
            return false;
        }
        setUploadJobScheduled(true);
        LogUtil.verbose(TAG, "Scheduling job");
        return true;
    }

    public static void setDiagnosticJobScheduled(boolean diagnosticJobScheduled) {
        JobController.diagnosticJobScheduled = diagnosticJobScheduled;
    }

    public static void setUploadJobScheduled(boolean uploadJobScheduled) {
        JobController.uploadJobScheduled = uploadJobScheduled;
    }

    public static void setPolicyJobScheduled(boolean policyJobScheduled) {
        JobController.policyJobScheduled = policyJobScheduled;
    }
}
