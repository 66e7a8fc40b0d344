/*
 * Sets the contract both vault types share: opening puts a plain data key in encryptionKey, one
 * string is stored or retrieved while it is set, and closing clears it. vaultMode's name is the
 * mode string passed to callbacks.
 */
package com.norbeto.arimac_flutter_vault;

import androidx.annotation.Nullable;

public abstract class Vault {
    /**
     * Null means closed; isOpen in each subclass tests exactly this.
     */
    protected byte[] encryptionKey;
    protected VaultMode vaultMode;

    public Vault(VaultMode mode) {
        this.vaultMode = mode;
    }
    public abstract boolean isOpen();

    public abstract boolean isSupported();

    public abstract boolean isEnabled();

    public abstract boolean isSecretKeyAuthenticationRequired() throws VaultException;

    // Should be in open state to store data
    public abstract boolean storeData(String data) throws VaultException;

    public abstract String retrieveData() throws VaultException;

    public abstract void openVault(@Nullable VaultCallback callback);

    public abstract boolean closeVault() throws VaultException;

    public abstract void clearData();

    public abstract boolean isDataAvailable();
}
