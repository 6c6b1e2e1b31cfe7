/*
 * Loads native-lib on class initialization; getSALTKey then calls into it.
 */
package com.samsung.android.dqagent.util;

public class NativeHelper {

    static {
        System.loadLibrary("native-lib");
    }
    public static native char[] getSALTKey();
}
