/*
 * Keeps one process-wide policy, parsed with Gson from JSON stored in preferences or from a
 * built-in release or debug config, together with a collection mode that is also persisted.
 * Getters derive server URLs, upload intervals and per-network byte limits from that policy. Daily
 * quota counters live in preferences: resetQuotaIfDue refills them from the policy, and
 * consumeQuota draws them down. Construction and updatePolicy may schedule policy, diagnostic or
 * upload jobs through JobController.
 */
package com.samsung.android.dqagent.manager;

import com.google.gson.Gson;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.samsung.android.dqagent.network.JobController;
import com.samsung.android.dqagent.policy.vo.PolicyVO;
import com.samsung.android.dqagent.util.DataUtil;
import com.samsung.android.dqagent.util.DeviceInfo;
import com.samsung.android.dqagent.util.IdUtil;
import com.samsung.android.dqagent.util.LogUtil;
import com.samsung.android.dqagent.util.PreferenceUtil;
import com.samsung.android.dqagent.util.ResultCode;
import com.samsung.android.dqagent.util.ServerConfig;

public class PolicyManager {
    private static final String TAG = "PolicyManager";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile PolicyManager instance;
    private final Context context;
    /**
     * Stays null when the stored or default JSON fails to parse; the URL and interval getters
     * check for that, but isWithinQuotaSize, isCollectionAllowed and isServerCollectionEnabled
     * need a parsed policy.
     */
    private PolicyVO policy = null;
    /**
     * "USR" and "PUT" select the wifi limits, and "DEV" and "AUT" select the 3g limits; any other
     * value yields zero quota.
     */
    private String mode;

    private PolicyManager(Context context) {
        this.context = context;

        String defaultPolicy = ServerConfig.releaseConfig;
        String defaultMode = "USR";
        if (DataUtil.isProductDev()) {
            defaultPolicy = ServerConfig.debugConfig;
            defaultMode = "DEV";
        }
        // A mode saved by setMode takes precedence over the build-dependent default.
        this.mode = PreferenceUtil.getPreferences(context).getString("mode", defaultMode);

        // loadPolicy runs checkPolicyUpdate itself, so building the singleton may already schedule
        // a policy job and then a diagnostic job.
        loadPolicy(defaultPolicy);
        checkDiagnosticSend();
    }

    private void checkPolicyUpdate() {
        if (!DataUtil.isDataCollectionAllowed(context)) return;

        // With no stored receive time the default 0 makes diff roughly the whole epoch, so a first
        // run always schedules a policy fetch.
        long lastPolicyTime = PreferenceUtil.getPreferences(context).getLong("policy_received_date", 0L);
        long now = System.currentTimeMillis();
        LogUtil.debug(TAG, "Now: " + now + ", Recent Policy Time: " + lastPolicyTime);

        long diff = now - lastPolicyTime;

        // refresh interval is given in days
        if (diff > (policy.getRint() * 24L * 60 * 60 * 1000)) {
            LogUtil.info(TAG, "Need to update Policy");
            JobController.schedulePolicyJob(context);
        }
    }

    /**
     * Only the first caller's context is kept; later contexts passed here are ignored.
     */
    public static PolicyManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PolicyManager.class) {
                if (instance == null) {
                    instance = new PolicyManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null for an empty response or when Gson throws, so callers must treat null as "no
     * usable policy".
     */
    private PolicyVO parsePolicy(String response) {
        PolicyVO policyVO = null;

        if (!TextUtils.isEmpty(response)) {
            try {
                Gson parser = new Gson();

                policyVO = parser.fromJson(response, PolicyVO.class);
                LogUtil.info(TAG, "Mode: " + mode + " " + policyVO.toString());
            } catch (Exception e) {
                LogUtil.error(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        return policyVO;
    }

    /**
     * Overwrites all three counters with the full policy allowances and records the time that
     * resetQuotaIfDue measures from.
     */
    private void resetQuota() {
        if (policy != null) {
            PreferenceUtil.getPreferences(context)
                    .edit()
                    .putInt("quota_3g", policy.getDq3g())
                    .putInt("quota_wifi", policy.getDqw())
                    .putInt("quota_em", policy.getDqem())
                    .putLong("quota_reset_date", System.currentTimeMillis())
                    .apply();
        }
    }

    private void checkDiagnosticSend() {
        // Nothing is sent or scheduled before setup completes.
        if (!IdUtil.isSetupComplete(context)) return;

        boolean needUpdate = PreferenceUtil.getPreferences(context).getBoolean("diagnostic_changed", false);
        // A pending change forces a send even without agreement, so a withdrawn consent is also
        // reported; the return skips the weekly check. DiagnosticAgreeClient clears this flag on
        // success.
        if (needUpdate) {
            LogUtil.fatal(TAG, "diagnostic info changed");
            JobController.scheduleDiagnosticJob(context);
            return;
        }

        if (DataUtil.isDiagnosticAgreed(context)) {
            long lastDiagnosticSentTime = PreferenceUtil.getPreferences(context).getLong("diagnostic_sent_date", 0L);
            long now = System.currentTimeMillis();
            LogUtil.debug(TAG, "Now: " + now + ", Recent diagnostic sent Time: " + lastDiagnosticSentTime);

            long diff = now - lastDiagnosticSentTime;

            // Seven days is 604,800,000 ms, counted from the time DiagnosticAgreeClient stores
            // after a successful send.
            if (diff > (7 * 24 * 60 * 60 * 1000L)) {
                LogUtil.info(TAG, "Need to send diagnostic");
                JobController.scheduleDiagnosticJob(context);
            }
        }
    }

    private void loadPolicy(String defaultPolicy) {
        // A policy saved by updatePolicy wins over the built-in default.
        String json = PreferenceUtil.getPreferences(context).getString("policy", defaultPolicy);

        policy = parsePolicy(json);
        if ((json == defaultPolicy) && DeviceInfo.getInstance(context).isChina()) {
            policy.setDom("regional-policy.example");
        }

        if (policy != null) {
            checkPolicyUpdate();
        }
    }

    public boolean isWithinQuotaSize(String str) {
        // oqem is in kilobytes, compared against the character count; for example, oqem 10 admits
        // strings shorter than 10,240 characters.
        return (str.length() < (policy.getOqem() * 1024));
    }

    public boolean isWithinMaxLength(String str) {
        return (str.length() < getQuotaBytes());
    }

    public void resetQuotaIfDue() {
        long lastResetTime = PreferenceUtil.getPreferences(context).getLong("quota_reset_date", 0);
        long diff = System.currentTimeMillis() - lastResetTime;
        // Refills at most once per 86,400,000 ms; with no stored reset date, the first call always
        // refills.
        if (diff > 24 * 60 * 60 * 1000L) {
            resetQuota();
        }
    }

    public int get3gQuota() {
        return PreferenceUtil.getPreferences(context).getInt("quota_3g", 0);
    }

    public String getAgreeUrl() {
        String url = null;
        if (policy != null) {
            url = "https://" + policy.getDom() + "/dls2/dtransf/agree";
        }
        return url;
    }

    public String getUploadUrl() {
        String url = null;
        if (policy != null) {
            url = "https://" + policy.getDom() + policy.getBatUri();
        }
        return url;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Reads the counter that consumeQuota draws down, chosen by mode the same way getQuotaBytes
     * chooses its limit.
     */
    public int getRemainingQuota() {
        int quota = 0;

        switch (mode) {
            case "USR":
            case "PUT":
                quota = getWifiQuota();
                break;
            case "DEV":
            case "AUT":
                quota = get3gQuota();
                break;
            default:
                break;
        }
        return quota;
    }

    public String getEmUrl() {
        String url = null;
        if (policy != null) {
            url = "https://" + policy.getDom() + "/dls2/dtransf/em";
        }
        return url;
    }

    /**
     * uint is in minutes; without a policy the fallback 1440 is one day.
     */
    public int getIntervalMinutes() {
        if (policy != null) {
            return policy.getUint();
        }
        return 1440;
    }

    /**
     * Converts the mode's kilobyte limit to bytes; for example, oqw 500 in "USR" mode gives
     * 512,000. The result is 0 with no policy or an unknown mode.
     */
    public int getQuotaBytes() {
        int quota = 0;

        if (policy != null) {
            switch (mode) {
                case "USR":
                case "PUT":
                    quota = policy.getOqw();
                    break;
                case "DEV":
                case "AUT":
                    quota = policy.getOq3g();
                    break;
                default:
                    quota = 0;
                    break;
            }
            quota = quota * 1024;
        }

        return quota;
    }

    public PolicyVO getPolicy() {
        return policy;
    }

    public int getWifiQuota() {
        return PreferenceUtil.getPreferences(context).getInt("quota_wifi", 0);
    }

    public boolean isCollectionAllowed() {
        return (DataUtil.isDiagnosticAgreed(context) && (policy.getRc() != ResultCode.NOT_COLLECTION_MODEL.getCode()));
    }

    public boolean isServerCollectionEnabled() {
        return policy.getRc() != ResultCode.NOT_COLLECTION_MODEL_SERVER.getCode();
    }

    /**
     * Persists immediately but does not reschedule the upload job; the new mode's network type
     * applies only when the job is next scheduled.
     */
    public void setMode(String mode) {
        this.mode = mode;
        PreferenceUtil.getPreferences(context).edit().putString("mode", mode).apply();
    }

    /**
     * Only a parseable policy is stored. On a parse failure both the in-memory policy and the
     * previously stored JSON stay.
     */
    public void updatePolicy(String jsonPolicy) {
        PolicyVO parsed = parsePolicy(jsonPolicy);
        if (parsed != null) {
            policy = parsed;
            PreferenceUtil.getPreferences(context).edit().putString("policy", jsonPolicy).apply();
            // Upload is rescheduled only when consent is given and neither rc value disables
            // collection.
            if (isCollectionAllowed() && isServerCollectionEnabled()) {
                // reschedule the upload job with the new interval
                JobController.cancelJob(context, 251486);
                JobController.scheduleUploadJob(context, mode, getIntervalMinutes());
            }
        }
    }

    /**
     * For a key holding 100: used 30 leaves 70 and returns true, while used 150 sets it to 0 and
     * returns false. A missing key counts as 0.
     */
    public boolean consumeQuota(String key, int used) {
        boolean success = false;
        SharedPreferences prefs = PreferenceUtil.getPreferences(context);

        int quota = prefs.getInt(key, 0);
        if (quota >= used) {
            prefs.edit().putInt(key, quota - used).apply();
            success = true;
        } else {
            prefs.edit().putInt(key, 0).apply();
            LogUtil.fatal(TAG, key + " Quota Exceed");
        }

        return success;
    }
}
