package com.brarira.cruor.client;

import com.brarira.cruor.client.config.CruorConfigScreen;

/** Client-only part of the mod's construction, reached from Cruor through DistExecutor. */
public final class CruorClient {
    public CruorClient() {
        // The config screen is opened from the mod list.
        CruorConfigScreen.register();
    }
}
