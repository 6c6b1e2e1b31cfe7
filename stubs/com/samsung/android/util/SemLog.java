package com.samsung.android.util;

import android.util.Log;

/**
 * Stand-in for the watch platform's SemLog: each level writes through android.util.Log.
 */
public class SemLog {
    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int i(String tag, String msg) {
        return Log.i(tag, msg);
    }
}
