/*
 * Opens the app-private preferences file DQA_PREF, where KeystoreUtil keeps the encrypted
 * password.
 */
package com.samsung.android.dqagent.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

    public static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences("DQA_PREF", Context.MODE_PRIVATE);
    }
}
