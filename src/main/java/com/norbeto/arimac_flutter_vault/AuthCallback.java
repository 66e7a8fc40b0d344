/*
 * Receives biometric authentication outcomes: success carries the prompt result, error a
 * VaultError and message, failure only the mode.
 */
package com.norbeto.arimac_flutter_vault;

import androidx.biometric.BiometricPrompt;

public interface AuthCallback {
    void onAuthenticationSuccess(String mode, BiometricPrompt.AuthenticationResult result);

    void onAuthenticationError(String mode, VaultError vaultError, String errorMessage);

    void onAuthenticationFailed(String mode);

}
