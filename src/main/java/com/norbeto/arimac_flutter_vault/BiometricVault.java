/*
 * Keeps one user string encrypted with AES-GCM under a random 16-byte data key, and wraps that
 * data key with an AES-CBC key in the Android keystore that can only be used after the user
 * authenticates. openVault checks the keystore key and then runs authenticate. authenticate shows
 * the biometric prompt with a cipher in encrypt mode when no wrapped key is stored, and in decrypt
 * mode otherwise. The unlocked cipher reaches openVaultActual, which either creates, wraps and
 * saves a new data key with its CBC IV, or unwraps the saved one. The plain key then sits in the
 * inherited encryptionKey, which storeData and retrieveData require, until closeVault or clearData
 * clears it.
 */
package com.norbeto.arimac_flutter_vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

public class BiometricVault extends Vault {

    /**
     * Private preferences file for this vault's three entries; NormalVault uses another file, so
     * the shared entry names value1 to value3 don't collide.
     */
    private static final String PREF_NAME = "com.norbeto.flutter.vault.biometric";
    /**
     * Keystore alias of the wrapping key, distinct from the normal vault's alias so each vault has
     * its own key.
     */
    private static final String KEY_NAME = "vault_biometric_value1";
    /**
     * Entry holding Base64 of the GCM output (IV followed by ciphertext) of the stored string.
     */
    private static final String VAULT_DATA_KEY_NAME = "value1";
    /**
     * Entry holding Base64 of the CBC-wrapped data key; an empty value, which getValue returns
     * when absent, means no data key exists yet.
     */
    private static final String ENCRYPTION_KEY_NAME = "value2";
    /**
     * Entry holding Base64 of the IV the keystore chose when the data key was wrapped; decrypt
     * mode cannot unwrap without it.
     */
    private static final String ENCRYPTION_KEY_IV = "value3";

    /**
     * Stays null until setBiometricPromptInfo is called; while null, authenticate reports
     * BIOMETRIC_PROMPT_NOT_CONFIGURED and shows nothing.
     */
    private BiometricPrompt.PromptInfo biometricPromptInfo;
    private final FragmentActivity activity;
    private KeyStore keyStore;
    private EncryptDecryptHelper encryptDecryptHelper;

    /**
     * A null activity throws IllegalStateException; a keystore that can't be obtained surfaces
     * from initialize as a RuntimeException.
     */
    public BiometricVault(FragmentActivity activity) throws IllegalStateException {
        super(VaultMode.BIOMETRIC);
        if (activity == null) {
            throw new IllegalStateException("Provided activity is null");
        }
        this.activity = activity;
        initialize();
    }

    private void initialize() {
        encryptDecryptHelper = new EncryptDecryptHelper();
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
    }

    /**
     * The androidx builder rejects an empty title or cancel text, so build() can throw
     * IllegalArgumentException here rather than later in authenticate.
     */
    public void setBiometricPromptInfo(String title, String subTitle, String cancelText) {
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(title);
        builder.setSubtitle(subTitle);
        builder.setNegativeButtonText(cancelText);

        biometricPromptInfo = builder.build();
    }

    /**
     * Maps the status for callers: success gives NONE, no hardware, unsupported, unknown,
     * unavailable or update required give BIOMETRIC_NOT_SUPPORTED, no enrollment gives
     * BIOMETRIC_NOT_AVAILABLE (a case requestEnroll can address), and any other code gives NONE.
     */
    public VaultError getBiometricState() {
        int status = getBiometricStatus();
        switch (status) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return VaultError.NONE;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                return VaultError.BIOMETRIC_NOT_SUPPORTED;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return VaultError.BIOMETRIC_NOT_AVAILABLE;
            default:
                return VaultError.NONE;
        }
    }

    /**
     * Asks only about BIOMETRIC_STRONG, so a device with only weaker biometrics does not report
     * success.
     */
    private int getBiometricStatus() {
        BiometricManager biometricManager = BiometricManager.from(this.activity.getApplicationContext());
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /**
     * Returns true only for BIOMETRIC_SUCCESS; each listed failure is reported to the callback as
     * BIOMETRIC_NOT_SUPPORTED with its own message, and an unlisted code returns false without any
     * callback.
     */
    private boolean isBiometricsReady(@Nullable AuthCallback callback) {
        int status = getBiometricStatus();
        switch (status) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return true;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                if (callback != null) {
                    callback.onAuthenticationError(vaultMode.name(), VaultError.BIOMETRIC_NOT_SUPPORTED, "Biometric features unavailable");
                }
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                if (callback != null) {
                    callback.onAuthenticationError(vaultMode.name(), VaultError.BIOMETRIC_NOT_SUPPORTED, "Biometric not enrolled");
                }
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                if (callback != null) {
                    callback.onAuthenticationError(vaultMode.name(), VaultError.BIOMETRIC_NOT_SUPPORTED, "No biometric features available on this device.");
                }
                break;
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                if (callback != null) {
                    callback.onAuthenticationError(vaultMode.name(), VaultError.BIOMETRIC_NOT_SUPPORTED, "Biometric features unavailable");
                }
                break;
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                if (callback != null) {
                    callback.onAuthenticationError(vaultMode.name(), VaultError.BIOMETRIC_NOT_SUPPORTED, "Biometric features not supported");
                }
                break;
            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                if (callback != null) {
                    callback.onAuthenticationError(vaultMode.name(), VaultError.BIOMETRIC_NOT_SUPPORTED, "Biometric status unknown");
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Opens the system enrollment screen allowing strong biometrics or a device credential; the
     * result comes back to the activity's onActivityResult under requestCode, and a null activity
     * does nothing.
     */
    public void requestEnroll(Activity activity, int requestCode) {
        if (activity != null) {
            final Intent intent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
            intent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                    BiometricManager.Authenticators.BIOMETRIC_STRONG |
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            activity.startActivityForResult(intent, requestCode);
        }
    }


    /**
     * load(null) must run before the keystore can be read. An existing key under the alias is
     * reused; otherwise a new one is generated, which the keystore also stores, so later calls
     * find it. User authentication is required for each use, so a cipher from this key only works
     * through the prompt's CryptoObject, and the keystore picks a random IV on every encryption.
     */
    private SecretKey getSecretKey() throws Exception{
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
        if(key != null) {
            return key;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder(
                KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        return keyGenerator.generateKey();
    }

    /**
     * Calling this creates the keystore key as a side effect when none exists; any keystore
     * failure becomes SECRET_KEY_ERROR with the original message.
     */
    public boolean isSecretKeyAuthenticationRequired() throws VaultException {
        try {
            SecretKey secretKey = getSecretKey();
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = (KeyInfo)factory.getKeySpec(secretKey, KeyInfo.class);
            return keyInfo.isUserAuthenticationRequired();
        } catch (Exception e) {
            throw new VaultException(VaultError.SECRET_KEY_ERROR, e.getMessage());
        }
    }

    /**
     * Open means the plain data key is held in memory, not that anything is stored.
     */
    public boolean isOpen() {
        return encryptionKey != null;
    }

    /**
     * Results arrive later through the prompt's callbacks, not before this returns; the readiness
     * check comes first so no prompt is built on a device that cannot use strong biometrics.
     */
    public void authenticate(@Nullable AuthCallback callback) {
        if (!isBiometricsReady(callback)) {
            return;
        }
        BiometricPrompt authPrompt;
        try {
            authPrompt = new BiometricPrompt(activity, new BiometricPrompt.AuthenticationCallback() {
                // The callback receives the message followed by a space and the code, so
                // "Cancelled" with code 10 becomes "Cancelled 10".
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    if (callback != null) {
                        callback.onAuthenticationError(vaultMode.name(), VaultError.BIOMETRIC_AUTH_ERROR, errString.toString() + " " + errorCode);
                    }
                }

                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    if (callback != null) {
                        callback.onAuthenticationSuccess(vaultMode.name(), result);
                    }
                }

                // A rejected attempt leaves the prompt open for another try, so it is not a final
                // outcome.
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    if (callback != null) {
                        callback.onAuthenticationFailed(vaultMode.name());
                    }
                }
            });
            // Checked only after the prompt is built; when info is missing nothing is shown and
            // the error callback is the only result.
            if (biometricPromptInfo == null) {
                // Android prompt info was not set. set it using BiometricVault.setBiometricPromptInfo() function
                if (callback != null) {
                    callback.onAuthenticationError(vaultMode.name(), VaultError.BIOMETRIC_PROMPT_NOT_CONFIGURED, "Android prompt info not configured");
                }
                return;
            }
            // Decrypt mode reads the stored IV through getCipher, so the wrapped key and IV
            // entries must be set together.
            if (getValue(ENCRYPTION_KEY_NAME).isEmpty()) {
                // encryption key has no value. This is basically new. Cipher should be in encrypt mode.
                authPrompt.authenticate(biometricPromptInfo, new BiometricPrompt.CryptoObject(getCipher(Cipher.ENCRYPT_MODE)));
            } else {
                // We have encryption key info in store,
                // Some data may have been already encrypted. Cipher should be in decrypt mode.
                authPrompt.authenticate(biometricPromptInfo, new BiometricPrompt.CryptoObject(getCipher(Cipher.DECRYPT_MODE)));
            }
        } catch (Exception e) {
            // Catches failures from building the prompt, reading preferences or preparing the
            // cipher, and reports them as BIOMETRIC_AUTH_ERROR with the exception message.
            if (callback != null)
                callback.onAuthenticationError(vaultMode.name(), VaultError.BIOMETRIC_AUTH_ERROR, e.getMessage());
        }
    }

    /**
     * The vault callback runs later, once the prompt finishes, because the cipher is only usable
     * after authentication; plain failed attempts are ignored because the prompt stays open until
     * success or error.
     */
    @Override
    public void openVault(@Nullable VaultCallback callback) {
        try {
            if (isSecretKeyAuthenticationRequired()) {
                authenticate(new AuthCallback() {
                    @Override
                    public void onAuthenticationSuccess(String mode, BiometricPrompt.AuthenticationResult result) {
                        // The cipher in the result is the one authenticate prepared, now unlocked
                        // for a single operation; a missing crypto object is reported instead of
                        // opening.
                        if (result.getCryptoObject() != null) {
                            openVaultActual(result.getCryptoObject().getCipher(), callback);
                        }
                        else if (callback != null) {
                            callback.onVaultError(VaultError.BIOMETRIC_AUTH_ERROR, "Cipher is null");
                        }
                    }

                    @Override
                    public void onAuthenticationError(String mode, VaultError error, String errorString) {
                        if (callback != null)
                            callback.onVaultError(error, errorString);
                    }

                    @Override
                    public void onAuthenticationFailed(String mode) {
                    }
                });
            }
        }
        catch (Exception e) {
            // A VaultException from the key check arrives here and is reported as
            // VAULT_OPENING_ERROR with its message, so its own error code is replaced.
            if (callback != null)
                callback.onVaultError(VaultError.VAULT_OPENING_ERROR, e.getMessage());
        }
    }

    /**
     * The cipher must already be in the mode that matches the wrapped-key entry: encrypt mode when
     * the entry is empty, decrypt mode when it is set, as authenticate chose at prompt time.
     */
    public void openVaultActual(Cipher cipher, @Nullable VaultCallback callback) {
        try {
            String keyData = getValue(ENCRYPTION_KEY_NAME);
            if (keyData.isEmpty()) {
                // There isn't any data hence a new encryption key can be set
                encryptionKey = encryptDecryptHelper.generateKey();
                // PKCS7 always adds padding, so the 16-byte key wraps to 32 bytes, a full padding
                // block being added.
                byte[] encryptedEncryptionKey = cipher.doFinal(encryptionKey);

                // The keystore chose this IV when the cipher was initialized; it is read back here
                // and saved because decrypt mode needs it.
                byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();

                String encryptedKeyString = Base64.encodeToString(encryptedEncryptionKey, Base64.DEFAULT);
                String ivString = Base64.encodeToString(iv, Base64.DEFAULT);

                // apply() updates the in-memory preferences at once, so the IV entry and a later
                // getValue see these values even before the disk write ends.
                setValue(ENCRYPTION_KEY_NAME, encryptedKeyString);
                setValue(ENCRYPTION_KEY_IV, ivString);
            }
            else {
                // There is data already in the store. Decrypt it with the cipher
                byte[] encryptedEncryptionKey = Base64.decode(keyData, Base64.DEFAULT);
                // Unwrapping 32 bytes gives back the 16-byte key; a wrong IV or key usually shows
                // up as a padding exception, reported as VAULT_OPENING_ERROR.
                encryptionKey = cipher.doFinal(encryptedEncryptionKey);
            }
            if (callback != null)
                callback.onVaultOpen(vaultMode.name());
        }
        catch (Exception e) {
            if (callback != null)
                callback.onVaultError(VaultError.VAULT_OPENING_ERROR, e.getMessage());
        }
    }

    /**
     * Only drops the in-memory key; stored entries stay, so reopening needs another prompt. Always
     * returns true.
     */
    public boolean closeVault() throws VaultException {
        encryptionKey = null;
        return true;
    }

    /**
     * Encrypt mode passes no IV so the keystore generates one; decrypt mode rebuilds the IV from
     * the stored entry. Either way getSecretKey supplies the key.
     */
    private Cipher getCipher(int cipherMode)
            throws Exception {
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        if (cipherMode == Cipher.ENCRYPT_MODE) {
            cipher.init(cipherMode, getSecretKey());
        }
        else {
            byte[] iv = Base64.decode(getValue(ENCRYPTION_KEY_IV), Base64.DEFAULT);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(cipherMode, getSecretKey(), ivSpec);
        }
        return cipher;
    }

    /**
     * apply() commits to memory immediately and writes to disk in the background, returning
     * nothing about the write's success.
     */
    private void setValue(String key, String value) {
        getPref().edit().putString(key, value).apply();
    }

    /**
     * Returns "" for a missing entry, so callers test emptiness rather than null.
     */
    private String getValue(String key) {
        return getPref().getString(key, "");
    }

    /**
     * Uses the application context so the preferences are not tied to the activity's lifetime.
     */
    private SharedPreferences getPref() {
        return activity.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Blanks all three entries so the next authentication starts in encrypt mode and wraps a new
     * data key, and closes the vault, since its in-memory key is no longer stored. The keystore key
     * is left as it is.
     */
    @Override
    public void clearData() {
        encryptionKey = null;
        setValue(ENCRYPTION_KEY_NAME, "");
        setValue(ENCRYPTION_KEY_IV, "");
        setValue(VAULT_DATA_KEY_NAME, "");
    }

    @Override
    public boolean storeData(String data) throws VaultException {
        // Replaces the single stored entry; each call draws a new GCM IV, so storing the same
        // string twice gives different text.
        if (!isOpen()) {
            throw new VaultException(VaultError.VAULT_NOT_OPEN, "Vault should be in open state to save data");
        }

        try {
            // A null string fails inside encrypt and, like any other failure, becomes
            // VAULT_STORE_ERROR.
            byte[] encryptedData = encryptDecryptHelper.encrypt(data, encryptDecryptHelper.getSecretKey(encryptionKey));
            String encryptString = Base64.encodeToString(encryptedData, Base64.DEFAULT);
            setValue(VAULT_DATA_KEY_NAME, encryptString);
            return true;
        }
        catch (Exception e) {
            throw new VaultException(VaultError.VAULT_STORE_ERROR, e.getMessage());
        }
    }

    @Override
    public String retrieveData() throws VaultException {
        if (!isOpen()) {
            throw new VaultException(VaultError.VAULT_NOT_OPEN, "Vault should be in open state to retrieve data");
        }

        try {
            // An empty entry decodes to no bytes and decryption then fails, giving
            // VAULT_RETRIEVE_ERROR, so isDataAvailable is the check for whether data exists.
            String encryptedDataString = getValue(VAULT_DATA_KEY_NAME);

            byte[] encryptedData = Base64.decode(encryptedDataString, Base64.DEFAULT);
            return encryptDecryptHelper.decrypt(encryptedData, encryptDecryptHelper.getSecretKey(encryptionKey));

        }
        catch (Exception e) {
            throw new VaultException(VaultError.VAULT_RETRIEVE_ERROR, e.getMessage());
        }
    }

    @Override
    public boolean isDataAvailable() {
        String data = getValue(VAULT_DATA_KEY_NAME);
        // Only checks that a ciphertext entry is present; it needs no open vault and does no
        // decryption.
        return data != null && data.isEmpty() == false;
    }

    @Override
    public boolean isEnabled() {
        // True only when strong biometrics are usable and a ciphertext entry exists.
        return isSupported() && isDataAvailable();
    }

    @Override
    public boolean isSupported() {
        // Strict success only, so hardware without enrollment or with an update pending reports
        // false.
        return getBiometricStatus() == BiometricManager.BIOMETRIC_SUCCESS;
    }
}
