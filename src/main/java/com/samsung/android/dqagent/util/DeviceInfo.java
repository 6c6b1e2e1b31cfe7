/*
 * Collects device and SIM details once and serves them through getters from a single shared
 * instance. getInstance builds the object on its first call, using double-checked locking on a
 * volatile field. The context passed on that first call is therefore the only one used, and later
 * locale or SIM changes are not picked up. SIM and baseband fields keep an empty string when they
 * can't be read, which is why callers check them with TextUtils.isEmpty.
 */
package com.samsung.android.dqagent.util;

import android.content.Context;
import android.os.Build;
import android.os.SemSystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class DeviceInfo {

    private static volatile DeviceInfo instance = null;

    private final String osVersion;
    private final String model;
    private final String incrementalVersion;
    private final String language;
    private final String libVersion;
    private final String salesCode;
    private final String countryIso;
    private final String officialCscVer;
    private final boolean chinaDevice;
    /**
     * Stays "" unless the baseband property is non-empty.
     */
    private String basebandVersion = "";
    private String simMcc = "";
    private String simMnc = "";

    private DeviceInfo(Context context) {
        final String TAG = "DeviceInfo";

        language = Locale.getDefault().getLanguage();
        osVersion = Build.VERSION.RELEASE;
        model = Build.MODEL;
        incrementalVersion = Build.VERSION.INCREMENTAL;
        libVersion = "1.0.08";

        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            String simOperator = telManager.getSimOperator();
            if (simOperator != null) {
                final int mccLength = 3;
                // The SIM operator is MCC followed by MNC, so "310260" splits into "310" and
                // "260"; a string shorter than three characters leaves both empty.
                if (simOperator.length() >= mccLength) {
                    simMcc = simOperator.substring(0, mccLength);
                    simMnc = simOperator.substring(mccLength);
                }
            }
        }

        String value = SemSystemProperties.get("gsm.version.baseband");
        if (!TextUtils.isEmpty(value)) {
            String[] versions = value.split(",");
            // Keeps only the part before the first comma, so "A1,B2" gives "A1".
            basebandVersion = versions[0];
        }

        salesCode = SemSystemProperties.get("ro.csc.sales_code");
        officialCscVer = SemSystemProperties.get("ril.official_cscver");

        // countryIso must be set before checkIsChina runs because that method reads the field; the
        // empty default makes an unset property count as not China.
        countryIso = SemSystemProperties.get("ro.csc.countryiso_code", "");
        chinaDevice = checkIsChina();

        LogUtil.debug(TAG, "isChina: " + chinaDevice);
    }

    private boolean checkIsChina() {
        LogUtil.debug("DeviceInfo", "CountryIso : " + countryIso);
        // The comparison ignores case, so "cn" also counts.
        return "CN".equalsIgnoreCase(countryIso);
    }

    public static DeviceInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo(context);
                }
            }
        }

        return instance;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getLibVersion() {
        return libVersion;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getBasebandVersion() {
        return basebandVersion;
    }

    public String getSalesCode() {
        return salesCode;
    }

    public String getOfficialCscVer() {
        return officialCscVer;
    }

    public String getModel() {
        return model;
    }

    public String getIncrementalVersion() {
        return incrementalVersion;
    }

    public String getLanguage() {
        return language;
    }

    public String getSimMcc() {
        return simMcc;
    }

    public String getSimMnc() {
        return simMnc;
    }

    public boolean isChina() {
        return chinaDevice;
    }

}
