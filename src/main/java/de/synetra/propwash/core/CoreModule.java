/*
 * Runs the common core startup in a fixed order: config, component registration, dev extensions,
 * then an optional debug log line.
 */
package de.synetra.propwash.core;

import de.synetra.propwash.Constants;
import de.synetra.propwash.platform.Services;

/**
 * Einstiegspunkt des Kerns.
 */
public final class CoreModule {

    private CoreModule() {
    }

    /** Gemeinsame Initialisierung: Konfiguration, Komponenten und Dev-Erweiterungen. */
    public static void init() {
        // Loading comes first so that the debugLogging check at the end sees the file's values
        // rather than the field defaults.
        CoreConfig.CONFIG.load();
        CoreComponents.bootstrap();
        DevExtensions.common();
        if (CoreConfig.get().debugLogging) {
            Constants.LOG.info("Propwash Core auf {} ({}), Selbsttest: {}",
                    Services.PLATFORM.getPlatformName(), Services.PLATFORM.getEnvironmentName(), DevExtensions.requested());
        }
    }
}
