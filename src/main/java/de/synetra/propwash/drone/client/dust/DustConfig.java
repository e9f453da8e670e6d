package de.synetra.propwash.drone.client.dust;

import de.synetra.propwash.config.JsonConfig;
import de.synetra.propwash.drone.dust.DustModel;

/**
 * The client knobs the dust effect exposes: whether it exists at all, and how intense it looks.
 */
public final class DustConfig {

    /** The registered config instance behind [[get]]. */
    public static final JsonConfig<DustConfig> CONFIG =
            JsonConfig.create("dust", DustConfig.class, DustConfig::new, DustConfig::validate);

    /** The live config. */
    public static DustConfig get() {
        return CONFIG.get();
    }

    /** Whether the effect spawns particles at all. */
    public boolean enabled = true;

    /** Scales the wash evaluation and the particles' visual size and opacity. */
    public float intensity = 0.4F;

    /** A snapshot of all knobs. */
    public DustConfig copy() {
        // Copies field by field, so a new knob must be added here or snapshots will hold its
        // default instead.
        final DustConfig copy = new DustConfig();
        copy.enabled = this.enabled;
        copy.intensity = this.intensity;
        return copy;
    }

    /** Pins the one free-typed number to its allowed range — what a hand-edited file must survive. */
    static void validate(final DustConfig config) {
        // A value from a hand-edited file is pinned on load. The clamp works in double and is
        // narrowed back to the float field.
        config.intensity = (float) DustModel.clampIntensity(config.intensity);
    }
}
