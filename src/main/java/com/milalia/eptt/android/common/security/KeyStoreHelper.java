/*
 * Keeps small secrets on the device by holding one RSA key pair in the Android keystore under a
 * fixed alias and storing values in a private SharedPreferences file, each encrypted with that
 * pair's public key. init must run first, either directly or on a background thread through
 * KeyStoreInitTask: it opens the preferences and creates the key pair if it is absent. Per-alias
 * AES-256 keys are generated on first encryption, wrapped with the RSA key through storeKey, and
 * unwrapped through retrieveKey. AES output is the 16-byte CBC IV followed by the ciphertext. When
 * the bypass check holds, every encrypt and decrypt method returns its input unchanged and the
 * presence checks report true.
 */
package com.milalia.eptt.android.common.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.milalia.eptt.android.common.device.DeviceModels;

import androidkeystore.AndroidKeyStoreProvider;
import com.milalia.eptt.jcommon.Debugger;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Key store helper
 */
public class KeyStoreHelper {

    /**
     * Alias of the single RSA key-pair entry in the AndroidKeyStore; the legacy path also uses it
     * for the certificate subject and to derive the serial number.
     */
    private static final String ALIAS_CONSTANT = "EPTT_KSH_ALIAS";
    private static final String TAG = "KSH";

    /**
     * Set once by init while holding lock and null until then; while it is null, storeKey returns
     * false, retrieveKey returns null and removeKey does nothing.
     */
    private static SharedPreferences prefs;
    /**
     * Serializes init so that concurrent callers cannot open the preferences or generate the key
     * pair twice.
     */
    private static final Object lock = new Object();
    /**
     * True only while createKeysIfNeeded is generating, so that isSigningKeyPresent reports false
     * for a key pair that is not finished yet.
     */
    private static boolean creatingKeys = false;

    /**
     * Runs init off the main thread and then calls the listener from onPostExecute; the listener
     * must be non-null because it is called without a check.
     */
    public static class KeyStoreInitTask extends AsyncTask<String, String, String> {

        public interface Callback {
            void onComplete(Context context);
        }

        private Context context;
        private Callback listener;

        public KeyStoreInitTask(Context context, Callback listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... foo) {
            init(context);
            return null;
        }

        @Override
        protected void onPostExecute(String status) {
            // Called even when init failed, because init logs errors instead of throwing; a caller
            // that needs the key pair should check isSigningKeyPresent here.
            listener.onComplete(context);
        }
    }

    /**
     * Installs the provider, returns early under bypass, and otherwise opens the preferences and
     * creates the key pair while holding lock; failures are only logged.
     */
    public static void init(Context context) {

        // Runs before the bypass check, so the provider is installed on every device.
        AndroidKeyStoreProvider.install();
        if (isBypassEnabled()) {
            logWarning("Bypass KeyStoreHelper enabled");
            // On bypass devices prefs is never assigned, so the preference-backed methods take
            // their null-prefs paths.
            return;
        }

        synchronized (lock) {

            if (prefs == null) {
                // Only the first call opens the file; later calls keep this instance even when
                // they pass a different Context.
                prefs = context.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
            }

            try {
                createKeysIfNeeded(context);
            } catch (Exception ex) {
                logError("Failed to create key store helper. WE ARE DOOMED: " + ex.toString());
            }
        }
    }

    /**
     * Bypass depends only on the DeviceModels check and turns off all encryption in this class.
     */
    private static boolean isBypassEnabled() {
        return DeviceModels.isSurelink();
    }

    /**
     * Logs through Debugger once its instance exists and through android.util.Log before that, so
     * init can log early in startup; the two helpers below follow the same rule.
     */
    private static void logError(String logMessage) {
        if (Debugger.getInstance() == null) {
            Log.e(TAG, logMessage);
        } else {
            Debugger.e(TAG, logMessage);
        }
    }
    private static void logWarning(String logMessage) {
        if (Debugger.getInstance() == null) {
            Log.w(TAG, logMessage);
        } else {
            Debugger.w(TAG, logMessage);
        }
    }
    private static void logInfo(String logMessage) {
        if (Debugger.getInstance() == null) {
            Log.i(TAG, logMessage);
        } else {
            Debugger.i(TAG, logMessage);
        }
    }

    /**
     * Generates the key pair only when isSigningKeyPresent reports none, choosing the generator
     * API by platform level; generator exceptions propagate to init's catch.
     */
    private static void createKeysIfNeeded(Context context) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        // Create a master RSA key pair if one does not exist.
        if (!isSigningKeyPresent()) {
            creatingKeys = true;
            logWarning("create keys for " + ALIAS_CONSTANT);

            // KeyGenParameterSpec exists from API 23, while older releases need
            // KeyPairGeneratorSpec, which also needs a Context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                logInfo("createkeys modern");
                createModernKeyPair();
            } else {
                logInfo("createkeys jellybean");
                createLegacyKeyPair(context);
            }

            logWarning("done creating keys for " + ALIAS_CONSTANT);
            creatingKeys = false;
        } else {
            logWarning("keys already exist for " + ALIAS_CONSTANT);
        }
    }

    /**
     * Builds a self-signed certificate for the pair with subject CN equal to the alias and
     * validity from now until 30 years from now; the key is generated inside the keystore under
     * the alias.
     */
    private static void createLegacyKeyPair(Context context) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        /**
         * This uses the old varieties of calling
         */

        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 30);

        KeyPairGeneratorSpec spec =
                new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(ALIAS_CONSTANT)
                        .setSubject(new X500Principal("CN="+ALIAS_CONSTANT))
                        .setSerialNumber(BigInteger.valueOf(Math.abs(ALIAS_CONSTANT.hashCode())))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

        // Naming the AndroidKeyStore provider makes generateKeyPair store the pair under the
        // spec's alias instead of only returning it.
        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

        kpGenerator.initialize(spec);

        KeyPair kp = kpGenerator.generateKeyPair();
        Debugger.s(TAG, "Public Key is: " + kp.getPublic().toString());
    }

    /**
     * Creates a 2048-bit RSA pair with public exponent 65537 (F4), allowed only for
     * encrypt/decrypt with PKCS#1 v1.5 padding, which is the padding createRsaCipher requests; no
     * user authentication is required, so the key works at any time.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void createModernKeyPair() {
        try {
            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            kpGenerator.initialize(new KeyGenParameterSpec.Builder(ALIAS_CONSTANT,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                    .setUserAuthenticationRequired(false)
                    .build());

            KeyPair kp = kpGenerator.generateKeyPair();
            Debugger.s(TAG, "Public Key is: " + kp.getPublic().toString());

        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            // Wrapped unchecked exceptions still reach the catch (Exception) in init.
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the keystore entry and then the listed preference entries; a keystore failure is
     * only logged, so the preference removals still run, though only if init set prefs.
     */
    public static void destroy() {

        if (isBypassEnabled()) {
            return;
        }

        Debugger.w(TAG, "destroy");
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(ALIAS_CONSTANT);
        } catch (Exception ex) {
            Debugger.w(TAG, "Fail destroy: deleteEntry: " + ex.getMessage(), ex);
        }
        removeKey("config_key_json");
        removeKey("config_key_json_provision");
        removeKey("dbkey");
        removeKey("MESSAGES_KEY");
        removeKey("RECENTS_KEY");
    }

    /**
     * Opens the keystore on every call; returns false during generation and on any keystore error,
     * not only when the alias is missing.
     */
    public static boolean isSigningKeyPresent() {
        if (isBypassEnabled()) {
            return true;
        }

        logInfo("isSigningKey alias=" + ALIAS_CONSTANT + ", creating=" + creatingKeys);

        if (creatingKeys) {
            return false;
        }
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return ks.containsAlias(ALIAS_CONSTANT);
        } catch (Exception ex) {
            Debugger.w(TAG, ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Encrypts the value with the RSA public key and commits it under keyAlias; with the 2048-bit
     * key and PKCS#1 padding the value may be at most 245 bytes, and a base64-wrapped 32-byte AES
     * key is 45 bytes (44 characters plus a newline).
     */
    public static boolean storeKey(String key, String keyAlias) {

        Debugger.i(TAG,"storeKey key for name = " + keyAlias);
        Debugger.i(TAG,"storeKey key length before encryption " + key.length());
        if (prefs == null) {
            Debugger.w(TAG,"sharedPref is null");
            return false;
        }

        //encrypt key with master key
        String encryptedKeyB64 = encryptWithMasterKey(key);
        if (encryptedKeyB64 != null) {
            SharedPreferences.Editor edit = prefs.edit();
            Debugger.i(TAG,"storeKey encrypted key bytes length " + encryptedKeyB64.length());
            edit.putString(keyAlias, encryptedKeyB64);
            // commit writes synchronously and returns whether the write succeeded, which becomes
            // this method's result.
            return edit.commit();
        } else {
            Debugger.e(TAG,"Failed to store key for " + keyAlias);
        }

        return false;
    }

    /**
     * True only when a value is stored under the alias and it decrypts with the master key; a
     * stored value that fails to decrypt counts as no key.
     */
    public static boolean hasKey(String keyAlias) {
        if (isBypassEnabled()) {
            return true;
        }

        SecretKey secret = retrieveAesKey(keyAlias);
        return secret != null;
    }

    public static void removeKey(String keyAlias) {

        Debugger.i(TAG,"removeKey for name = " + keyAlias);
        if (prefs == null) {
            Debugger.w(TAG,"sharedPref is null");
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(keyAlias);
        edit.commit();
    }

    /**
     * Returns null when prefs is unset, the alias is missing or empty, or RSA decryption fails;
     * only the empty case is logged here.
     */
    public static String retrieveKey(String keyAlias) {

        Debugger.i(TAG,"retrieveKey retrieving key for name = " + keyAlias);
        if (prefs == null) {
            Debugger.w(TAG, "sharedPref is null");
            return null;
        }

        String encryptedKeyBase64Str = prefs.getString(keyAlias, null);

        if (encryptedKeyBase64Str != null && encryptedKeyBase64Str.length() > 0) {
            String decryptedKeyBase64Str = rsaDecryptString(encryptedKeyBase64Str);
            return decryptedKeyBase64Str;
        } else {
            Debugger.w(TAG,"retrieveKey error retrieving key for name = " + keyAlias);
        }

        return null;
    }

    /**
     * A random (version 4) UUID as a 36-character string such as 8-4-4-4-12 hex groups; it is not
     * stored anywhere by this method.
     */
    public static String generatePassword() {
        Debugger.i(TAG, "generatePassword");
        return UUID.randomUUID().toString();
    }

    /**
     * Uses only the certificate's public key, so it does not touch the private key; the string is
     * encoded with the platform default charset, and the result is Base64 DEFAULT text, which
     * includes line breaks. Returns null if there is no certificate or the encryption fails.
     */
    private static String encryptWithMasterKey(String base64String) {

        if (isBypassEnabled()) {
            return base64String;
        }

        Debugger.i(TAG,"encrypt key using master RSA key");
        try {
            Certificate masterCert = getMasterCertificate();
            if (masterCert != null) {
                PublicKey masterPubKey = masterCert.getPublicKey();

                Cipher c = createRsaCipher();

                c.init(Cipher.ENCRYPT_MODE, masterPubKey);
                byte[] bytes = c.doFinal(base64String.getBytes());
                String base64KeyString = Base64.encodeToString(bytes, Base64.DEFAULT);
                return base64KeyString;
            }
        } catch (Exception ex) {
            Debugger.e(TAG,"Exception encrypting data with master key: ", ex);
        }

        return null;
    }

    /**
     * The same as encryptWithMasterKey but on raw bytes with no Base64 step, so the result is 256
     * bytes for a 2048-bit key and the input may be at most 245 bytes.
     */
    public static byte[] rsaEncrypt(byte[] bytes) {

        if (isBypassEnabled()) {
            return bytes;
        }

        Debugger.i(TAG,"encrypt key using master RSA key");
        try {
            Certificate masterCert = getMasterCertificate();
            if (masterCert != null) {
                PublicKey masterPubKey = masterCert.getPublicKey();

                Cipher c = createRsaCipher();

                c.init(Cipher.ENCRYPT_MODE, masterPubKey);
                byte[] bcypherBytes = c.doFinal(bytes);
                return bcypherBytes;
            }
        } catch (Exception ex) {
            Debugger.e(TAG,"Exception encrypting bdata with master key: ", ex);
        }

        return null;
    }

    /**
     * Inverse of encryptWithMasterKey; if the private key is missing, Cipher.init throws and null
     * is returned.
     */
    private static String rsaDecryptString(String base64Str) {

        if (isBypassEnabled()) {
            return base64Str;
        }

        Debugger.i(TAG,"decrypt key using master RSA key");
        try {
            PrivateKey privKey = getMasterPrivateKey();
            Cipher c = createRsaCipher();
            c.init(Cipher.DECRYPT_MODE, privKey);
            // The default charset must match the one used by getBytes in encryptWithMasterKey for
            // the text to round-trip.
            String plainKey = new String(c.doFinal(Base64.decode(base64Str, Base64.DEFAULT)));
            return plainKey;
        } catch (Exception ex) {
            Debugger.e(TAG,"Exception decrypting data with master key: ", ex);
        }

        return null;
    }

    /**
     * Inverse of rsaEncrypt on raw bytes; returns null on any failure, including a missing private
     * key.
     */
    public static byte[] rsaDecrypt(byte[] cypherBytes) {

        if (isBypassEnabled()) {
            return cypherBytes;
        }

        Debugger.i(TAG,"decrypt key using master RSA key");
        try {
            PrivateKey privKey = getMasterPrivateKey();
            Cipher c = createRsaCipher();
            c.init(Cipher.DECRYPT_MODE, privKey);
            byte[] bplainBytes = c.doFinal(cypherBytes);
            return bplainBytes;
        } catch (Exception ex) {
            Debugger.e(TAG,"Exception decrypting bdata with master key: ", ex);
        }

        return null;
    }

    /**
     * Builds the transformation "RSA/NONE/PKCS1Padding"; the padding must be one the modern key
     * was authorized for, or Cipher.init rejects the key.
     */
    private static Cipher createRsaCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        return Cipher.getInstance(String.format("%s/%s/%s", "RSA", "NONE", "PKCS1Padding"));
    }


    /**
     * Returns null when the alias has no entry (KeyStore.getCertificate returns null then) or when
     * loading the keystore fails.
     */
    private static Certificate getMasterCertificate() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return ks.getCertificate(ALIAS_CONSTANT);
        } catch (Exception ex) {
            Debugger.s(TAG,"Fail getCertificate: " + ALIAS_CONSTANT);
            Debugger.e(TAG,ex.getMessage(), ex);
        }

        return null;
    }

    private static PrivateKey getMasterPrivateKey() {
        try {
            KeyStore kS = KeyStore.getInstance("AndroidKeyStore");
            kS.load(null);
            // AndroidKeyStore entries take no password, so null is passed; the cast fails only if
            // the alias holds a non-private key.
            return (PrivateKey) kS.getKey(ALIAS_CONSTANT, null);
        } catch (Exception ex) {
            Debugger.s(TAG,"Fail getPrivateKey: " + ALIAS_CONSTANT);
            Debugger.e(TAG,ex.getMessage(), ex);
        }

        return null;
    }


    /**
     * Generates a 256-bit AES key in app memory rather than in the keystore, so its raw bytes can
     * be exported by storeAesKey; returns null only when no AES generator is available.
     */
    private static SecretKey generateAesKey() {
        Debugger.i(TAG,"generateAesKey key");
        KeyGenerator kgen;
        try {
            kgen = KeyGenerator.getInstance("AES");
        } catch (Exception ex) {
            return null;
        }
        kgen.init(256);
        SecretKey secret = kgen.generateKey();
        Debugger.i(TAG,"generateAesKey key = " + secret.getEncoded().length);

        return secret;
    }

    /**
     * Stores the raw 32 key bytes as Base64 text, which storeKey then wraps with the RSA key.
     */
    private static boolean storeAesKey(SecretKey secret, String keyAlias) {
        return storeKey(Base64.encodeToString(secret.getEncoded(), Base64.DEFAULT), keyAlias);
    }

    /**
     * Reverses storeAesKey; returns null when retrieveKey yields nothing, so callers treat null as
     * "no key for this alias".
     */
    private static SecretKey retrieveAesKey(String keyAlias) {
        SecretKey key = null;
        String keyBase64Str = retrieveKey(keyAlias);
        if (keyBase64Str != null && keyBase64Str.length() > 0) {
            byte[] aesKey = Base64.decode(keyBase64Str, Base64.DEFAULT);
            key = new SecretKeySpec(aesKey, "AES");
            Debugger.i(TAG,"retrieveAesKey key bytes length " + key.getEncoded().length);
        } else {
            Debugger.w(TAG,"retrieveAESKey error retrieving key for name = " + keyAlias);
        }

        return key;
    }

    /**
     * Expects Base64 of IV||ciphertext as produced by encryptAesString; it returns null when no
     * key is stored under the alias, and a decoded input shorter than 16 bytes fails inside the
     * try, so it also yields null.
     */
    public static String decryptAesString(String encryptedB64String, String key) {

        if (isBypassEnabled()) {
            return encryptedB64String;
        }

        String plain = null;
        Debugger.i(TAG,"decryptAESData length =" + encryptedB64String.length());
        SecretKey secret = retrieveAesKey(key);
        if (secret == null) {
            return null;
        }

        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] encMessage = Base64.decode(encryptedB64String, Base64.DEFAULT);
            // 16 bytes is the AES block size and the CBC IV length written by the encrypt methods.
            byte[] encIv = new byte[16];
            byte[] encMessageOnly = new byte[encMessage.length - encIv.length];
            System.arraycopy(encMessage, 0, encIv, 0, encIv.length);
            System.arraycopy(encMessage, encIv.length, encMessageOnly, 0, encMessage.length - encIv.length);
            c.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(encIv));
            // The default charset must match the getBytes call in encryptAesString.
            plain = new String(c.doFinal(encMessageOnly));
        } catch (Exception ex) {
            Debugger.e(TAG,"decryptAES failed to get cipher " + ex);
        }

        return plain;
    }

    /**
     * Encrypts under the alias's AES key, creating and storing one on first use; returns Base64
     * DEFAULT text of IV||ciphertext, or null on failure.
     */
    public static String encryptAesString(String plainString, String key) {

        if (isBypassEnabled()) {
            return plainString;
        }

        String encMessage = null;
        Debugger.i(TAG,"encryptAESData length =" + plainString.length());
        SecretKey secret = retrieveAesKey(key);
        if (secret == null) {
            // The first encryption under a new alias creates and stores a key. If storing fails,
            // null is returned, since data encrypted under an unstored key could never be
            // decrypted later.
            secret = generateAesKey();
            if (secret == null) {
                Debugger.e(TAG,"Failed to generate AES key for name = " + key);
                return null;
            }
            if (!storeAesKey(secret, key)) {
                Debugger.e(TAG,"Failed to store AES key for name = " + key);
                return null;
            }
        }

        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // No IV is passed, so the cipher picks a random one and each call gives different
            // output; for example, 5 plaintext bytes pad to 16 ciphertext bytes, giving 32 bytes
            // with the IV and 45 Base64 characters with the newline.
            c.init(Cipher.ENCRYPT_MODE, secret);
            byte[] encryptedMsg = c.doFinal(plainString.getBytes());
            // The generated IV has to be read back here and stored with the data, because
            // decryption cannot work without it.
            byte[] iv = c.getIV();

            byte[] completeDataToEncode = new byte[encryptedMsg.length + iv.length];
            System.arraycopy(iv, 0, completeDataToEncode, 0, iv.length);
            System.arraycopy(encryptedMsg, 0, completeDataToEncode, iv.length, encryptedMsg.length);

            encMessage = Base64.encodeToString(completeDataToEncode, Base64.DEFAULT);
        } catch (Exception ex) {
            Debugger.e(TAG,"encryptAES failed to get cipher " + ex.toString());
        }

        return encMessage;
    }

    /**
     * Byte-array form of decryptAesString with no Base64 step; input shorter than 16 bytes makes
     * the array allocation fail inside the try and returns null.
     */
    public static byte[] decryptAesBytes(byte[] encMessage, String key) {

        if (isBypassEnabled()) {
            return encMessage;
        }

        byte[] plainBytes = null;
        Debugger.i(TAG,"decryptAESData length =" + encMessage.length);
        SecretKey secret = retrieveAesKey(key);
        if (secret == null) {
            return null;
        }

        try {
            byte[] encIv = new byte[16];
            byte[] encMessageOnly = new byte[encMessage.length - 16];
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            System.arraycopy(encMessage, 0, encIv, 0, encIv.length);
            System.arraycopy(encMessage, encIv.length, encMessageOnly, 0, encMessage.length - encIv.length);
            c.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(encIv));
            plainBytes = c.doFinal(encMessageOnly);
        } catch (Exception ex) {
            Debugger.e(TAG,"decryptAESData failed to get cipher " + ex);
        }

        return plainBytes;
    }

    /**
     * Byte-array form of encryptAesString; the result is the 16-byte IV followed by the
     * ciphertext, which decryptAesBytes expects.
     */
    public static byte[] encryptAesBytes(byte[] plainBytes, String key) {

        if (isBypassEnabled()) {
            return plainBytes;
        }

        byte[] encMessage = null;
        Debugger.i(TAG,"encryptAESData length =" + plainBytes.length);
        // The same generate-on-first-use rule as encryptAesString applies, including returning
        // null when the key cannot be stored.
        SecretKey secret = retrieveAesKey(key);
        if (secret == null) {
            secret = generateAesKey();
            if (secret == null) {
                Debugger.e(TAG,"Failed to generate AES key for name = " + key);
                return null;
            }
            if (!storeAesKey(secret, key)) {
                Debugger.e(TAG,"Failed to store AES key for name = " + key);
                return null;
            }
        }

        try {
            // Create Cipher
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");


            c.init(Cipher.ENCRYPT_MODE, secret);
            byte[] encMessageOnly = c.doFinal(plainBytes);
            byte[] iv = c.getIV();

            // Output is the IV followed by the ciphertext
            byte[] completeDataToEncode = new byte[encMessageOnly.length + iv.length];
            System.arraycopy(iv, 0, completeDataToEncode, 0, iv.length);
            System.arraycopy(encMessageOnly, 0, completeDataToEncode, iv.length, encMessageOnly.length);
            encMessage = completeDataToEncode;

        } catch (Exception ex) {
            Debugger.e(TAG,"encryptAES failed to get cipher " + ex);
        }

        return encMessage;
    }
}
