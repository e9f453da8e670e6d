package de.synetra.propwash.drone.client;

import de.synetra.propwash.config.JsonConfig;

/**
 * Clientseitige Einstellungen der Drohne.
 */
public final class DroneClientConfig {

    public static final JsonConfig<DroneClientConfig> CONFIG =
            JsonConfig.create("drone", DroneClientConfig.class, DroneClientConfig::new, DroneClientConfig::validate);

    /** Wie oft (pro Sekunde) der Client Drohnen-Statuspakete schickt. */
    public int stateSendHz = 20;

    /**
     * Must copy every field; only stateSendHz exists so far.
     */
    public DroneClientConfig copy() {
        var c = new DroneClientConfig();
        c.stateSendHz = stateSendHz;
        return c;
    }

    /** Begrenzt die Senderate auf 5 bis 40 Hz. */
    static void validate(DroneClientConfig c) {
        // Clamps out-of-range values, for example 0 to 5, 100 to 40, while 20 stays 20.
        c.stateSendHz = Math.max(5, Math.min(40, c.stateSendHz));
    }
}
