package com.samsung.android.dqagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.PersistableBundle;

import com.samsung.android.dqagent.manager.PolicyManager;
import com.samsung.android.dqagent.network.JobController;
import com.samsung.android.dqagent.scheduler.service.DiagnosticAgreeService;
import com.samsung.android.dqagent.scheduler.service.EmergencyService;
import com.samsung.android.dqagent.scheduler.service.GetPolicyJobService;
import com.samsung.android.dqagent.scheduler.service.UploadJobService;
import com.samsung.android.dqagent.util.IdUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;

/** One test a job, each started the way Android starts it. */
public class JobsTest extends AgentTestBase {

    private Intent action(String name) {
        return new Intent("com.samsung.android.dqagent." + name);
    }

    @Test
    public void logIntakeKeepsTheLogAndSchedulesTheUpload() {
        deliver(action("ACTION_DQA_DATA").putExtra("cid", "C1").putExtra("ftn", "F1").putExtra("log", "hello"));

        assertEquals(Arrays.asList("C1/F1"), select("SELECT cid || '/' || ftn FROM logs"));
        assertTrue(select("SELECT log FROM logs").get(0).contains("nlg\u0002hello"));
        assertNotNull(pending(251486));
    }

    @Test
    public void urgentLogIntakeKeepsTheLogAndSchedulesItsJobWithTheBody() {
        deliver(action("ACTION_DQA_EM_DATA").putExtra("cid", "E1").putExtra("ftn", "F1").putExtra("log", "urgent"));

        assertEquals(Arrays.asList("E1"), select("SELECT cid FROM emergency_logs"));
        assertTrue(pending(486251).getExtras().getString("body").contains("nlg\u0002urgent"));
    }

    @Test
    public void urgentUploadSendsTheBodyWithImeiAndId() throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("body", "cid\u0002E1\u0001nlg\u0002boom");

        runJob(EmergencyService.class, 486251, extras);

        List<String> records = records();
        assertEquals(1, records.size());
        assertTrue(records.get(0), records.get(0).matches("cid=E1\tnlg=boom\timei=\\w+\tid=\\w+"));
        assertEquals(1023, prefs().getInt("quota_em", 0));
        assertTrue(select("SELECT status FROM history").contains("Emergency Upload: SUCCESS. 200 1000"));
    }

    @Test
    public void uploadSendsTheKeptLogsAndDeletesThem() throws Exception {
        database().insertLog("C1", "F1", "cid\u0002C1\u0001nlg\u0002first");
        database().insertEmergencyLog("E1", "F1", "cid\u0002E1\u0001nlg\u0002urgent");

        runJob(UploadJobService.class, 251486, null);

        String id = IdUtil.getDid(app);
        assertEquals(Arrays.asList("cid=C1\tnlg=first\tid=" + id, "cid=E1\tnlg=urgent\tid=" + id), records());
        assertTrue(select("SELECT id FROM logs UNION ALL SELECT id FROM emergency_logs").isEmpty());
        assertEquals(1022, prefs().getInt("quota_wifi", 0));
        assertTrue(prefs().getLong("sent_date", 0) > 0);
        assertTrue(select("SELECT status FROM history").contains("Upload Result : total = 2. S = 2, F = 0"));
    }

    @Test
    public void policyFetchStoresTheServedPolicyAndReschedulesTheUpload() throws Exception {
        runJob(GetPolicyJobService.class, 514862, null);

        PolicyManager policy = PolicyManager.getInstance(app);
        assertEquals("stand-in-1", policy.getPolicy().getChks());
        assertEquals("https://upload.example/dls2/dtransf/rtb", policy.getUploadUrl());
        assertTrue(prefs().getString("policy", "").contains("stand-in-1"));
        assertTrue(prefs().getLong("policy_received_date", 0) > 0);
        assertEquals(720 * 60000L, pending(251486).getIntervalMillis());
        assertTrue(select("SELECT status FROM history").contains("Get Policy: SUCCESS. Result Code : 1000"));
    }

    @Test
    public void consentChangeSetsTheFlagAndSchedulesTheReport() {
        deliver(new Intent("com.samsung.settings.DIAGNOSTIC_INFO_CHANGED"));

        assertTrue(prefs().getBoolean("diagnostic_changed", false));
        assertNotNull(pending(862514));
    }

    @Test
    public void consentReportSendsAgreementAndClearsTheFlag() throws Exception {
        prefs().edit().putBoolean("diagnostic_changed", true).apply();

        runJob(DiagnosticAgreeService.class, 862514, null);

        String record = records().get(0);
        assertTrue(record, record.contains("agree=Y") && record.contains("id=" + IdUtil.getDid(app)));
        assertFalse(prefs().getBoolean("diagnostic_changed", true));
        assertTrue(prefs().getLong("diagnostic_sent_date", 0) > 0);
    }

    @Test
    public void modeChangeIsRecordedStoredAndFetchesThePolicy() {
        prefs().edit().putLong("policy_received_date", System.currentTimeMillis()).apply();

        deliver(action("ACTION_DQA_SETTING_INFO").putExtra("mode", "DEV"));

        assertTrue(select("SELECT status FROM history").contains("mode changed: USR -> DEV"));
        assertEquals("DEV", prefs().getString("mode", null));
        assertNotNull(pending(514862));
    }

    @Test
    public void forcedUploadSchedulesTheUploadAgain() {
        JobController.setUploadJobScheduled(true);

        deliver(action("ACTION_DQA_SEND_REQ"));

        assertNotNull(pending(251486));
    }

    @Test
    public void debugActionsFetchPolicyConvertAndDeleteTheDatabase() {
        ShadowBuild.setType("userdebug");
        prefs().edit().putLong("policy_received_date", System.currentTimeMillis()).apply();
        database().insertLog("C1", "F1", "first");

        deliver(action("ACTION_DQA_GET_POLICY"));
        assertNotNull(pending(514862));

        deliver(action("ACTION_DQA_CONVERT_TO_PLAIN_DB"));
        assertEquals(Arrays.asList("first"), select("dqa_watch_plain.db", "SELECT log FROM logs"));

        deliver(action("ACTION_DQA_DELETE_DB"));
        assertFalse(app.getDatabasePath("DQA_Watch.db").exists());
    }

    @Test
    public void startUpFetchesAStalePolicyAndResendsAChangedConsent() {
        prefs().edit().putLong("policy_received_date", System.currentTimeMillis() - 2 * 86400000L)
                .putBoolean("diagnostic_changed", true).apply();

        PolicyManager.getInstance(app);

        assertNotNull(pending(514862));
        assertNotNull(pending(862514));
    }
}
