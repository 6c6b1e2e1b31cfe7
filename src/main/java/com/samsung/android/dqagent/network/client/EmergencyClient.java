/*
 * Sends an emergency report to the endpoint named by the policy. The constructor appends device
 * identifiers to the caller's text once, and upload, reached through doInBackground, posts that
 * body gzip-compressed. Each attempt first needs a non-empty URL and one unit of the "quota_em"
 * quota, then signs the query with a timestamp and a SHA-256 hash of app id, timestamp and salt.
 * The first response line is parsed as JSON, and the outcome is logged and written to the history
 * database. The result is true only when the reply is HTTP 200 with an "rc" equal to the success
 * code.
 */
package com.samsung.android.dqagent.network.client;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.dqagent.database.DqaDatabase;
import com.samsung.android.dqagent.manager.PolicyManager;
import com.samsung.android.dqagent.util.DataUtil;
import com.samsung.android.dqagent.util.DepthMarker;
import com.samsung.android.dqagent.util.IdUtil;
import com.samsung.android.dqagent.util.LogUtil;
import com.samsung.android.dqagent.util.ResultCode;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyClient extends SecureConnectionTask<Bundle, Void, Boolean> {
    private final Context context;
    private final PolicyManager policyManager;
    private final String body;
    /**
     * Held in fields rather than locals so the finally block can close the stream and disconnect
     * even when an exception cuts upload short.
     */
    private InputStream responseStream;
    private HttpURLConnection connection;

    public EmergencyClient(Context context, String body) {
        this.context = context;
        this.policyManager = PolicyManager.getInstance(context);
        this.body = buildBody(body);
    }

    /**
     * Appends "imei" and "id" entries using the ONE_DEPTH separators, so the caller's buffer must
     * already use that format. With entry separator E and key-value separator K, "x" becomes
     * "xEimeiK" + imei + "EidK" + id.
     */
    private String buildBody(String buffer) {
        return buffer +
                DepthMarker.ONE_DEPTH.getEntrySeparator() + "imei" + DepthMarker.ONE_DEPTH.getKeyValueSeparator() + IdUtil.getImei(context) +
                DepthMarker.ONE_DEPTH.getEntrySeparator() + "id" + DepthMarker.ONE_DEPTH.getKeyValueSeparator() + IdUtil.getStorageUniqueNumber();
    }

    protected Boolean upload(Bundle... params) {
        boolean result = true;
        try {
            String emUrl = policyManager.getEmUrl();

            if(TextUtils.isEmpty(emUrl)) {
                LogUtil.fatal("EmergencyClient", "uri is null");
                return false;
            }

            String ts;
            // The reset runs before the quota is spent. If consumeQuota refuses one unit, nothing
            // is sent and the call returns false.
            policyManager.resetQuotaIfDue();
            if (!policyManager.consumeQuota("quota_em", 1)) {
                return false;
            }

            // The timestamp has minute precision and uses Locale.US so its digits are ASCII. The
            // same ts string is both sent as a parameter and fed into the hash.
            ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date());

            Uri.Builder queryBuilder = Uri.parse(emUrl)
                    .buildUpon()
                    .appendQueryParameter("ts", ts)
                    .appendQueryParameter("tid", DataUtil.getAppId(policyManager.getMode()))
                    .appendQueryParameter("hc", DataUtil.sha256Hex(
                            DataUtil.getAppId(policyManager.getMode()) + ts + DataUtil.getSaltKey()));

            URL url = new URL(queryBuilder.build().toString());
            LogUtil.info("EmergencyClient", "Emergency URL: " + url);

            // Connect and read timeouts come from the current policy.
            connection = openConnection(url, "POST",
                    policyManager.getPolicy().getConnto(),
                    policyManager.getPolicy().getRdto());

            // Closing the gzip stream through try-with-resources writes the gzip trailer before
            // the response is requested. Reading the response without that close would send an
            // incomplete body.
            try (OutputStream os = new BufferedOutputStream(new GZIPOutputStream(connection.getOutputStream()))) {
                os.write(body.getBytes());
                os.flush();
            }

            LogUtil.info("EmergencyClient", "body : " + body);

            int responseCode = connection.getResponseCode();
            // For codes of 400 and above, getInputStream throws, so the body is read from the
            // error stream instead.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                responseStream = connection.getErrorStream();
            } else {
                responseStream = connection.getInputStream();
            }
            // A reply with no body has no error stream; it reads as an empty response.
            if (responseStream == null) responseStream = new ByteArrayInputStream(new byte[0]);

            String logMessage;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream))) {
                // Only the first line of the reply is read. Any later lines are ignored.
                String response = reader.readLine();

                if (TextUtils.isEmpty(response)) {
                    logMessage = "FAIL. " + responseCode + " empty response";
                    result = false;
                } else {
                    JSONObject responseObject = new JSONObject(response);

                    // If "rc" is missing or not an int, getInt throws JSONException, which the
                    // outer catch turns into false.
                    int resultCode = responseObject.getInt("rc");

                    // Both checks must pass. For example, HTTP 200 with a non-success rc logs
                    // "FAIL. 200 <rc>" and returns false.
                    if (responseCode == HttpURLConnection.HTTP_OK && resultCode == ResultCode.SUCCESS.getCode()) {
                        logMessage = "SUCCESS. " + responseCode + " " + resultCode;
                    } else {
                        logMessage = "FAIL. " + responseCode + " " + resultCode;
                        result = false;
                    }
                }
                LogUtil.fatal("EmergencyClient", logMessage);

                DqaDatabase database = DqaDatabase.getInstance(context);
                // A null database skips the history entry but does not change the result.
                if (database != null) {
                    database.insertHistory("Emergency Upload: " + logMessage);
                }
            }
        } catch (IOException | JSONException | IllegalArgumentException | NoSuchAlgorithmException e) {
            LogUtil.warn("EmergencyClient", e.getMessage());
            result = false;
        } finally {
            try {
                if (responseStream != null) {
                    responseStream.close();
                }
            } catch (IOException e) {
                LogUtil.warn("EmergencyClient", e.getMessage());
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    @Override
    protected Boolean doInBackground(Bundle... params) {
        return upload(params);
    }
}
