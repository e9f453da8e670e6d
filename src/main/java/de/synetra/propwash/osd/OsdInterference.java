/*
 * Computes disturbance for analog video only: a jitter amplitude that grows as signal drops, a
 * bounded horizontal shift, and a repeatable pseudo-random value per element and frame. A null or
 * other video system gets no jitter or shift.
 */
package de.synetra.propwash.osd;

import de.synetra.propwash.build.VideoSystem;

import org.jspecify.annotations.Nullable;

/**
 * Signal-driven HUD degradation: image jitter and a shared horizontal
 * offset of every cell.
 */
public final class OsdInterference {

    public static final double JITTER_BELOW = 0.30;

    public static final float MAX_JITTER = 1.0f;

    public static final double SHIFT_SHARE = 0.12;

    public static final float MAX_SHIFT = 3.0f;

    private OsdInterference() {
    }

    /**
     * Rises linearly from 0 at JITTER_BELOW to MAX_JITTER at signal 0 or below; signal 0.15 gives
     * 0.5.
     */
    public static float jitterAmplitude(@Nullable VideoSystem system,
                                        double signal) {
        if (system != VideoSystem.ANALOG || !Double.isFinite(signal)
                || signal >= JITTER_BELOW) {
            return 0.0f;
        }
        return (float) Math.min(MAX_JITTER,
            (JITTER_BELOW - Math.max(0.0, signal)) / JITTER_BELOW
                * MAX_JITTER);
    }

    /**
     * Scales videoShift by screen width and SHIFT_SHARE, then clamps to ±MAX_SHIFT: 0.01 on a
     * 400-wide screen gives 0.48.
     */
    public static float sharedShift(@Nullable VideoSystem system,
                                    double videoShift, int screenWidth) {
        if (system != VideoSystem.ANALOG || !Double.isFinite(videoShift)
                || screenWidth <= 0) {
            return 0.0f;
        }
        float shift = (float) (videoShift * screenWidth * SHIFT_SHARE);
        return Math.min(Math.max(shift, -MAX_SHIFT), MAX_SHIFT);
    }

    /**
     * Equal inputs always give the same value. Long arithmetic wraps, and the top 53 bits times
     * 2^-53 yield a double in [0, 1).
     */
    public static double noise(int element, long frame) {
        long h = frame * 0x9E3779B97F4A7C15L + element * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }
}
