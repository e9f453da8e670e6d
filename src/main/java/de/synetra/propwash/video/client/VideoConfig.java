/*
 * Holds client video settings and decides, for a given goggles system, whether the creative
 * overrides or the module's own values apply to field of view, latency, noise, obstruction and
 * range. Only VideoSystem.CREATIVE picks up the creative fields, and any other goggles value, null
 * included, gets the module behaviour. validate clamps each numeric field into its range and
 * restores null enums to defaults. migrate rewrites an old "lens" JSON key in place, while copy
 * and keepCreative move state between instances.
 */
package de.synetra.propwash.video.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.video.FovMath;
import de.synetra.propwash.video.ImageFormat;

import org.jspecify.annotations.Nullable;

public final class VideoConfig {

    public static final int DEFAULT_FOV_CREATIVE = 120;

    public static final int MAX_CREATIVE_LATENCY_MS = 500;
    public static final int CREATIVE_LATENCY_STEP_MS = 5;
    public static final int MAX_CREATIVE_RANGE_BLOCKS = 2000;

    /**
     * When true, creative goggles use the camera module's values for FOV instead of fovCreative.
     */
    public boolean creativeFovFromModule = true;
    public int fovCreative = DEFAULT_FOV_CREATIVE;

    public float effectStrength = 0.7f;
    public boolean reduceFlicker = true;

    public EffectRenderer renderer = EffectRenderer.AUTO;

    public boolean creativeLatencyFromModule = true;
    public int creativeLatencyMs = 0;
    public int creativeRangeBlocks = 0;
    public float creativeNoise = 0.0f;
    public boolean creativeObstruction = false;

    public ImageFormat imageFormat = ImageFormat.WIDE;
    public boolean ledLighting = true;
    public float cameraShake = 1.0f;
    public int lensStrength = 80;

    public double horizontalFov(@Nullable VideoSystem goggles, @Nullable VideoType camera) {
        // Only creative goggles with the module flag off use the stored degrees; everything else
        // goes through FovMath with the camera.
        if (goggles == VideoSystem.CREATIVE && !creativeFovFromModule) {
            return fovCreative;
        }
        return FovMath.cameraHorizontalDegrees(camera);
    }

    // Starts at the module latency rounded up to the next step, unless the own value is already higher.
    public static int ownLatencyStart(int ownMs, int moduleLatencyMs) {
        // An own value at or above the module latency is returned unchanged, even if it is
        // off-step or above the maximum.
        if (ownMs >= moduleLatencyMs) {
            return ownMs;
        }
        int step = CREATIVE_LATENCY_STEP_MS;
        // Ceiling division to the step: module 42 ms gives (42 + 4) / 5 * 5 = 45, and 498 ms would
        // round to 500, the cap.
        int rounded = (moduleLatencyMs + step - 1) / step * step;
        return Math.min(rounded, MAX_CREATIVE_LATENCY_MS);
    }

    public int latencyMs(@Nullable VideoSystem goggles, int moduleLatencyMs) {
        // Own latency applies only to creative goggles with the module flag switched off.
        return goggles == VideoSystem.CREATIVE && !creativeLatencyFromModule ? creativeLatencyMs : moduleLatencyMs;
    }

    public float extraNoise(@Nullable VideoSystem goggles) {
        return goggles == VideoSystem.CREATIVE ? creativeNoise : 0.0f;
    }

    public boolean obstructs(@Nullable VideoSystem goggles) {
        // Non-creative goggles always obstruct; creative goggles obstruct only when the flag is
        // set.
        return goggles != VideoSystem.CREATIVE || creativeObstruction;
    }

    // A creative range of 0 means unlimited.
    public double rangeBlocks(@Nullable VideoSystem goggles, double moduleRangeBlocks) {
        if (goggles != VideoSystem.CREATIVE) {
            return moduleRangeBlocks;
        }
        // Because validate clamps negatives to 0, a negative stored range also ends up unlimited.
        return creativeRangeBlocks > 0 ? creativeRangeBlocks : Double.POSITIVE_INFINITY;
    }

    /**
     * Copies only the seven creative fields, leaving this instance's other settings as they are.
     */
    public void keepCreative(VideoConfig from) {
        this.creativeFovFromModule = from.creativeFovFromModule;
        this.fovCreative = from.fovCreative;
        this.creativeLatencyFromModule = from.creativeLatencyFromModule;
        this.creativeLatencyMs = from.creativeLatencyMs;
        this.creativeRangeBlocks = from.creativeRangeBlocks;
        this.creativeNoise = from.creativeNoise;
        this.creativeObstruction = from.creativeObstruction;
    }

    /**
     * Field-by-field copy, so a newly added field must be listed here or the copy gets its
     * default.
     */
    public VideoConfig copy() {
        VideoConfig copy = new VideoConfig();
        copy.creativeFovFromModule = this.creativeFovFromModule;
        copy.fovCreative = this.fovCreative;
        copy.effectStrength = this.effectStrength;
        copy.reduceFlicker = this.reduceFlicker;
        copy.renderer = this.renderer;
        copy.creativeLatencyFromModule = this.creativeLatencyFromModule;
        copy.creativeLatencyMs = this.creativeLatencyMs;
        copy.creativeRangeBlocks = this.creativeRangeBlocks;
        copy.creativeNoise = this.creativeNoise;
        copy.creativeObstruction = this.creativeObstruction;
        copy.imageFormat = this.imageFormat;
        copy.ledLighting = this.ledLighting;
        copy.cameraShake = this.cameraShake;
        copy.lensStrength = this.lensStrength;
        return copy;
    }

    public void validate() {
        this.fovCreative = clampFov(this.fovCreative);
        // A NaN or infinite strength falls back to 0.7, the field's default.
        this.effectStrength = clampUnit(this.effectStrength, 0.7f);
        if (this.renderer == null) {
            this.renderer = EffectRenderer.AUTO;
        }

        // Clamped to 0..500 ms only; the value is not snapped to the 5 ms step.
        this.creativeLatencyMs = Math.min(Math.max(this.creativeLatencyMs, 0), MAX_CREATIVE_LATENCY_MS);
        this.creativeRangeBlocks = Math.min(Math.max(this.creativeRangeBlocks, 0), MAX_CREATIVE_RANGE_BLOCKS);
        this.creativeNoise = clampUnit(this.creativeNoise, 0.0f);
        if (this.imageFormat == null) {
            this.imageFormat = ImageFormat.WIDE;
        }
        this.lensStrength = Math.min(Math.max(this.lensStrength, 0), 100);
        // Range 0..2, with non-finite values reset to 1.0.
        this.cameraShake = Float.isFinite(this.cameraShake)
                ? Math.min(Math.max(this.cameraShake, 0.0f), 2.0f) : 1.0f;
    }

    public static void migrate(JsonObject json) {
        // Nothing to do if the new key already exists or the old one is absent.
        if (json.has("lensStrength") || !json.has("lens")) {
            return;
        }
        JsonElement old = json.get("lens");
        // Only a primitive "FLAT", in any case, maps to 0; any other value, JSON null or an object
        // included, gets 80, the field default.
        boolean flat = old != null && old.isJsonPrimitive()
                && "FLAT".equalsIgnoreCase(old.getAsString());
        json.addProperty("lensStrength", flat ? 0 : 80);
        json.remove("lens");
    }

    private static int clampFov(int degrees) {
        // Keeps the creative FOV within 60..160 degrees, so 200 becomes 160.
        return Math.min(Math.max(degrees, 60), 160);
    }

    private static float clampUnit(float value, float fallback) {
        if (!Float.isFinite(value)) {
            return fallback;
        }
        return Math.min(Math.max(value, 0.0f), 1.0f);
    }

    public enum EffectRenderer {
        AUTO("auto"),
        OVERLAY("overlay");

        private final String key;

        EffectRenderer(String key) {
            this.key = key;
        }

        public String translationKey() {
            // OVERLAY yields "propwash.video.config.renderer.overlay".
            return "propwash.video.config.renderer." + this.key;
        }
    }
}
