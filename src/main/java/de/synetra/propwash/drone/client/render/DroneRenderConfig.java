package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.config.JsonConfig;

/**
 * Client-only render settings, persisted as JSON via {@link JsonConfig}.
 */
public final class DroneRenderConfig {

    /** Migration generation of the file. */
    public static final int VERSION = 2;

    public static final float DEFAULT_VISUAL_SCALE = 1f;
    /**
     * Former default scale. Kept as its own constant so that {@link #migrate}
     * can recognise files that still carry it.
     */
    public static final float LEGACY_DEFAULT_VISUAL_SCALE = 1.75f;
    public static final float MIN_VISUAL_SCALE = 1f;
    public static final float MAX_VISUAL_SCALE = 3f;

    /**
     * validate is handed to JsonConfig as its check step and runs migrate before clamping.
     */
    public static final JsonConfig<DroneRenderConfig> CONFIG = JsonConfig.create("drone_render",
            DroneRenderConfig.class, DroneRenderConfig::defaults, DroneRenderConfig::validate);

    //region config slots
    /** Multiplier on the rendered size of the whole drone. */
    public float visualScale = DEFAULT_VISUAL_SCALE;
    /** Prop blur threshold, between 0 and 1. */
    public float propBlurThreshold = 0.12f;
    /** Render the lights at the arm tips. */
    public boolean armLeds = true;
    public boolean shadow = true;
    /** Maximum distance at which a drone is still rendered, in blocks. */
    public int renderDistance = 128;
    /** Render props and ducts in the first-person view. */
    public boolean fpvProps = true;
    public boolean fpvDucts = true;

    /** Set by {@link #migrate} when a legacy visual scale was reset. */
    public boolean sizeNotice;

    /**
     * A plain new instance has version 0 and would be migrated. defaults() sets VERSION so that
     * does not happen.
     */
    public int version;
    //endregion

    public static DroneRenderConfig get() {
        return CONFIG.get();
    }

    public static DroneRenderConfig defaults() {
        DroneRenderConfig c = new DroneRenderConfig();
        // A fresh file starts at the current generation —
        // there is nothing older to migrate.
        c.version = VERSION;
        return c;
    }

    /**
     * Every slot must be listed here. A field left out is dropped on the tab's draft and save
     * round trip.
     */
    public DroneRenderConfig copy() {
        DroneRenderConfig c = new DroneRenderConfig();
        c.version = version;
        c.sizeNotice = sizeNotice;
        c.visualScale = visualScale;
        c.propBlurThreshold = propBlurThreshold;
        c.armLeds = armLeds;
        c.shadow = shadow;
        c.renderDistance = renderDistance;
        c.fpvProps = fpvProps;
        c.fpvDucts = fpvDucts;
        return c;
    }

    static void validate(DroneRenderConfig c) {
        migrate(c);
        // NaN or infinite values go back to 1. Other values are clamped, e.g. 5 becomes 3 and 0.5
        // becomes 1.
        c.visualScale = clampOr(c.visualScale, MIN_VISUAL_SCALE, MAX_VISUAL_SCALE, DEFAULT_VISUAL_SCALE);
        c.propBlurThreshold = clampOr(c.propBlurThreshold, 0f, 1f, 0.12f);
        // This is the same 16 to 512 range as the slider in the config tab.
        c.renderDistance = Math.max(16, Math.min(512, c.renderDistance));
    }

    /** Bringt Altdateien auf den aktuellen Stand. */
    static void migrate(DroneRenderConfig c) {
        // Files at this version or newer are left untouched.
        if (c.version >= VERSION) return;

        // Nur die alte Vorgabe wird zurückgesetzt und gemeldet; eigene Werte bleiben.
        if (c.visualScale == LEGACY_DEFAULT_VISUAL_SCALE) {
            c.visualScale = DEFAULT_VISUAL_SCALE;
            c.sizeNotice = true;
        }

        // The version is raised even when the scale was not reset, so migration runs only once per
        // file.
        c.version = VERSION;
    }

    private static float clampOr(float value, float lo, float hi, float fallback) {
        if (!Float.isFinite(value)) return fallback;
        return Math.max(lo, Math.min(hi, value));
    }
}
