/*
 * Produces and keeps identifiers for the device. getDid returns a 32-character device id stored in
 * shared preferences and generates and saves a new one when the stored value is missing or has
 * another length. deleteDid stores an empty string, so the next getDid regenerates the id. A
 * generated id joins "Q", twelve random characters, the current time in milliseconds and six
 * checksum letters computed from the preceding bytes. Other helpers read a storage unique number
 * from sysfs, read the IMEI with a serial-number fallback, and check whether device setup has
 * finished.
 */
package com.samsung.android.dqagent.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Locale;

public class IdUtil {

    public static void deleteDid(Context context) {
        LogUtil.info("IdUtil", "delete did");
        saveDid(context, "");
    }

    /**
     * Generates a device ID containing random number and current time.
     *
     * @Return did
     */
    private static String generateDid() {

        StringBuffer preid = new StringBuffer();

        // With a 13-digit millisecond time, the id is 1 + 12 + 13 = 26 characters before the
        // checksum and 32 after it, the length getDid requires.
        preid.append("Q");
        preid.append(randomAlphanumeric(12));

        long curtime = System.currentTimeMillis();
        preid.append(String.valueOf(curtime));

        // The checksum reads byte positions up to 25, so it needs the full 26-character prefix.
        String checksum = checksumLetters(preid.toString().getBytes());
        preid.append(checksum);

        return preid.toString();
    }

    /**
     * Generate an alphanumeric string using java.security.SecureRandom.
     *
     * @param count the size of string
     * @return the random string
     */
    private static String randomAlphanumeric(int count) {
        final char[] candidates = "0123456789abcdefghijklmjopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        // Each character uses count / 2 random bytes, which is 6 for count 12. A count below 2
        // gives an empty buffer, which BigInteger rejects, so the method returns null.
        int bufferSize = count / 2;
        SecureRandom random = new SecureRandom();

        byte[] buffer = new byte[bufferSize];
        StringBuilder builder = new StringBuilder(count);

        for (int i = 0; i < count; ++i) {
            random.nextBytes(buffer);

            try {
                BigInteger bigInteger = new BigInteger(buffer);
                // The signed value of the bytes is made non-negative and reduced modulo the 62
                // candidates; for example, 130 % 62 = 6 picks '6'.
                int abs = (int) (Math.abs(bigInteger.longValue()) % candidates.length);
                builder.append(candidates[abs]);
            } catch (Exception e) {
                return null;
            }
        }

        return builder.toString();
    }

    /**
     * Get serial number(Build.getSerial()).
     *
     * @return serial
     */
    public static String getSerial() {
        return Build.getSerial();
    }

    public static String getStorageUniqueNumber() {
        final String TAG = "IdUtil";
        final File file0 = new File("sys/block/mmcblk0/device/unique_number");
        final File file1 = new File("/sys/class/sec/ufs/un");
        final File file2 = new File("sys/class/scsi_host/host0/unique_number");
        final File file3 = new File("/sys/class/sec/mmc/un");
        final File file4 = new File("/sys/block/mmcblk0/device/cid");

        String cid;

        // Files are tried in this order and the first one that exists wins. The first four return
        // their first line uppercased, only the cid file goes on to the derivation below, and when
        // none exists the result is eighteen zeros.
        if (file0.exists()) {
            return readFirstLine(file0.getPath()).toUpperCase(Locale.getDefault());
        } else if (file1.exists()) {
            return readFirstLine(file1.getPath()).toUpperCase(Locale.getDefault());
        } else if (file2.exists()) {
            return readFirstLine(file2.getPath()).toUpperCase(Locale.getDefault());
        } else if (file3.exists()) {
            return readFirstLine(file3.getPath()).toUpperCase(Locale.getDefault());
        } else if (file4.exists()) {
            cid = readFirstLine(file4.getPath());
        } else {
            return "000000000000000000";
        }

        String name = readFirstLine("/sys/block/mmcblk0/device/name");
        String nameCode = "";
        String ADATACID = "c";

        try {
            // The first two cid characters choose which two characters of the name to use. For
            // example, "15" with name "ABCDEF" gives "AB" and a result of "CAB" plus cid
            // characters 18 to 29; other codes add nothing.
            String manufacId = cid.substring(0, 2);

            if (manufacId.equalsIgnoreCase("15")) {
                nameCode = name.substring(0, 2);
            } else if (manufacId.equalsIgnoreCase("02") || manufacId.equalsIgnoreCase("45")) {
                nameCode = name.substring(3, 5);
            } else if (manufacId.equalsIgnoreCase("11") || manufacId.equalsIgnoreCase("90")) {
                nameCode = name.substring(1, 3);
            } else if (manufacId.equalsIgnoreCase("FE")) {
                nameCode = name.substring(4, 6);
            }

            return (ADATACID + nameCode + cid.substring(18, 30)).toUpperCase(Locale.getDefault());
        } catch (StringIndexOutOfBoundsException ex) {
            LogUtil.warn(TAG, ex.toString());
            return "000000000000000000";
        }
    }

    public static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getImei();
        } catch (SecurityException e) {
            LogUtil.warn("IdUtil", e.getMessage());
        }

        if (TextUtils.isEmpty(imei)) {
            PackageManager packageManager = context.getPackageManager();
            int permissionStatus = packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE,
                    context.getPackageName());
            // The serial is read only when READ_PHONE_STATE is granted; if the value is still
            // empty after that, fifteen zeros are returned.
            if (PackageManager.PERMISSION_GRANTED == permissionStatus) {
                imei = getSerial();
            }
        }

        if (TextUtils.isEmpty(imei)) {
            imei = "000000000000000";
        }

        return imei;
    }

    // Six checksum letters, each derived from bytes at fixed positions of the id.
    private static String checksumLetters(byte[] preid) {
        int key1 = (preid[2] & 0xf) + (preid[6] & 0xff) + (preid[8] & 0xff) + (preid[18] & 0xff)
                + (preid[24] & 0xff);
        int key2 = (preid[6] & 0xff) + (preid[9] & 0xff) + (preid[13] & 0xff) + (preid[15] & 0xff);
        int key3 = (preid[5] & 0xf0) + (preid[10] & 0xff) + (preid[11] & 0xf) + (preid[19] & 0xff);
        int key4 = (preid[0] & 0xf) + (preid[17] & 0xf) + (preid[20] & 0xf) + (preid[21] & 0xff);
        int key5 = (preid[1] & 0xf) + (preid[3] & 0xff) + (preid[7] & 0xf) + (preid[12] & 0xf)
                + (preid[25] & 0xff);
        int key6 = (preid[14] & 0xff) + (preid[16] & 0xf0) + (preid[23] & 0xff) + (preid[22] & 0xff);

        StringBuffer suffix = new StringBuffer();
        // Each key becomes a letter in a fixed range. For example, key1 = 250 gives 250 % 20 = 10
        // and 'A' + 10 = 'K'; the six letters fall in A–T, b–k, C–L, A–J, F–Y and J–S.
        suffix.append((char) (key1 % 20 + 'A'));
        suffix.append((char) (key2 % 10 + 'b'));
        suffix.append((char) (key3 % 10 + 'C'));
        suffix.append((char) (key4 % 10 + 'A'));
        suffix.append((char) (key5 % 20 + 'F'));
        suffix.append((char) (key6 % 10 + 'J'));

        return suffix.toString();
    }

    public static boolean isSetupComplete(Context context) {
        // Any non-zero device_provisioned counts as complete; a missing value reads as 0.
        boolean completed = Settings.Global.getInt(context.getContentResolver(), "device_provisioned", 0) != 0;
        if (!completed) {
            LogUtil.notice("IdUtil", "Setup Wizard is not completed");
        }
        return completed;
    }

    public static String getDid(Context context) {
        String did = PreferenceUtil.getPreferences(context).getString("deviceId", "");
        // A stored id of any length other than 32, including the empty one left by deleteDid, is
        // replaced and saved.
        if (TextUtils.isEmpty(did) || did.length() != 32) {
            LogUtil.info("IdUtil", "did empty -> generate");
            did = saveDid(context, generateDid());
        }

        return did;
    }

    /**
     * Extract first one line from "/sys/".
     * @param fileName file to access
     * @return string extracted
     */
    private static String readFirstLine(String fileName) {
        // Returns the trimmed first line, or "" when the file is missing or unreadable or its
        // first line is empty; the finally block closes the reader either way.
        String content = "";

        BufferedReader bufferedReader = null;
        try {
            Charset charset = Charset.defaultCharset();
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), charset));
            String line = bufferedReader.readLine();
            if (line != null && line.length() > 0) {
                content = line.trim();
            }
        } catch (IOException | NullPointerException e) {
            LogUtil.warn("IdUtil", e.toString());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LogUtil.warn("IdUtil", e.toString());
                }
            }
        }

        return content;
    }

    private static String saveDid(Context context, String did) {
        // apply() writes asynchronously, so the id is returned for getDid to use directly instead
        // of reading it back.
        PreferenceUtil.getPreferences(context).edit().putString("deviceId", did).apply();
        return did;
    }

}
