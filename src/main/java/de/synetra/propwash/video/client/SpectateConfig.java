package de.synetra.propwash.video.client;

import de.synetra.propwash.config.JsonConfig;

/**
 * The client's display options for the spectate view.
 */
public final class SpectateConfig {
    /**
     * Loaded under the name "spectate"; values absent from the file keep the constructor defaults.
     */
    public static final JsonConfig<SpectateConfig> CONFIG =
            JsonConfig.create("spectate", SpectateConfig.class, SpectateConfig::new, config -> {
            });

    /** Whether the watched pilot's OSD is shown. */
    public boolean showPilotOsd = true;

    /** Show the channel banner while watching ({@code propwash.video.spectate.banner}). */
    public boolean showBanner = true;

    public static SpectateConfig get() {
        return CONFIG.get();
    }

    /**
     * Copies field by field, so every new option must also be copied here.
     */
    public SpectateConfig copy() {
        SpectateConfig copy = new SpectateConfig();
        copy.showPilotOsd = this.showPilotOsd;
        copy.showBanner = this.showBanner;
        return copy;
    }
}
