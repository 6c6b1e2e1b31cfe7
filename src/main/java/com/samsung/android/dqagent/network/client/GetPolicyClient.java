/*
 * Fetches a new policy from a fixed quota endpoint using a GET request whose query describes the
 * device. The query carries the mode with a "_WATCH" suffix, model, sales code, versions, the
 * current policy's chks value, country, and optional SIM codes, and it is signed with a SHA-256
 * hash of mode, timestamp and salt. On HTTP 200 the first response line is parsed as JSON, and its
 * "rc" decides whether the policy is replaced and whether job 251486 is cancelled. The receipt
 * time is then saved to preferences. Each outcome reached after the response is read is logged and
 * stored in history.
 */
package com.samsung.android.dqagent.network.client;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.dqagent.database.DqaDatabase;
import com.samsung.android.dqagent.network.JobController;
import com.samsung.android.dqagent.manager.PolicyManager;
import com.samsung.android.dqagent.util.DataUtil;
import com.samsung.android.dqagent.util.DeviceInfo;
import com.samsung.android.dqagent.util.LogUtil;
import com.samsung.android.dqagent.util.PreferenceUtil;
import com.samsung.android.dqagent.util.ResultCode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPolicyClient extends SecureConnectionTask<Bundle, Void, Boolean> {
    private final Context context;
    private final PolicyManager policyManager;
    private final DeviceInfo deviceInfo;
    /**
     * Kept as fields so the finally block in fetchPolicy can release them after any exit path.
     */
    private InputStream responseStream;
    private HttpURLConnection connection;

    public GetPolicyClient(Context context) {
        this.context = context;
        this.policyManager = PolicyManager.getInstance(context);
        this.deviceInfo = DeviceInfo.getInstance(this.context);
    }

    /**
     * The hash input is modeWithPlatform followed by ts and then the salt, so the hashed mode
     * matches the "mode" parameter exactly. NoSuchAlgorithmException from sha256Hex propagates to
     * fetchPolicy's catch.
     */
    private String buildUrl() throws NoSuchAlgorithmException {
        Uri.Builder queryBuilder = Uri.parse("https://quota.dc.example/v2/quotas")
                .buildUpon();
        // Minute-precision timestamp in Locale.US, so the digits in both the parameter and the
        // hash input are ASCII.
        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date());
        String modeWithPlatform = policyManager.getMode() + "_WATCH";
        queryBuilder.appendQueryParameter("mode", modeWithPlatform)
                .appendQueryParameter("dm", deviceInfo.getModel())
                .appendQueryParameter("ts", ts)
                .appendQueryParameter("csc", deviceInfo.getSalesCode())
                .appendQueryParameter("dv", deviceInfo.getLibVersion())
                .appendQueryParameter("os", deviceInfo.getOsVersion())
                .appendQueryParameter("pchks", policyManager.getPolicy().getChks())
                .appendQueryParameter("hc", DataUtil.sha256Hex(modeWithPlatform + ts + DataUtil.getSaltKey()))
                .appendQueryParameter("cc", deviceInfo.getCountryIso());

        // mcc and mnc are omitted when empty or null, for example when there is no SIM, rather
        // than being sent as blank parameters.
        if (!TextUtils.isEmpty(deviceInfo.getSimMcc())) {
            queryBuilder.appendQueryParameter("mcc", deviceInfo.getSimMcc());
        }

        if (!TextUtils.isEmpty(deviceInfo.getSimMnc())) {
            queryBuilder.appendQueryParameter("mnc", deviceInfo.getSimMnc());
        }

        return queryBuilder.build().toString();
    }

    protected Boolean fetchPolicy(Bundle... params) {
        boolean result = true;
        String logMessage;

        try {
            URL url = new URL(buildUrl());
            LogUtil.info("GetPolicyClient", "Policy URL: " + url);

            connection = openConnection(url, "GET",
                    policyManager.getPolicy().getConnto(),
                    policyManager.getPolicy().getRdto());

            int responseCode = connection.getResponseCode();
            // Codes of 400 and above would make getInputStream throw, so their body is read from
            // the error stream.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                responseStream = connection.getErrorStream();
            } else {
                responseStream = connection.getInputStream();
            }
            // A reply with no body has no error stream; it reads as an empty response.
            if (responseStream == null) responseStream = new ByteArrayInputStream(new byte[0]);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream))) {
                // Only the first line of the body is read; later lines are ignored.
                String response = reader.readLine();

                if (TextUtils.isEmpty(response)) {
                    logMessage = "FAIL. " + responseCode + " empty response";
                } else {
                    LogUtil.debug("GetPolicyClient", response);

                    // Only a 200 reply is parsed. Any other code with a body logs "Failed.
                    // Response code : <code>" and leaves the policy untouched.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        JSONObject responseObject = new JSONObject(response);

                        // A missing or non-int "rc" throws JSONException. In that case nothing is
                        // stored and no history entry is written.
                        int resultCode = responseObject.getInt("rc");

                        if (resultCode == ResultCode.SUCCESS.getCode()) {
                            policyManager.updatePolicy(response);
                        } else if (resultCode == ResultCode.NOT_COLLECTION_MODEL.getCode()
                                || resultCode == ResultCode.NOT_COLLECTION_MODEL_SERVER.getCode()) {
                            policyManager.updatePolicy(response);
                            JobController.cancelJob(context, 251486);
                        }

                        // The receipt time is stored for every rc that reaches this point,
                        // including codes that updated nothing.
                        PreferenceUtil.getPreferences(context).edit()
                                .putLong("policy_received_date", System.currentTimeMillis()).apply();

                        // A null from fromCode marks an rc with no matching ResultCode. For
                        // example, an unlisted code 999 logs "Invalid Result code : 999".
                        ResultCode knownResultCode = ResultCode.fromCode(resultCode);
                        if (knownResultCode != null) {
                            logMessage = knownResultCode.name() + ". Result Code : " + resultCode;
                        } else {
                            logMessage = "Invalid Result code : " + resultCode;
                        }
                    } else {
                        logMessage = "Failed. Response code : " + responseCode;
                    }
                }
                LogUtil.debug("GetPolicyClient", logMessage);

                DqaDatabase database = DqaDatabase.getInstance(context);
                // If getInstance returns null, the history entry is skipped.
                if (database != null) {
                    database.insertHistory("Get Policy: " + logMessage);
                }
            }
        } catch (IOException | JSONException | NoSuchAlgorithmException e) {
            LogUtil.warn("GetPolicyClient", e.getMessage());
        } finally {
            // The stream is closed before disconnecting. A failure to close is logged and does not
            // stop the disconnect.
            try {
                if (responseStream != null) {
                    responseStream.close();
                }
            } catch (IOException e) {
                LogUtil.warn("GetPolicyClient", e.getMessage());
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    @Override
    protected Boolean doInBackground(Bundle... params) {
        return fetchPolicy(params);
    }
}
