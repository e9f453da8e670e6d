package de.synetra.propwash.race;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A gate's rotation in degrees: yaw and roll wrapped to (-180, 180], pitch clamped to
 * &plusmn;{@value #MAX_PITCH}. Every component is rounded to steps of 1/{@value #RESOLUTION} degree and
 * non-finite values become 0.
 *
 * @param yaw   turn on the ground plane, degrees.
 * @param pitch forward lean, degrees, clamped to &plusmn;{@value #MAX_PITCH}.
 * @param roll  in-plane twist, degrees.
 */
public record GateTilt(float yaw, float pitch, float roll) {

    /** No rotation at all. */
    public static final GateTilt NONE = new GateTilt(0f, 0f, 0f);

    /** The largest pitch magnitude, degrees. */
    public static final float MAX_PITCH = 90f;

    /** Steps per degree that components are rounded to. */
    public static final float RESOLUTION = 10f;

    /**
     * Missing fields default to 0. Decoded values still pass through the compact constructor, so
     * they are wrapped, clamped and rounded.
     */
    public static final Codec<GateTilt> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(GateTilt::yaw),
            Codec.FLOAT.optionalFieldOf("pitch", 0f).forGetter(GateTilt::pitch),
            Codec.FLOAT.optionalFieldOf("roll", 0f).forGetter(GateTilt::roll)
    ).apply(i, GateTilt::new));

    public GateTilt {
        yaw = wrap(yaw);
        // finite comes first because Math.max and Math.min return NaN for a NaN input.
        pitch = quantize(Math.max(-MAX_PITCH, Math.min(MAX_PITCH, finite(pitch))));
        roll = wrap(roll);
    }

    public static GateTilt of(double yaw, double pitch, double roll) {
        return new GateTilt((float) yaw, (float) pitch, (float) roll);
    }

    /** Replace a non-finite value with 0. */
    private static float finite(float degrees) {
        return Float.isFinite(degrees) ? degrees : 0f;
    }

    /**
     * Round to steps of 1/{@value #RESOLUTION} degree. The {@code +0f} turns a {@code -0.0f} result into
     * {@code +0.0f}.
     */
    private static float quantize(float degrees) {
        // Example: 12.34 becomes 123.4, rounds to 123, then 12.3.
        float q = Math.round(degrees * RESOLUTION) / RESOLUTION;
        return q + 0f;
    }

    /** Wrap to (-180, 180] and round like {@link #quantize}. */
    public static float wrap(float degrees) {
        // Java's % keeps the sign of the dividend: -190 % 360 is -190, which the next line lifts
        // to 170. 540 gives 180, which is kept.
        float w = finite(degrees) % 360f;
        if (w > 180f) w -= 360f; else if (w <= -180f) w += 360f;
        w = quantize(w);
        // Example: -179.96 rounds to -180.0 and is folded to 180.
        return w <= -180f ? 180f : w; // rounding can reach -180: fold it to 180
    }

    /** Whether every component is zero. */
    public boolean none() {
        return yaw == 0f && pitch == 0f && roll == 0f;
    }

    /** Whether pitch or roll is non-zero. */
    public boolean tilted() {
        return pitch != 0f || roll != 0f;
    }

    public GateTilt withYaw(float yaw) {
        return new GateTilt(yaw, pitch, roll);
    }

    /** This tilt with its yaw turned by {@code degrees}. */
    public GateTilt turned(float degrees) {
        // The sum is wrapped by the constructor: 170 + 20 becomes -170.
        return new GateTilt(yaw + degrees, pitch, roll);
    }
}
