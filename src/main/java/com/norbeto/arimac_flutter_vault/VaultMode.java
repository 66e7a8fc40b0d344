/*
 * The two vault kinds; name() gives the mode string passed to callbacks.
 */
package com.norbeto.arimac_flutter_vault;

public enum VaultMode {
    NORMAL,
    BIOMETRIC
}
