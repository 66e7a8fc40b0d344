package com.norbeto.arimac_flutter_vault;

public final class R {
    private R() {
    }
}
