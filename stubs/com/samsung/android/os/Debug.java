package com.samsung.android.os;

import android.os.SystemProperties;

/**
 * Stand-in for the watch platform's Debug.semIsProductDev(): true only when the system property
 * ro.product_dev is "1", so a shipped watch gives false.
 */
public class Debug {
    public static boolean semIsProductDev() {
        return "1".equals(SystemProperties.get("ro.product_dev"));
    }
}
