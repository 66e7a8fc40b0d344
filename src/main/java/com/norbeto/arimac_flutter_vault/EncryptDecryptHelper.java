/*
 * Encrypts and decrypts a UTF-8 string with AES-GCM under a raw 16-byte key, and writes each
 * result as one array that starts with its own random IV, so decrypt needs nothing but the array
 * and the key.
 */
package com.norbeto.arimac_flutter_vault;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptDecryptHelper {
    /**
     * A 12-byte IV is placed at the front of every output and read back from there.
     */
    private static final int GCM_IV_LENGTH = 12;
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Sixteen random bytes, an AES-128 key.
     */
    public byte[] generateKey() {
        byte[] keyBytes = new byte[16];
        secureRandom.nextBytes(keyBytes);
        return keyBytes;
    }

    public SecretKey getSecretKey(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Output is the 12-byte IV followed by the ciphertext with its 16-byte tag, so a 3-byte string
     * gives 12 + 3 + 16 = 31 bytes.
     */
    public byte[] encrypt(String plainText, SecretKey secretKey) throws Exception {
        byte[] iv = new byte[GCM_IV_LENGTH];
        secureRandom.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);

        byte[] encryptedData = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + encryptedData.length);
        byteBuffer.put(iv);
        byteBuffer.put(encryptedData);

        return byteBuffer.array();
    }

    public String decrypt(byte[] encryptedDataWithIv, SecretKey secretKey) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV comes from the first 12 bytes and the rest is decrypted; a wrong key or altered
        // bytes fail the tag check and throw.
        GCMParameterSpec spec = new GCMParameterSpec(128, encryptedDataWithIv, 0, GCM_IV_LENGTH);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

        byte[] decryptedData = cipher.doFinal(encryptedDataWithIv, GCM_IV_LENGTH, encryptedDataWithIv.length - GCM_IV_LENGTH);

        return new String(decryptedData, StandardCharsets.UTF_8);
    }
}
