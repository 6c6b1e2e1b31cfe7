/*
 * Handles broadcasts forwarded by DQADataReceiver one at a time on the IntentService worker
 * thread, dispatching on the intent action. An ordinary log is built into a parameter body,
 * size-checked and stored, and it can start an upload job once the policy interval has passed
 * since the last send. Other actions change the collection mode or force an upload; on debug
 * builds only, they fetch policy, delete all databases or export a plain copy. Every handler uses
 * the context, database and policy set in onCreate, so onCreate must run first.
 */
package com.samsung.android.dqagent.receiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.dqagent.database.DqaDatabase;
import com.samsung.android.dqagent.manager.PolicyManager;
import com.samsung.android.dqagent.network.JobController;
import com.samsung.android.dqagent.util.DataUtil;
import com.samsung.android.dqagent.util.DepthMarker;
import com.samsung.android.dqagent.util.IdUtil;
import com.samsung.android.dqagent.util.LogUtil;
import com.samsung.android.dqagent.util.PreferenceUtil;

import java.util.Map;

public class DQADataService extends IntentService {
    private Context context;
    private DqaDatabase database;
    private PolicyManager policy;

    public DQADataService() {
        super("DQADataService");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        database = DqaDatabase.getInstance(context);
        policy = PolicyManager.getInstance(context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        // Without a database instance every action is dropped, including those that do not touch
        // the database.
        if (database == null) return;

        String action = intent.getAction();
        switch (action) {
            case "com.samsung.android.dqagent.ACTION_DQA_DATA":
                // Before setup completes, logs are kept whatever the policy says; afterwards they
                // are kept only when the policy allows collection.
                if (!IdUtil.isSetupComplete(context) || policy.isCollectionAllowed()) {
                    handleReceiveLog(intent.getExtras());
                }
                break;
            case "com.samsung.android.dqagent.ACTION_DQA_GET_POLICY":
                if (DataUtil.isDebugBuild()) {
                    LogUtil.info("DQADataService", "Get Policy");
                    JobController.schedulePolicyJob(context);
                }
                break;

            // Unlike the policy, delete and convert actions, this one is not limited to debug
            // builds.
            case "com.samsung.android.dqagent.ACTION_DQA_SEND_REQ":
                forceUpload();
                break;

            case "com.samsung.android.dqagent.ACTION_DQA_DELETE_DB":
                if (DataUtil.isDebugBuild()) {
                    LogUtil.info("DQADataService", "Delete All DB ");
                    DataUtil.deleteAllDatabases(context);
                }
                break;

            case "com.samsung.android.dqagent.ACTION_DQA_SETTING_INFO":
                handleSetMode(intent.getExtras());
                break;

            case "com.samsung.android.dqagent.ACTION_DQA_CONVERT_TO_PLAIN_DB":
                if (DataUtil.isDebugBuild()) {
                    LogUtil.info("DQADataService", "Convert to plain DB");
                    database.convertToPlainDb("DQA_Watch.db", "dqa_watch_plain.db");
                }
                break;

            default:
                LogUtil.notice("DQADataService", "action not match");
        }
    }

    /**
     * Ignores a missing bundle or an empty mode. An unchanged mode is only logged. A new mode is
     * recorded with insertHistory and stored in the policy, and a policy job is scheduled only
     * when data collection is allowed.
     */
    private void handleSetMode(Bundle bundle) {
        if(bundle == null) return;
        String mode = bundle.getString("mode");
        if (TextUtils.isEmpty(mode)) {
            return;
        }

        LogUtil.info("DQADataService", "get set intent: " + mode);
        String oldMode = policy.getMode();
        if(oldMode.equals(mode)){
            LogUtil.info("DQADataService", "mode same don't change: " + mode);
        } else {
            LogUtil.debug("DQADataService", "mode changed: " + oldMode + " -> "+ mode);
            database.insertHistory("mode changed: " + oldMode + " -> "+ mode);
            policy.setMode(mode);

            if (DataUtil.isDataCollectionAllowed(context)) {
                JobController.schedulePolicyJob(context);
            }
        }
    }

    /**
     * Returns without storing when the joined body exceeds the policy's maximum length; cid and
     * ftn are read from the built params, not straight from the bundle.
     */
    private void handleReceiveLog(Bundle bundle) {
        Map<String, String> params = DataUtil.buildParams(context, bundle, policy.getMode());
        String cid = params.get("cid");
        String ftn = params.get("ftn");
        String body = DataUtil.joinParams(params, DepthMarker.ONE_DEPTH);

        if (!policy.isWithinMaxLength(body)) {
            LogUtil.info("DQADataService", "Receive log fail - size limit exceed");
            return;
        }

        LogUtil.verbose("DQADataService", "Receive log ok : " + cid + " " + ftn);

        boolean isSaved = database.insertLog(cid, ftn, body);
        if (isSaved && policy.isServerCollectionEnabled()) {
            SharedPreferences sp = PreferenceUtil.getPreferences(context);
            long lastSentTime = sp.getLong("sent_date", 0L);
            int interval = policy.getIntervalMinutes();
            // Example: an interval of 60 and a last send at time T give T + 3,600,000 ms, so only
            // logs saved after that point schedule an upload. With no sent_date stored the base is
            // 0, so the first saved log schedules one. The 60000L makes the product a long, so a
            // large interval does not overflow int.
            long nextUploadTime = lastSentTime + interval * 60000L;
            if (nextUploadTime < System.currentTimeMillis())
                JobController.scheduleUploadJob(context, policy.getMode(), interval);
        }
    }

    /**
     * Cancels job 251486, the same id UploadJobService cancels when diagnostics are disagreed,
     * then schedules an upload job without the sent_date interval check used in handleReceiveLog.
     */
    private void forceUpload() {
        LogUtil.info("DQADataService", "start force upload");
        JobController.cancelJob(context, 251486);
        int interval = policy.getIntervalMinutes();
        JobController.scheduleUploadJob(context, policy.getMode(), interval);
    }
}
