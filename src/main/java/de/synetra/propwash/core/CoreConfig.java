/*
 * Holds the core's two logging switches. They are loaded from the JSON config named "core" and
 * read through get(), with defaults coming from a new instance.
 */
package de.synetra.propwash.core;

import de.synetra.propwash.config.JsonConfig;

/** Konfiguration des Kerns. */
public final class CoreConfig {

    public boolean debugLogging = false;

    public boolean logPayloads = false;

    public static final JsonConfig<CoreConfig> CONFIG = JsonConfig.create("core", CoreConfig.class, CoreConfig::new);

    public static CoreConfig get() {
        return CONFIG.get();
    }
}
