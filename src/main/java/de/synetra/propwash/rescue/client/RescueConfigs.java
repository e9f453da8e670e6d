/*
 * Keeps the client's rescue settings in a JSON config named "rescue", built from RescueSettings
 * defaults and given sanitize as its callback.
 */
package de.synetra.propwash.rescue.client;

import de.synetra.propwash.config.JsonConfig;
import de.synetra.propwash.rescue.RescueSettings;

/** The client-side rescue configuration file. */
public final class RescueConfigs {

    public static final JsonConfig<RescueSettings> CONFIG = JsonConfig.create(
        "rescue", RescueSettings.class, RescueSettings::new,
        config -> config.sanitize());

    private RescueConfigs() {}

    /**
     * The rescue tab edits a copy of this result, then saves by setting a sanitized copy on
     * CONFIG.
     */
    public static RescueSettings get() {
        return CONFIG.get();
    }
}
