/*
 * Converts between byte arrays and Base64 text with the Android Base64 class, using NO_WRAP so no
 * line breaks are inserted.
 */
package com.samsung.android.dqagent.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

class Base64Util {
    public static byte[] decodeBase64(String str) {
        return Base64.decode(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
