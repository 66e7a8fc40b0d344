/*
 * Receives the result of openVault: the mode name on success, or an error code and message.
 */
package com.norbeto.arimac_flutter_vault;

public interface VaultCallback {
    void onVaultOpen(String mode);
    void onVaultError(VaultError error, String errorString);
}
