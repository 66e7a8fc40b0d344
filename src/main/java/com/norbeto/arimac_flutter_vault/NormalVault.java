/*
 * Keeps one user string encrypted with AES-GCM under a random 16-byte data key, wrapped with an
 * AES-CBC keystore key that needs no user authentication. openVault runs synchronously: with no
 * wrapped key stored it creates, wraps and saves a new data key and its CBC IV; otherwise it
 * unwraps the stored key. The plain key then lives in the inherited encryptionKey, which storeData
 * and retrieveData require, until closeVault or clearData clears it.
 */
package com.norbeto.arimac_flutter_vault;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

public class NormalVault extends Vault {
    /**
     * Its own preferences file, so its entries value1 to value3 don't clash with the biometric
     * vault's entries of the same names.
     */
    private static final String PREF_NAME = "com.norbeto.flutter.vault.normal";
    /**
     * Separate keystore alias, so this vault's key is independent of the biometric one.
     */
    private static final String KEY_NAME = "vault_normal_value1";
    private static final String VAULT_DATA_KEY_NAME = "value1";
    private static final String ENCRYPTION_KEY_NAME = "value2";
    private static final String ENCRYPTION_KEY_IV = "value3";

    private final FragmentActivity activity;
    private KeyStore keyStore;
    private EncryptDecryptHelper encryptDecryptHelper;


    /**
     * Throws IllegalStateException for a null activity; a keystore that cannot be obtained
     * surfaces as a RuntimeException from initialize.
     */
    public NormalVault(FragmentActivity activity) throws IllegalStateException {
        super(VaultMode.NORMAL);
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
     * Reuses the key under the alias after load(null), or generates and stores one; no
     * user-authentication setting is made, so its ciphers work without a prompt.
     */
    private SecretKey getSecretKey() throws CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException {
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
        if (key != null) {
            return key;
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder(
                KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        return keyGenerator.generateKey();
    }

    /**
     * True only when authentication is required and needed for each use, which a validity of -1
     * means; for a key made by getSecretKey, which sets no authentication, this is false. Creates
     * the key when absent.
     */
    public boolean isSecretKeyAuthenticationRequired() throws VaultException {
        try {
            SecretKey secretKey = getSecretKey();
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = (KeyInfo)factory.getKeySpec(secretKey, KeyInfo.class);
            return keyInfo.isUserAuthenticationRequired() && keyInfo.getUserAuthenticationValidityDurationSeconds() == -1;
        } catch (Exception e) {
            throw new VaultException(VaultError.SECRET_KEY_ERROR, e.getMessage());
        }
    }

    public boolean isOpen() {
        return encryptionKey != null;
    }

    /**
     * Runs synchronously. Either onVaultOpen or onVaultError is called, when a callback is given,
     * before this returns.
     */
    @Override
    public void openVault(@Nullable VaultCallback callback) {
        try {
            // The wrapped-key entry decides the mode: empty means first open, anything else means
            // unwrap.
            String keyData = getValue(ENCRYPTION_KEY_NAME);
            if (keyData.isEmpty()) {
                // There isn't any data hence a new encryption key can be set
                Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
                encryptionKey = encryptDecryptHelper.generateKey();
                // With PKCS7 the 16-byte key always grows by a full padding block, to 32 bytes.
                byte[] encryptedEncryptionKey = cipher.doFinal(encryptionKey);

                // The keystore chose this IV at init; it must be saved because decrypt mode needs
                // it.
                byte[] iv = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();

                String encryptedKeyString = Base64.encodeToString(encryptedEncryptionKey, Base64.DEFAULT);
                String ivString = Base64.encodeToString(iv, Base64.DEFAULT);

                setValue(ENCRYPTION_KEY_NAME, encryptedKeyString);
                setValue(ENCRYPTION_KEY_IV, ivString);
            }
            else {
                // There is data already in the store. Decrypt it with the cipher
                Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
                byte[] encryptedEncryptionKey = Base64.decode(keyData, Base64.DEFAULT);
                // A bad IV or wrong key usually fails on padding here and ends as
                // VAULT_OPENING_ERROR.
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
     * Drops the in-memory key only; the stored entries stay and the next openVault unwraps them
     * again. Always returns true.
     */
    public boolean closeVault() throws VaultException {
        encryptionKey = null;
        return true;
    }

    /**
     * Encrypt mode uses getSecretKey, which may create the key, and lets the keystore pick the IV.
     * Decrypt mode reads the alias directly, so it never creates a key, and uses the stored IV.
     */
    private Cipher getCipher(int cipherMode)
            throws CertificateException, NoSuchAlgorithmException, IOException,
            KeyStoreException, UnrecoverableKeyException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException {
        keyStore.load(null);
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        if (cipherMode == Cipher.ENCRYPT_MODE) {
            cipher.init(cipherMode, getSecretKey());
        }
        else {
            SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_NAME, null);
            byte[] iv = Base64.decode(getValue(ENCRYPTION_KEY_IV), Base64.DEFAULT);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(cipherMode, secretKey, ivSpec);
        }
        return cipher;
    }

    private void setValue(String key, String value) {
        getPref().edit().putString(key, value).apply();
    }

    /**
     * A missing entry reads as "", never null.
     */
    private String getValue(String key) {
        return getPref().getString(key, "");
    }

    private SharedPreferences getPref() {
        return activity.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public boolean storeData(String data) throws VaultException {
        if (!isOpen()) {
            throw new VaultException(VaultError.VAULT_NOT_OPEN, "Vault should be in open state to save data");
        }

        try {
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
            String encryptedDataString = getValue(VAULT_DATA_KEY_NAME);

            byte[] encryptedData = Base64.decode(encryptedDataString, Base64.DEFAULT);
            return encryptDecryptHelper.decrypt(encryptedData, encryptDecryptHelper.getSecretKey(encryptionKey));

        }
        catch (Exception e) {
            throw new VaultException(VaultError.VAULT_RETRIEVE_ERROR, e.getMessage());
        }
    }

    /**
     * Blanks all three entries so the next open wraps a new data key, and closes the vault, since
     * its in-memory key is no longer stored. The keystore key stays.
     */
    @Override
    public void clearData() {
        encryptionKey = null;
        setValue(ENCRYPTION_KEY_NAME, "");
        setValue(ENCRYPTION_KEY_IV, "");
        setValue(VAULT_DATA_KEY_NAME, "");
    }

    @Override
    public boolean isDataAvailable() {
        String data = getValue(VAULT_DATA_KEY_NAME);
        // Presence check only; it works while the vault is closed.
        return data != null && data.isEmpty() == false;
    }

    @Override
    public boolean isEnabled() {
        return isSupported() && isDataAvailable();
    }

    @Override
    public boolean isSupported() {
        // Always true, so isEnabled comes down to whether data is stored.
        return true;
    }
}
