/*
 * Reports the device's diagnostic-consent state on a background task. The request is a
 * gzip-compressed POST of device identifiers plus a Y/N agreement to the policy's agree URL,
 * signed with a SHA-256 query hash. Only an HTTP 200 carrying the success rc clears
 * PolicyManager's "diagnostic_changed" flag and stamps the send time it checks weekly; a refusal
 * also deletes the stored id. Each parsed outcome is appended to the database history.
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
import com.samsung.android.dqagent.util.DeviceInfo;
import com.samsung.android.dqagent.util.IdUtil;
import com.samsung.android.dqagent.util.LogUtil;
import com.samsung.android.dqagent.util.PreferenceUtil;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticAgreeClient extends SecureConnectionTask<Bundle, Void, Boolean> {
    private static final String TAG = "DiagnosticAgreeClient";

    private final Context context;
    private final PolicyManager policyManager;
    /**
     * Captured once at construction, so the body, the id deletion and the history entry all
     * reflect consent as it was then.
     */
    private boolean agreed = false;

    private HttpURLConnection connection;
    private InputStream inputStream;

    public DiagnosticAgreeClient(Context context) {
        this.context = context;
        this.policyManager = PolicyManager.getInstance(context);
        this.agreed = DataUtil.isDiagnosticAgreed(context);
    }

    private String buildRequestBody() {
        Map<String, String> map = new HashMap<>();
        map.put("id", IdUtil.getDid(context));
        map.put("un", IdUtil.getStorageUniqueNumber());
        map.put("imei", IdUtil.getImei(context));
        map.put("agree", (agreed)?"Y":"N");
        map.put("sn", IdUtil.getSerial());
        map.put("dm", DeviceInfo.getInstance(context).getModel());

        // Flattens the map with DataUtil.joinParams; HashMap order, not insertion order, decides
        // the field order given to it.
        return DataUtil.joinParams(map, DepthMarker.ONE_DEPTH);
    }

    @Override
    protected Boolean doInBackground(Bundle... bundles) {
        Boolean result = false;

        try {
            String uri = policyManager.getAgreeUrl();
            // getAgreeUrl is null only without a parsed policy, so the task ends false before any
            // network use.
            if (TextUtils.isEmpty(uri)) {
                LogUtil.fatal(TAG, "uri is null");
                return result;
            }

            // The same minute-resolution timestamp feeds both "ts" and the "hc" hash, so the two
            // always agree.
            String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date());
            Uri.Builder builder = Uri.parse(uri).buildUpon().appendQueryParameter("tid", DataUtil.getAppId(policyManager.getMode()))
                    .appendQueryParameter("ts", time)
                    .appendQueryParameter("dv", DeviceInfo.getInstance(context).getLibVersion())
                    .appendQueryParameter("hc", DataUtil.sha256Hex(DataUtil.getAppId(policyManager.getMode()) + time + DataUtil.getSaltKey()));
            URL url = new URL(builder.build().toString());
            LogUtil.info(TAG, "Agree URL: " + url);
            // Timeouts come from the policy, which the URL check above has already shown to be
            // non-null.
            connection = openConnection(url, "POST", policyManager.getPolicy().getConnto(), policyManager.getPolicy().getRdto());

            String body = buildRequestBody();
            // Closing the stream finishes the gzip trailer before the response code is requested.
            try (OutputStream out = new BufferedOutputStream(new GZIPOutputStream(connection.getOutputStream()))) {
                out.write(body.getBytes());
                out.flush();
            }

            LogUtil.info(TAG, "body : " + body);

            String response;
            int responseCode = connection.getResponseCode();

            // 4xx and 5xx replies carry their body on the error stream rather than the input
            // stream.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                inputStream = connection.getErrorStream();
            } else {
                inputStream = connection.getInputStream();
            }
            // A reply with no body has no error stream; it reads as an empty response.
            if (inputStream == null) inputStream = new ByteArrayInputStream(new byte[0]);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                // Only the first line is read, so the reply's JSON must fit on one line.
                response = reader.readLine();

                if (TextUtils.isEmpty(response)) {
                    result = false;
                    response = "FAIL. " + responseCode + " empty response";
                } else {
                    // A reply without an integer "rc" throws JSONException, which skips the
                    // history entry and leaves the result false.
                    int rc = new JSONObject(response).getInt("rc");

                    if ((responseCode == HttpURLConnection.HTTP_OK) && (rc == ResultCode.SUCCESS.getCode())) {
                        result = true;
                        response = "SUCCESS. " + responseCode + " " + rc;
                        PreferenceUtil.getPreferences(context).edit().putBoolean("diagnostic_changed", false).putLong("diagnostic_sent_date", System.currentTimeMillis()).apply();
                        // The id is deleted only after the server has acknowledged a refusal.
                        if (!agreed) IdUtil.deleteDid(context);
                    } else {
                        result = false;
                        response = "FAIL. " + responseCode + " " + rc;
                    }
                }
            }

            LogUtil.fatal(TAG, response);
            DqaDatabase database = DqaDatabase.getInstance(context);
            if (database != null) database.insertHistory("Diagnostic changed(" + agreed + "): " + response);

        } catch (IOException | JSONException | IllegalArgumentException | NoSuchAlgorithmException e) {
            LogUtil.warn(TAG, e.getMessage());
        }finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.warn(TAG, e.getMessage());
                }
            }

            if (connection != null) connection.disconnect();
        }

        return result;
    }
}
