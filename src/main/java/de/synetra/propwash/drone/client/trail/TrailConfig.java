package de.synetra.propwash.drone.client.trail;

import de.synetra.propwash.config.JsonConfig;

/**
 * The player's own switch for the contrail ribbons.
 */
public final class TrailConfig {

    /**
     * A missing or unreadable file falls back to TrailConfig::new, which means trails are on.
     */
    public static final JsonConfig<TrailConfig> CONFIG =
            JsonConfig.create("trails", TrailConfig.class, TrailConfig::new);

    /**
     * Whether the player wants to see trails at all.
     */
    public boolean enabled = true;

    /**
     * The live instance: read it, but change a copy and hand that to CONFIG.set.
     */
    public static TrailConfig get() {
        return CONFIG.get();
    }

    /**
     * A copy, so a change can be handed to {@link JsonConfig#set} as a new instance instead of
     * editing the live one.
     */
    public TrailConfig copy() {
        final TrailConfig copy = new TrailConfig();
        copy.enabled = this.enabled;
        return copy;
    }
}
