/*
 * Handles the emergency log action forwarded by DQADataReceiver. It builds and joins the parameter
 * body the same way DQADataService does and checks it against the policy's quota size. It then
 * stores the body as an emergency log when a database exists and schedules an emergency job that
 * carries the body. Unlike DQADataService, it checks neither setup state nor collection policy.
 */
package com.samsung.android.dqagent.receiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.dqagent.database.DqaDatabase;
import com.samsung.android.dqagent.manager.PolicyManager;
import com.samsung.android.dqagent.network.JobController;
import com.samsung.android.dqagent.util.DataUtil;
import com.samsung.android.dqagent.util.DepthMarker;
import com.samsung.android.dqagent.util.LogUtil;

import java.util.Map;

public class DQAEMDataService extends IntentService {
    private Context context;

    public DQAEMDataService() {
        super("DQAEMDataService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        // Any other action is ignored without logging.
        if ("com.samsung.android.dqagent.ACTION_DQA_EM_DATA".equals(action)) {
            String cid = intent.getStringExtra("cid");
            String ftn = intent.getStringExtra("ftn");
            LogUtil.fatal("DQAEMDataService", "get data emergency intent : cid = " + cid + ", ftn = " + ftn);
            PolicyManager policy = PolicyManager.getInstance(context);
            Map<String, String> params = DataUtil.buildParams(context, intent.getExtras(), policy.getMode());
            String body = DataUtil.joinParams(params, DepthMarker.ONE_DEPTH);

            if (!policy.isWithinQuotaSize(body)) {
                LogUtil.info("DQAEMDataService", "Receive log fail - size limit exceed");
                return;
            }

            // The emergency job is scheduled even when no database instance exists, so sending
            // does not depend on the stored copy.
            DqaDatabase database = DqaDatabase.getInstance(context);
            if (database != null) {
                database.insertEmergencyLog(cid, ftn, body);
            }
            JobController.scheduleEmergencyJob(context, body);
        }
    }
}
