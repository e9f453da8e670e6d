/*
 * Holds the four resolved stick channels and returns a copy bounded to their legal ranges, with
 * any NaN channel read as zero.
 */
package de.synetra.propwash.input;

import net.minecraft.util.Mth;

/** The four resolved stick channels. */
public record StickPositions(float roll, float pitch, float yaw, float throttle) {
    public static final StickPositions IDLE = new StickPositions(0f, 0f, 0f, 0f);

    /**
     * Roll, pitch and yaw stay in [-1, 1] but throttle in [0, 1], so a throttle of -0.3 becomes 0.
     */
    public StickPositions clamped() {
        return new StickPositions(
                axis(roll),
                axis(pitch),
                axis(yaw),
                Float.isNaN(throttle) ? 0f : Mth.clamp(throttle, 0f, 1f));
    }

    private static float axis(float v) {
        return Float.isNaN(v) ? 0f : Mth.clamp(v, -1f, 1f);
    }
}
