package de.synetra.propwash.blackbox;

import de.synetra.propwash.platform.Services;

/**
 * Blackbox module bootstrap: hands the mod version to {@link BlackboxSetup}.
 */
public final class BlackboxModule {

    private BlackboxModule() {}

    public static void init() {
        // The version comes from the platform service.
        BlackboxSetup.producerVersion(Services.PLATFORM.getModVersion());
    }
}
