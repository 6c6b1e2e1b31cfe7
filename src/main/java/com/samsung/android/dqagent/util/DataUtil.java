/*
 * Builds the key-value parameter map sent with collected data and provides helpers for consent and
 * build-type checks, database cleanup, the salt key and SHA-256 hashing. buildParams first copies
 * selected Bundle extras under their outgoing names, then adds version, time-zone, device and
 * timestamp values read from the shared DeviceInfo instance. joinParams flattens such a map into
 * one string, using separators taken from a DepthMarker. The bundle key map is a static field that
 * is filled on first use and reused afterwards.
 */
package com.samsung.android.dqagent.util;

import android.content.Context;
import android.icu.util.TimeZone;
import android.os.Build;
import android.os.Bundle;
import com.samsung.android.os.Debug;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataUtil {

    private static final String TAG = "DataUtil";
    /**
     * Maps incoming Bundle keys to outgoing parameter names; it stays empty until getBundleKeyMap
     * fills it.
     */
    private static final Map<String, String> bundleKeyMap = new HashMap<>();

    /**
     * Adds parameters that don't depend on the caller's Bundle. The optional device values are put
     * only when non-empty, so their keys can be absent, while la, dm, do, av, fv and ts are always
     * put.
     */
    private static void addCommonParams(Context context, Map<String, String> params, String dataType) {
        params.put("uv", getVersionName(dataType));
        params.put("v", "DQA_v0.1");

        // timezone offset
        int dst = TimeZone.getDefault().getDSTSavings();
        // The zone's DST savings are added to the raw offset. For example, a raw offset of
        // 3,600,000 ms plus 3,600,000 ms gives 7,200,000 ms, which is sent as tz "120" minutes,
        // while dst stays in milliseconds as "3600000".
        int tz = TimeZone.getDefault().getRawOffset() + dst;
        long tzMin = TimeUnit.MILLISECONDS.toMinutes(tz);
        params.put("tz", String.valueOf(tzMin));
        params.put("dst", String.valueOf(dst));

        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

        if (!TextUtils.isEmpty(deviceInfo.getBasebandVersion())) {
            params.put("cpv", deviceInfo.getBasebandVersion());
        }

        if (!TextUtils.isEmpty(deviceInfo.getSalesCode())) {
            params.put("cscc", deviceInfo.getSalesCode());
        }

        if (!TextUtils.isEmpty(deviceInfo.getOfficialCscVer())) {
            params.put("cscv", deviceInfo.getOfficialCscVer());
        }

        params.put("la", deviceInfo.getLanguage());

        if (!TextUtils.isEmpty(deviceInfo.getSimMcc())) {
            params.put("mcc", deviceInfo.getSimMcc());
        }

        if (!TextUtils.isEmpty(deviceInfo.getSimMnc())) {
            params.put("mnc", deviceInfo.getSimMnc());
        }

        params.put("dm", deviceInfo.getModel());
        params.put("do", deviceInfo.getOsVersion());
        params.put("av", deviceInfo.getLibVersion());
        params.put("fv", deviceInfo.getIncrementalVersion());
        params.put("ts", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Copies only the mapped keys whose string value is non-empty, renaming them on the way
     * (Bundle "log" becomes "nlg"); extra must not be null.
     */
    private static void copyBundleParams(Map<String, String> params, Bundle extra) {
        for (Map.Entry<String, String> entry : getBundleKeyMap().entrySet()) {
            String value = extra.getString(entry.getKey());
            if (!TextUtils.isEmpty(value)) {
                params.put(entry.getValue(), value);
            }
        }
    }

    /**
     * Deletes every database listed for this context whose file exists and logs whether each
     * delete succeeded.
     */
    public static void deleteAllDatabases(Context context) {
        String[] databases = context.databaseList();
        for (String db : databases) {
            File database = context.getDatabasePath(db);

            if (database.exists()) {
                LogUtil.info(TAG, db + " is deleted: " + context.deleteDatabase(db));
            }
        }
    }

    private static Map<String, String> getBundleKeyMap() {
        // Fills the map only while it is empty, so every later call returns the same entries.
        if (bundleKeyMap.isEmpty()) {
            bundleKeyMap.put("cid", "cid");
            bundleKeyMap.put("crv", "crv");
            bundleKeyMap.put("t", "t");
            bundleKeyMap.put("ftn", "ftn");
            bundleKeyMap.put("testd", "testd");
            bundleKeyMap.put("log", "nlg");
            bundleKeyMap.put("appid", "appid");
            bundleKeyMap.put("cpuid", "cpuid");
            bundleKeyMap.put("sgid", "sgid");
        }

        return bundleKeyMap;
    }

    public static String getSaltKey() {
        return String.copyValueOf(NativeHelper.getSALTKey());
    }

    /**
     * Only "USR" gets its own app id; every other type, listed or not, falls through to the
     * default.
     */
    public static String getAppId(String dataType) {
        switch (dataType) {
            case "USR":
                return "<USR_APP_ID>";
            case "AUT":
            case "PUT":
            case "DEV":
            default:
                return "<TEST_APP_ID>";
        }
    }

    public static String getVersionName(String dataType) {
        switch (dataType) {
            case "PUT":
                return "PUT_V0.1";
            case "AUT":
                return "AUT_V0.1";
            case "USR":
                return "HQM_V0.1";
            case "DEV":
            default:
                return "TEST_VERSION";
        }
    }

    /**
     * Outside China, collection is allowed without asking; on China devices it follows the
     * diagnostic-consent setting.
     */
    public static boolean isDataCollectionAllowed(Context context) {
        boolean allowed;
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

        if (deviceInfo.isChina()) {
            allowed = isDiagnosticAgreed(context);
        } else {
            allowed = true;
        }

        return allowed;
    }

    public static boolean isDebugBuild() {
        return !isUserBuild();
    }

    public static boolean isDiagnosticAgreed(Context context) {
        boolean allowed = false;

        if (context != null) {
            // A missing setting reads as 0, so consent counts only when the value is exactly 1; a
            // null context also gives false.
            int state = Settings.System.getInt(context.getContentResolver(), "setting_diagnostic_data_agree", 0);
            allowed = (state == 1);
        }

        LogUtil.debug(TAG, "isDiagnosticAgreed: " + allowed);
        return allowed;
    }

    public static boolean isUserBuild() {
        return Build.TYPE.equals("user");
    }

    /**
     * A separator is written only before entries after the first. For example, {a=1, b=2} with "&"
     * and "=" gives "a=1&b=2", with entry order following the map's iteration order, which a
     * HashMap does not fix.
     */
    public static String joinParams(Map<String, String> params, DepthMarker marker) {
        StringBuilder builder = new StringBuilder();

        for (Map.Entry<String, String> field : params.entrySet()) {
            if (builder.length() != 0) {
                builder.append(marker.getEntrySeparator());
            }

            builder.append(field.getKey());
            builder.append(marker.getKeyValueSeparator());
            builder.append(field.getValue());
        }

        return builder.toString();
    }

    public static Map<String, String> buildParams(Context context, Bundle extra, String dataType) {
        Map<String, String> params = new HashMap<>();
        copyBundleParams(params, extra);
        // Bundle values go in first, so a common parameter with the same key would overwrite them;
        // the two key sets shown here don't overlap.
        addCommonParams(context, params, dataType);

        return params;
    }

    public static boolean isProductDev() {
        return Debug.semIsProductDev();
    }

    public static String sha256Hex(String data) throws NoSuchAlgorithmException {
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as positive, and %064x left-pads with zeros, so a digest
            // that starts with zero bytes still yields all 64 lowercase hex digits; null or empty
            // input returned null above.
            return String.format(Locale.US, "%064x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG, e.toString());
            throw e;
        }
    }

}
