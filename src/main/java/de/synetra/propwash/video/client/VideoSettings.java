package de.synetra.propwash.video.client;

import de.synetra.propwash.config.JsonConfig;

/**
 * Zugriff auf die Video-Konfiguration {@code video}, verwaltet ueber {@link JsonConfig}.
 */
public final class VideoSettings {
    /** Die aktive Video-Konfiguration. */
    public static final JsonConfig<VideoConfig> CONFIG = JsonConfig.create(
            "video", VideoConfig.class, VideoConfig::new, VideoConfig::validate, VideoConfig::migrate);

    private VideoSettings() {
    }

    /**
     * Read on every call; VideoPass checks the renderer choice through this every frame.
     */
    public static VideoConfig get() {
        return CONFIG.get();
    }

}
