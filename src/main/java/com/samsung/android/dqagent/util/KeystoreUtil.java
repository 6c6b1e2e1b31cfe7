/*
 * Keeps a random 64-byte password encrypted at rest: an AES-256 CBC key lives in the Android
 * keystore under the alias packageName_DQA, and the password, encrypted with that key, is stored
 * Base64-encoded under "pwenc" in the shared preferences. getDecryptedPassword is the entry point.
 * When the preference or the key is missing, it deletes all databases, forces a fresh key, and
 * generates and stores a new password; it then decrypts the stored value and returns the raw
 * bytes. Encryption and decryption share one blob layout: a big-endian IV length, the IV, the
 * ciphertext, then zero padding, so the two methods must change together. The private helpers
 * retry failures three times and end in null or an empty string rather than throwing.
 */
package com.samsung.android.dqagent.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class KeystoreUtil {

    /**
     * Tag passed to every LogUtil call in this class.
     */
    private static final String tagName = "KeystoreUtil";

    /**
     * Order of the 4-byte IV length prefix; encrypt and decrypt both use it, so blobs already
     * stored depend on it staying big-endian.
     */
    private static final ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    /**
     * Decrypts the stored Base64 blob with the packageName_DQA key, trying up to three times;
     * returns null when all three attempts throw.
     */
    private static byte[] decryptStoredPassword(Context context, String encryptedEncoded, String pkgName) {
        byte[] decryptedPassword = null;
        int retryCount = 3;

        while(retryCount > 0) {
            try {
                decryptedPassword = KeystoreUtil.decryptAesCbcPkcs7(encryptedEncoded, pkgName, "DQA");
                LogUtil.debug(tagName, "dec data length:" + decryptedPassword.length);
                break;
            } catch (Exception e){
                e.printStackTrace();
                final SharedPreferences.Editor editor = PreferenceUtil.getPreferences(context).edit();
                // A failed attempt deletes pwenc, so the next getDecryptedPassword call sees no
                // stored value and generates a new password; the remaining retries here still use
                // the encryptedEncoded string already passed in.
                editor.remove("pwenc").apply();
                retryCount--;
                LogUtil.verbose(tagName, "Decrypted Password Creation Failed [Retry Count]: " + (3-retryCount));
            }
        }

        return decryptedPassword;
    }

    /**
     * Forces a new keystore key, draws 64 random bytes as the password and stores their encrypted
     * form under pwenc; returns the encrypted Base64 string, not the raw bytes, or an empty string
     * if all three attempts throw.
     */
    private static String generateAndStorePassword(Context context, String pkgName) {
        // bForcedReset is true, so a new key is generated under the alias even if one already
        // exists.
        KeystoreUtil.createKey(pkgName, "DQA", true);

        byte[] passwordBytes = new byte[64];
        SecureRandom rand = new SecureRandom();
        // These 64 bytes are the password that getDecryptedPassword later returns after decrypting
        // the stored blob.
        rand.nextBytes(passwordBytes);

        String encryptedEncoded = "";
        int retryCount = 3;

        while(retryCount > 0) {
            try {
                LogUtil.debug(tagName, "raw data length:" + passwordBytes.length);
                encryptedEncoded = KeystoreUtil.encryptAesCbcPkcs7(passwordBytes, pkgName, "DQA");
                SharedPreferences.Editor editor = PreferenceUtil.getPreferences(context).edit();
                // apply writes to disk asynchronously, but the in-memory preferences already hold
                // the new value, so a following read through getPreferences sees it.
                editor.putString("pwenc", encryptedEncoded).apply();
                LogUtil.debug(tagName, "enc data:" + encryptedEncoded);
                break;
            } catch (Exception e){
                e.printStackTrace();
                final SharedPreferences.Editor editor = PreferenceUtil.getPreferences(context).edit();
                editor.remove("pwenc").apply();
                retryCount--;
                LogUtil.verbose(tagName, "Encrypted Password Creation Failed [Retry Count]: " + (3-retryCount));
            }
        }

        return encryptedEncoded;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static byte[] decryptAesCbcPkcs7(String encryptedData, String pkgName, String keyName)
            throws IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            UnrecoverableEntryException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {

        // getSecretKey throws NullPointerException when no entry exists under the alias, so this
        // method never decrypts with a null key.
        SecretKey secretKey = getSecretKey(pkgName, keyName);

        LogUtil.info(tagName,
            "decryptAesCbcPkcs7FromBase64ToRawBytes " +
                " pkgName " + " : " + pkgName +
                ", keyName" + " : " + keyName +
                ", secretKey : " + secretKey);

        return decryptPayload(encryptedData, secretKey);
    }

    /**
     * Reverses the layout written by encryptAesCbcPkcs7: it reads the 4-byte big-endian IV length,
     * then the IV, then the ciphertext, ignores the trailing reserved bytes, and decrypts with the
     * IV taken from the blob.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static byte[] decryptPayload(String encryptedString, SecretKey secretKey)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        
        Cipher aesCbcPkcs7 = Cipher.getInstance("AES/CBC/PKCS7Padding");
        byte[] ivAndCipherText = Base64Util.decodeBase64(encryptedString);

        ByteBuffer byteBuffer = ByteBuffer.wrap(ivAndCipherText);
        byteBuffer.order(byteOrder);
        // A corrupt length makes one of the array sizes below negative or the reads run past the
        // end, and the resulting runtime exception reaches the caller.
        int ivSize = byteBuffer.getInt();

        // 32 reserved bytes: the IV length prefix plus trailing zero padding
        final int METADATA_SIZE = 32;
        byte[] iv = new byte[ivSize];
        // Example: a 16-byte IV and 80 bytes of ciphertext give a 128-byte blob, so 128 - 32 - 16
        // = 80 bytes are read as ciphertext and the 28 zero bytes after them stay unread.
        byte[] cipherText = new byte[ivAndCipherText.length - METADATA_SIZE - ivSize];
        byteBuffer.get(iv);
        byteBuffer.get(cipherText);

        IvParameterSpec specIv = new IvParameterSpec(iv);
        aesCbcPkcs7.init(Cipher.DECRYPT_MODE, secretKey, specIv);

        // doFinal checks and strips the PKCS7 padding, so a wrong key or damaged ciphertext
        // usually surfaces as BadPaddingException.
        return aesCbcPkcs7.doFinal(cipherText);
    }

    /**
     * Encrypts data with the keystore key for packageName_keyName and returns the Base64 blob that
     * decryptPayload reads back.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static String encryptAesCbcPkcs7(byte[] data, String pkgName, String keyName)
        throws IOException,
        InvalidKeyException,
        KeyStoreException,
        NoSuchAlgorithmException,
        UnrecoverableEntryException,
        CertificateException,
        BadPaddingException,
        IllegalBlockSizeException,
        NoSuchPaddingException {
        Cipher aesCbcPkcs7 = Cipher.getInstance("AES/CBC/PKCS7Padding");

        SecretKey secretKey = getSecretKey(pkgName, keyName);
        if ( secretKey == null ) {
            return null;
        }

        LogUtil.info(tagName,
            "encryptAesCbcPkcs7ToBase64   " +
                " pkgName : " + pkgName +
                ", keyName : " + keyName +
                ", secretKey : " + secretKey);

        // No IV is passed because the key is generated with default settings, which require
        // randomized encryption; the keystore picks a fresh IV and getIV reads it back after
        // encrypting.
        aesCbcPkcs7.init(Cipher.ENCRYPT_MODE, secretKey);

        // For the 64-byte password, PKCS7 adds one whole 16-byte block, so encrypted is 80 bytes.
        byte[] encrypted = aesCbcPkcs7.doFinal(data);
        byte[] iv = aesCbcPkcs7.getIV();

        // 32 reserved bytes: the IV length prefix plus trailing zero padding
        final int METADATA_SIZE = 32;
        // Example: 32 + 16 + 80 = 128 bytes; after the 4-byte length, the 16-byte IV and the
        // 80-byte ciphertext, 28 bytes stay zero.
        byte[] ivAndCipherText = new byte[METADATA_SIZE + iv.length + encrypted.length];

        ByteBuffer byteBuffer = ByteBuffer.wrap(ivAndCipherText);
        byteBuffer.order(byteOrder);
        // putInt writes 4 bytes in byteOrder, which is the prefix decryptPayload reads back with
        // getInt.
        byteBuffer.putInt(iv.length);
        byteBuffer.put(iv);
        byteBuffer.put(encrypted);

        return Base64Util.encodeBase64(ivAndCipherText);
    }

    /**
     * Returns the raw password bytes, first creating and storing a new password when none is
     * stored or the key is gone; returns null if generation yields an empty string or all
     * decryption attempts fail.
     */
    public static byte[] getDecryptedPassword(Context context) {
        byte[] decryptedPassword = null;
        final SharedPreferences prefs = PreferenceUtil.getPreferences(context);
        String pwenc = prefs.getString("pwenc", null);
        String pkgName = context.getPackageName();

        // Either piece alone is useless: a stored blob cannot be decrypted without its key, and a
        // key has nothing to decrypt without a blob, so both cases delete all databases and start
        // over with a new password.
        if (pwenc == null || !isKeyExist(pkgName, "DQA")) {
            DataUtil.deleteAllDatabases(context);
            pwenc = generateAndStorePassword(context, pkgName);
        }

        if (pwenc != null && !pwenc.isEmpty()) {
            decryptedPassword = decryptStoredPassword(context, pwenc, pkgName);
        }

        if (decryptedPassword == null) {
            LogUtil.notice(tagName, "Dec pwd null");
        }

        return decryptedPassword;
    }

    /**
     * Loads the Android keystore afresh on each call and returns the secret key stored under
     * packageName_keyName; a missing entry is reported as NullPointerException rather than a null
     * return.
     */
    public static SecretKey getSecretKey(String pkgName, String keyName)
            throws IOException,
                KeyStoreException,
                NoSuchAlgorithmException,
                UnrecoverableEntryException,
                CertificateException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before it can be queried; it takes no stream
        // or password, hence null.
        keyStore.load(null);
        String strAlias = KeystoreUtil.buildAlias(pkgName, keyName);

        LogUtil.info(tagName,
                "getSecretKey " +
                        " pkgName " + " : " + pkgName +
                        ", keyName" + " : " + keyName +
                        ", strAlias" + " : " + strAlias);

        // The cast throws ClassCastException if the alias holds an entry that is not a secret key.
        KeyStore.SecretKeyEntry secretkey = (KeyStore.SecretKeyEntry) keyStore.getEntry(strAlias, null);
        if (secretkey == null) {
            throw new NullPointerException("SecretKeyEntry is null");
        }
        return secretkey.getSecretKey();
    }

    /**
     * Reports whether a readable entry exists under packageName_keyName; keystore loading errors
     * are logged and give false rather than an exception.
     */
    public static boolean isKeyExist(String pkgName, String keyName) {
        boolean foundKey = false;
        try {
            String strAlias = KeystoreUtil.buildAlias(pkgName, keyName);

            LogUtil.debug(tagName,
                    "isKeyExist " +
                            " pkgName " + " : " + pkgName +
                            ", keyName" + " : " + keyName +
                            ", strAlias" + " : " + strAlias);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            foundKey = keyStore.containsAlias(strAlias);

            if (foundKey) {
                try {
                    // Reading the entry here, not just checking the alias, detects entries that
                    // exist but can no longer be recovered.
                    LogUtil.debug(tagName,
                            "isKeyExist  check entry   : " + ((KeyStore.SecretKeyEntry) keyStore.getEntry(strAlias, null)).toString());
                } catch (UnrecoverableEntryException e) {
                    e.printStackTrace();
                    // an entry that cannot be read counts as missing
                    foundKey = false;
                }
            }

        } catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException e) {
            LogUtil.warn(tagName, e.getMessage());
            e.printStackTrace();
        }

        LogUtil.verbose(tagName, "key found:" + foundKey);
        return foundKey;
    }

    /**
     * Generates a 256-bit AES key inside the Android keystore under packageName_keyName, allowed
     * for both encryption and decryption; the key material stays in the keystore, and later calls
     * find it through the alias.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void createAesKey(String pkgName, String keyName)
        throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        String strAlias = KeystoreUtil.buildAlias(pkgName, keyName);

        LogUtil.info(tagName,
            "makeAes256CbcPkcs7Key " +
                "pkgName : " + " " + pkgName +
                ", keyName: " + keyName +
                ", strAlias : " + strAlias);

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
            strAlias,
            KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT);
        // Only this block mode and this padding are allowed, so the transformation used elsewhere
        // must stay AES/CBC/PKCS7Padding.
        final KeyGenParameterSpec keyGenParameterSpec = builder.setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            .build();
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(keyGenParameterSpec);
        // generateKey stores the key under the alias as a side effect, so the returned object is
        // not kept.
        keyGenerator.generateKey();
    }

    /**
     * Generates a key when bForcedReset is true or none exists; returns true only when a new key
     * was generated, and false when an existing key was kept or generation threw.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean createKey(String pkgName, String keyName, boolean bForcedReset) {

        boolean ret = false;

        try {
            if (!bForcedReset && isKeyExist(pkgName, keyName)) {
                LogUtil.verbose(tagName, "key exist");

            } else {
                KeystoreUtil.createAesKey(pkgName, keyName);

                LogUtil.verbose(tagName, "new key and force flag = " + bForcedReset);
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Example: package "a.b" with suffix "DQA" gives the alias "a.b_DQA".
     */
    private static String buildAlias(String packageName, String aliasSuffix) {
        return packageName + "_" + aliasSuffix;
    }
}
