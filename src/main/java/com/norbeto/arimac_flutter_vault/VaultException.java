/*
 * Checked exception carrying a VaultError code next to the message; the vaults wrap library
 * failures in it.
 */
package com.norbeto.arimac_flutter_vault;

public class VaultException extends Exception {
    VaultError vaultError;

    public VaultException(VaultError vaultError, String message) {
        super(message);
        this.vaultError = vaultError;
    }
}
