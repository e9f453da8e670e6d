package de.synetra.propwash.video.record;

import de.synetra.propwash.build.ActionCamSpec;

/**
 * Image character of an action cam: sharpening and low-light sensor grain.
 */
public final class CameraLook {

    /** Grain amplitude per unit of {@code lowLightNoise}. */
    public static final double GRAIN_SCALE = 0.025;

    /** Frame luma at and above which sensor grain fades to nothing. */
    public static final double GRAIN_GONE_ABOVE = 0.20;

    private CameraLook() {
    }

    /**
     * Sharpening amount for the spec: {@code (imageQuality − 0.90) × 3.5}, clamped to
     * [−0.6, 0.4].
     */
    public static float sharpness(ActionCamSpec spec) {
        // Zero sharpening at quality 0.90. Quality 1.0 gives 0.35; quality 0.6 gives −1.05,
        // clamped to −0.6.
        double amount = 3.5 * (spec.imageQuality() - 0.90);
        return (float) Math.max(-0.6, Math.min(0.4, amount));
    }

    /**
     * Sensor grain amplitude for the spec, or 0 when grain is disabled.
     */
    public static float grain(ActionCamSpec spec, boolean enabled) {
        if (!enabled) {
            return 0.0f;
        }
        // A lowLightNoise of 2 gives an amplitude of 0.05.
        return (float) (spec.lowLightNoise() * GRAIN_SCALE);
    }

    /**
     * How much of a grain amplitude survives in a frame of this luma: full in the dark, zero at
     * {@link #GRAIN_GONE_ABOVE} and above, through a smoothstep in between.
     */
    public static double grainWeight(double luma) {
        double t = Math.max(0.0, Math.min(1.0, luma / GRAIN_GONE_ABOVE));
        // Luma 0.10 gives t = 0.5 and a weight of 0.5. Negative luma counts as fully dark.
        return 1.0 - t * t * (3.0 - 2.0 * t);
    }
}
