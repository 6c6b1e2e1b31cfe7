/*
 * Reacts to two system broadcasts by flagging a diagnostic change in preferences and scheduling
 * the diagnostic job, but only when the other condition already holds. A consent change counts
 * only after setup is complete, and setup completion counts only if data collection is already
 * allowed. Both paths go through saveAndNotify, so the flag and the job are always set together.
 */
package com.samsung.android.dqagent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.dqagent.network.JobController;
import com.samsung.android.dqagent.util.DataUtil;
import com.samsung.android.dqagent.util.IdUtil;
import com.samsung.android.dqagent.util.LogUtil;
import com.samsung.android.dqagent.util.PreferenceUtil;

public class AgreementStateChangeBroadcastReceiver extends BroadcastReceiver {

    /**
     * Writes the diagnostic_changed flag before scheduling the job; apply() stores it
     * asynchronously.
     */
    private void saveAndNotify(Context context) {
        PreferenceUtil.getPreferences(context).edit().putBoolean("diagnostic_changed", true).apply();
        JobController.scheduleDiagnosticJob(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.verbose("AgreementStateChangeBroadcastReceiver", "onReceive() : " + action);

        if ("com.samsung.settings.DIAGNOSTIC_INFO_CHANGED".equals(action)) {
            LogUtil.info("AgreementStateChangeBroadcastReceiver","Diagnostic info Changed: " + DataUtil.isDiagnosticAgreed(context));

            // Consent changes that arrive before setup completes are ignored here; the
            // setup-complete branch covers that case once collection is allowed.
            if (IdUtil.isSetupComplete(context)) {
                saveAndNotify(context);
            }
        } else if ("com.samsung.android.wearable.setupwizard.action.SETUPWIZARD_COMPLETE".equals(action)){
            LogUtil.info("AgreementStateChangeBroadcastReceiver","Setup wizard is completed");
            if (DataUtil.isDataCollectionAllowed(context)) {
                saveAndNotify(context);
            }
        }
    }
}
