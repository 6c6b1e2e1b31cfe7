package com.samsung.android.dqagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.samsung.android.dqagent.manager.PolicyManager;
import com.samsung.android.dqagent.network.JobController;
import com.samsung.android.dqagent.scheduler.service.DiagnosticAgreeService;
import com.samsung.android.dqagent.scheduler.service.EmergencyService;
import com.samsung.android.dqagent.scheduler.service.GetPolicyJobService;
import com.samsung.android.dqagent.scheduler.service.UploadJobService;
import com.samsung.android.dqagent.util.KeystoreUtil;
import com.samsung.android.dqagent.util.ServerConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends AgentTestBase {

    private static String repeat(int length) {
        return new String(new char[length]).replace('\0', 'x');
    }

    @Test
    public void intakeRefusesLogsPastThePolicyLimits() {
        database().getWritableDatabase();
        deliver(new Intent("com.samsung.android.dqagent.ACTION_DQA_DATA").putExtra("cid", "C1").putExtra("log", repeat(3 * 1024)));
        deliver(new Intent("com.samsung.android.dqagent.ACTION_DQA_EM_DATA").putExtra("cid", "E1").putExtra("log", repeat(40 * 1024)));

        assertTrue(select("SELECT id FROM logs UNION ALL SELECT id FROM emergency_logs").isEmpty());
        assertNull(pending(486251));
    }

    @Test
    public void quotaRefillsOnceADayAndAnOverrunEmptiesIt() {
        PolicyManager policy = PolicyManager.getInstance(app);

        policy.resetQuotaIfDue();
        assertTrue(policy.consumeQuota("quota_wifi", 24));
        policy.resetQuotaIfDue();
        assertEquals(1000, policy.getRemainingQuota());

        assertFalse(policy.consumeQuota("quota_wifi", 1001));
        assertEquals(0, policy.getWifiQuota());

        prefs().edit().putLong("quota_reset_date", System.currentTimeMillis() - 25 * 3600000L).apply();
        policy.resetQuotaIfDue();
        assertEquals(1024, policy.getWifiQuota());
    }

    @Test
    public void uploadSendsNoMoreRowsThanTheQuotaAndKeepsTheRest() throws Exception {
        prefs().edit().putInt("quota_wifi", 2).putLong("quota_reset_date", System.currentTimeMillis()).apply();
        for (String log : new String[]{"a", "b", "c"}) database().insertLog("C1", "F1", "nlg\u0002" + log);

        runJob(UploadJobService.class, 251486, null);

        assertEquals(2, records().size());
        assertEquals(1, select("SELECT id FROM logs").size());
        assertEquals(0, prefs().getInt("quota_wifi", -1));
    }

    @Test
    public void uploadFailureKeepsTheLogsAndRecordsIt() throws Exception {
        prefs().edit().putString("policy", ServerConfig.releaseConfig.replace("/dls2/dtransf/rtb", "/missing")).apply();
        database().insertLog("C1", "F1", "nlg\u0002kept");

        runJob(UploadJobService.class, 251486, null);

        assertEquals(1, select("SELECT id FROM logs").size());
        assertTrue(select("SELECT status FROM history").contains("Upload Result : total = 1. S = 0, F = 1"));
    }

    @Test
    public void uploadDoesNothingWithoutConsent() throws Exception {
        setAgreed(false);
        database().insertLog("C1", "F1", "nlg\u0002kept");

        assertFalse(runJob(UploadJobService.class, 251486, null));
        assertEquals(1, select("SELECT id FROM logs").size());
        assertTrue(records().isEmpty());
    }

    @Test
    public void policyNotForCollectionIsStoredAndCancelsTheUpload() throws Exception {
        Files.writeString(POLICY, Files.readString(Paths.get("stubs/policy.json")).replace("\"rc\":\"1000\"", "\"rc\":\"1320\""));
        JobController.scheduleUploadJob(app, "USR", 1440);

        runJob(GetPolicyJobService.class, 514862, null);

        assertEquals(1320, PolicyManager.getInstance(app).getPolicy().getRc());
        assertNull(pending(251486));
    }

    @Test
    public void latestPolicyKeepsTheStoredOne() throws Exception {
        String stored = Files.readString(Paths.get("stubs/policy.json")).trim().replace("\"uint\":\"720\"", "\"uint\":\"60\"");
        prefs().edit().putString("policy", stored).apply();

        runJob(GetPolicyJobService.class, 514862, null);

        assertEquals(stored, prefs().getString("policy", null));
        assertEquals(60, PolicyManager.getInstance(app).getIntervalMinutes());
        assertTrue(select("SELECT status FROM history").contains("Get Policy: SUCCESS_AND_LATEST_POLICY. Result Code : 1222"));
    }

    @Test
    public void unreadablePolicyKeepsTheOneInUse() throws Exception {
        Files.writeString(POLICY, "{\"rc\":\"1000\",\"uint\":\"often\"}");

        runJob(GetPolicyJobService.class, 514862, null);

        PolicyManager policy = PolicyManager.getInstance(app);
        assertTrue(policy.isWithinQuotaSize("log"));
        assertEquals("https://upload.example/dls2/dtransf/rtb", policy.getUploadUrl());
    }

    @Test
    public void serverErrorWithNoBodyFailsEachSendAndKeepsItsWork() throws Exception {
        Files.delete(POLICY);
        Files.createDirectory(RECORDS);
        database().insertLog("C1", "F1", "nlg\u0002kept");
        prefs().edit().putBoolean("diagnostic_changed", true).apply();
        JobController.scheduleEmergencyJob(app, "cid\u0002E1");

        runJob(GetPolicyJobService.class, 514862, null);
        runJob(UploadJobService.class, 251486, null);
        runJob(DiagnosticAgreeService.class, 862514, null);
        runJob(EmergencyService.class, 486251, pending(486251).getExtras());

        assertEquals(Arrays.asList("Get Policy: FAIL. 500 empty response", "Send Failed. Response code: 500, empty response",
                "Upload Result : total = 1. S = 0, F = 1", "Diagnostic changed(true): FAIL. 500 empty response",
                "Emergency Upload: FAIL. 500 empty response"), select("SELECT status FROM history"));
        assertEquals(1, select("SELECT id FROM logs").size());
        assertTrue(prefs().getBoolean("diagnostic_changed", false));
        assertNotNull(pending(486251));
    }

    @Test
    public void acceptedRefusalDeletesTheDeviceId() throws Exception {
        setAgreed(false);

        runJob(DiagnosticAgreeService.class, 862514, null);

        assertTrue(records().get(0).contains("agree=N"));
        assertEquals("", prefs().getString("deviceId", null));
    }

    @Test
    public void debugActionsDoNothingOnAUserBuild() {
        ShadowBuild.setType("user");
        prefs().edit().putLong("policy_received_date", System.currentTimeMillis()).apply();
        database().insertLog("C1", "F1", "kept");

        for (String action : new String[]{"ACTION_DQA_GET_POLICY", "ACTION_DQA_CONVERT_TO_PLAIN_DB", "ACTION_DQA_DELETE_DB"}) {
            deliver(new Intent("com.samsung.android.dqagent." + action));
        }

        assertNull(pending(514862));
        assertFalse(app.getDatabasePath("dqa_watch_plain.db").exists());
        assertEquals(1, select("SELECT id FROM logs").size());
    }

    @Test
    public void startUpLeavesAFreshPolicyAndARecentConsentAlone() {
        long now = System.currentTimeMillis();
        prefs().edit().putLong("policy_received_date", now).putLong("diagnostic_sent_date", now).apply();

        PolicyManager.getInstance(app);

        assertNull(pending(514862));
        assertNull(pending(862514));
    }

    @Test
    public void passwordSurvivesAndALostKeyDeletesTheDatabases() throws Exception {
        byte[] password = KeystoreUtil.getDecryptedPassword(app);
        assertArrayEquals(password, KeystoreUtil.getDecryptedPassword(app));

        database().insertLog("C1", "F1", "lost");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry(app.getPackageName() + "_DQA");

        byte[] renewed = KeystoreUtil.getDecryptedPassword(app);
        assertNotNull(renewed);
        assertFalse(app.getDatabasePath("DQA_Watch.db").exists());
        assertFalse(Arrays.equals(password, renewed));
    }
}
