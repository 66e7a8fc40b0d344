package com.norbeto.arimac_flutter_vault;

import androidx.biometric.BiometricPrompt;

/**
 * Receives a biometric prompt's outcome. Success carries the prompt's AuthenticationResult.
 */
public interface AuthCallback {
    void onAuthenticationSuccess(String message, BiometricPrompt.AuthenticationResult result);

    void onAuthenticationError(String message, VaultError vaultError, String errorMessage);

    void onAuthenticationFailed(String message);

}
