package com.samsung.android.dqagent.network.client;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.dqagent.database.DqaDatabase;
import com.samsung.android.dqagent.log.LogEntry;
import com.samsung.android.dqagent.manager.PolicyManager;
import com.samsung.android.dqagent.util.DataUtil;
import com.samsung.android.dqagent.util.DepthMarker;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadLogsClient extends SecureConnectionTask<Bundle, Void, Boolean> {
    private static final String TAG = "UploadLogsClient";

    private final DqaDatabase logDatabase;
    private final Context context;
    private final PolicyManager policyManager;
    private HttpURLConnection connection;
    private InputStream responseStream;

    public UploadLogsClient(Context context) {
        this.context = context;
        logDatabase = DqaDatabase.getInstance(this.context);
        policyManager = PolicyManager.getInstance(this.context);
    }

    @Override
    protected Boolean doInBackground(Bundle... bundles) {
        if (logDatabase == null) {
            return false;
        }

        logDatabase.prepareUpload();

        policyManager.resetQuotaIfDue();

        String uri = policyManager.getUploadUrl();
        if (TextUtils.isEmpty(uri)) {
            LogUtil.warn(TAG, "uri is null");

            return false;
        }

        String type = policyManager.getMode();
        String quotaKey;

        if (type.equals("DEV") || type.equals("AUT")) {
            quotaKey = "quota_3g";
        } else {
            quotaKey = "quota_wifi";
        }

        int quota = policyManager.getRemainingQuota();
        if (quota <= 0) {

            LogUtil.warn(TAG, quotaKey + " Quota Exceed");

            return true;
        }

        List<LogEntry> entries = logDatabase.getLogs(String.valueOf(quota));

        LogUtil.info(TAG, "remain quota(" + quotaKey + ") = " + quota + ", count = " + entries.size());

        if (entries.isEmpty()) {
            LogUtil.warn(TAG, "db is empty");

            return true;
        }

        boolean result = true;

        int totalNum = entries.size();

        int sendNum = 0;
        int errorNum = 0;

        URL url;

        try {
            String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date());

            String appId = DataUtil.getAppId(policyManager.getMode());

            Uri myUri = Uri.parse(uri).buildUpon().appendQueryParameter("ts", now).appendQueryParameter("tid", appId).appendQueryParameter("hc", DataUtil.sha256Hex(appId + now + DataUtil.getSaltKey())).appendQueryParameter("agree", "Y").build();

            url = new URL(myUri.toString());

            LogUtil.debug(TAG, "upload url : " + url);
        } catch (NoSuchAlgorithmException | MalformedURLException e) {
            LogUtil.error(TAG, e.getMessage());

            return false;
        }

        while (!entries.isEmpty()) {
            List<LogEntry> entriesPerRequest = divideLogs(entries);

            LogUtil.info(TAG, "remain logs = " + entries.size() + ", dividedLogs size = " + entriesPerRequest.size());

            String parameter = buildPayload(entriesPerRequest);

            if (TextUtils.isEmpty(parameter)) {
                continue;
            }

            try {
                connection = openConnection(url, "POST", policyManager.getPolicy().getConnto(), policyManager.getPolicy().getRdto());

                try (OutputStream os = new BufferedOutputStream(new GZIPOutputStream(connection.getOutputStream()))) {

                    os.write(parameter.getBytes());

                    os.flush();
                }

                int responseCode = connection.getResponseCode();

                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    responseStream = connection.getErrorStream();
                } else {
                    responseStream = connection.getInputStream();
                }
                // A reply with no body has no error stream; it reads as an empty response.
                if (responseStream == null) responseStream = new ByteArrayInputStream(new byte[0]);

                try (BufferedReader br = new BufferedReader(new InputStreamReader(responseStream))) {
                    String response = br.readLine();

                    if (TextUtils.isEmpty(response)) {
                        result = false;

                        errorNum += entriesPerRequest.size();

                        LogUtil.info(TAG, "Send Failed. Response code: " + responseCode + ", empty response");

                        logDatabase.insertHistory("Send Failed. Response code: " + responseCode + ", empty response");

                        continue;
                    }

                    JSONObject jsonObj = new JSONObject(response);

                    int resultCode = jsonObj.getInt("rc");

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        if (resultCode == ResultCode.SUCCESS.getCode()) {
                            sendNum += entriesPerRequest.size();
                            policyManager.consumeQuota(quotaKey, entriesPerRequest.size());

                            logDatabase.deleteLogs(entriesPerRequest);


                            PreferenceUtil.getPreferences(context).edit().putLong("sent_date", System.currentTimeMillis()).apply();

                        } else {
                            result = false;

                            errorNum += entriesPerRequest.size();

                            LogUtil.info(TAG, "Send Failed. Response code: " + responseCode + ", Result code : " + resultCode);

                            logDatabase.insertHistory("Send Failed. Response code: " + responseCode + ", Result code : " + resultCode);
                        }
                    } else {
                        result = false;

                        errorNum += entriesPerRequest.size();

                        LogUtil.info(TAG, "Send Failed. Response code: " + responseCode + ", Result code : " + resultCode);

                        logDatabase.insertHistory("Send Failed. Response code: " + responseCode + ", Result code : " + resultCode);
                    }
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                errorNum += entriesPerRequest.size();

                result = false;

                LogUtil.error(TAG, e.toString());

                logDatabase.insertHistory("Send Failed. " + e.toString());
            } finally {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                        LogUtil.error(TAG, e.getMessage());
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        LogUtil.info(TAG, "Upload Result : total = " + totalNum + ". S = " + sendNum + ", " + "F = " + errorNum);

        logDatabase.insertHistory("Upload Result : total = " + totalNum + ". S = " + sendNum + ", " + "F = " + errorNum);

        return result;
    }

    // Moves entries from the list into a batch whose total log length stays within 40960 characters;
    // empty or oversized entries are dropped.
    private List<LogEntry> divideLogs(List<LogEntry> entries) {
        List<LogEntry> dividedEntries = new ArrayList<>();

        int logLength = 0;

        Iterator<LogEntry> iterator = entries.iterator();

        while (iterator.hasNext()) {
            LogEntry logEntry = iterator.next();

            String log = logEntry.getLog();

            if (TextUtils.isEmpty(log) || log.length() > 40960) {
                iterator.remove();

                continue;
            }

            if (logLength + log.length() > 40960) {
                break;
            }

            dividedEntries.add(logEntry);

            logLength += log.length();
            iterator.remove();

        }

        return dividedEntries;
    }

    private String buildPayload(List<LogEntry> entries) {
        StringBuilder textBuilder = new StringBuilder();

        String did = IdUtil.getDid(context);

        for (LogEntry entry : entries) {
            // entries are separated by the SO control character
            if (textBuilder.length() != 0) {
                textBuilder.append("\u000e");
            }

            textBuilder.append(entry.getLog());

            appendField(textBuilder, "id", did);
        }

        return textBuilder.toString();
    }

    private void appendField(StringBuilder builder, String name, String value) {
        builder.append(DepthMarker.ONE_DEPTH.getEntrySeparator());

        builder.append(name);
        builder.append(DepthMarker.ONE_DEPTH.getKeyValueSeparator());
        builder.append(value);
    }

}
