package de.synetra.propwash.platform.client;

import de.synetra.propwash.platform.Services;

/**
 * Holds the client-side {@link IClientPlatformHelper}, loaded through {@link Services}.
 */
public final class ClientServices {

    /**
     * Resolved once, when this class is first initialised.
     */
    public static final IClientPlatformHelper PLATFORM = Services.load(IClientPlatformHelper.class);

    private ClientServices() {
    }
}
