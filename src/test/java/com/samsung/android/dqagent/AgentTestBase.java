/*
 * Plays the Android platform for the agent's Robolectric tests. Once per JVM it installs the
 * in-memory keystore provider and starts standin.DqaServer in a separate JVM that listens on port
 * 443. Before each test it closes and clears the agent's singletons and job flags, restores the
 * policy file, deletes the record file, and marks the device provisioned with consent given. The
 * helpers then deliver broadcasts, run job services synchronously, and read back the database
 * files and the server's record lines.
 */
package com.samsung.android.dqagent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Network;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;

import com.samsung.android.dqagent.database.DqaDatabase;
import com.samsung.android.dqagent.manager.PolicyManager;
import com.samsung.android.dqagent.network.JobController;
import com.samsung.android.dqagent.util.DeviceInfo;
import com.samsung.android.dqagent.util.PreferenceUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.AndroidKeyStoreProvider;

/**
 * Plays the platform for the tests: the keystore provider, the server stand-in as its own
 * process, a set-up watch with consent given, and a fresh agent for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {
    /**
     * Passed to the server process as standin.policy and copied again from stubs/policy.json
     * before each test, so a test may rewrite or delete it freely.
     */
    protected static final Path POLICY = Paths.get("target/test-policy.json");
    /**
     * Passed to the server as standin.records; each line is read back by records() as one received
     * send.
     */
    protected static final Path RECORDS = Paths.get("target/dqa-records.txt");
    /**
     * Static, so one server process serves every test class in the JVM; the null check in
     * startPlatform depends on it.
     */
    private static Process server;

    protected Application app;

    @BeforeClass
    public static void startPlatform() throws Exception {
        // Runs for each test class, which does no harm: Security.addProvider returns -1 and
        // changes nothing when a provider of that name is already installed.
        Security.addProvider(new AndroidKeyStoreProvider());
        if (server != null) return;
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The server runs from target/classes, and its stdout and stderr both go to
        // target/dqa-server.log for diagnosing failed starts.
        server = new ProcessBuilder(java, "-cp", "target/classes", "-Dstandin.policy=" + POLICY, "-Dstandin.records=" + RECORDS, "standin.DqaServer")
                .redirectErrorStream(true).redirectOutput(new File("target/dqa-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms until a connection succeeds; it gives up after 101 attempts (i from 0
        // to 100), about ten seconds, or as soon as the process has exited.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                assertTrue("server stand-in did not start", i < 100 && server.isAlive());
                Thread.sleep(100);
            }
        }
    }

    @Before
    public void resetAgent() throws Exception {
        // Closes the old helper before dropping it, so the next getInstance opens a new connection
        // to the current file rather than one a previous test left open.
        DqaDatabase database = ReflectionHelpers.getStaticField(DqaDatabase.class, "instance");
        if (database != null) database.close();
        // Clearing these singletons makes each test rebuild them from its own preferences and
        // policy.
        ReflectionHelpers.setStaticField(DqaDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(PolicyManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceInfo.class, "instance", null);
        JobController.setUploadJobScheduled(false);
        JobController.setPolicyJobScheduled(false);
        JobController.setDiagnosticJobScheduled(false);
        // REPLACE_EXISTING is needed because a previous test may have edited this file; another
        // may have deleted it.
        Files.copy(Paths.get("stubs/policy.json"), POLICY, StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(RECORDS);

        app = RuntimeEnvironment.getApplication();
        // Marks the device as set up; the agent's receivers and jobs are tested on a provisioned
        // watch.
        Settings.Global.putInt(app.getContentResolver(), "device_provisioned", 1);
        setAgreed(true);
    }

    protected void setAgreed(boolean agreed) {
        Settings.System.putInt(app.getContentResolver(), "setting_diagnostic_data_agree", agreed ? 1 : 0);
    }

    protected SharedPreferences prefs() {
        return PreferenceUtil.getPreferences(app);
    }

    protected DqaDatabase database() {
        return DqaDatabase.getInstance(app);
    }

    /** Sends a broadcast to the manifest receivers, then runs the service they started, if any. */
    protected void deliver(Intent intent) {
        // Idling the main looper runs the receivers' onReceive. Only the first started service is
        // taken and run; any further ones stay queued.
        app.sendBroadcast(intent);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return;
        try {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, started).create().get();
            // Calls onHandleIntent on the test thread instead of letting an IntentService worker
            // thread run it, so its effects are visible as soon as this returns.
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, started));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Runs a scheduled job's service as the JobScheduler would, and waits for its task. */
    protected boolean runJob(Class<? extends JobService> type, int jobId, PersistableBundle extras) throws Exception {
        // The hidden JobParameters constructor is called by reflection, so this argument list must
        // match the android.jar in use; only jobId and extras carry values.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, jobId), ClassParameter.from(PersistableBundle.class, extras),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        JobService service = Robolectric.buildService(type).create().get();
        // The result is returned to the test: false shows that the job declined to start, as when
        // consent is missing.
        boolean started = service.onStartJob(params);
        // Only fields declared on the service class itself are scanned; each AsyncTask found is
        // awaited up to 30 seconds, and a timeout or a task failure throws out of runJob.
        for (Field field : type.getDeclaredFields()) {
            if (AsyncTask.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(service);
                if (task != null) task.get(30, TimeUnit.SECONDS);
            }
        }
        idle();
        return started;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected JobInfo pending(int jobId) {
        // Null when no job with that ID is pending.
        return app.getSystemService(JobScheduler.class).getPendingJob(jobId);
    }

    /** The first column of each row that sql selects from the given database file. */
    protected List<String> select(String databaseName, String sql) {
        List<String> rows = new ArrayList<>();
        // Opens the file directly and read-only, beside the agent's helper, so any database file
        // under the app's database folder can be checked.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(databaseName).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0));
        }
        return rows;
    }

    protected List<String> select(String sql) {
        return select("DQA_Watch.db", sql);
    }

    protected List<String> records() throws IOException {
        // A missing file means the server received nothing and gives an empty list.
        return Files.exists(RECORDS) ? Files.readAllLines(RECORDS) : new ArrayList<>();
    }
}
