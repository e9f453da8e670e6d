package de.synetra.propwash.drone;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/**
 * Settles a drone resting on the ground toward a level pose: each step turns at most
 * {@link #STEP} radians of tilt, around the horizontal axis the tilt leans about, toward
 * whichever of upright or upside down the body's up-vector is nearer. Pure, so it is testable
 * without a world.
 */
public final class GroundSettle {

    /** Max tilt corrected per settle step (24 degrees, in radians). */
    public static final float STEP = (float) Math.toRadians(24.0);

    /** cos of 0.5 degrees: settled once the up-vector is this close to vertical. */
    public static final float FLAT = (float) Math.cos(Math.toRadians(0.5));

    private GroundSettle() {
    }

    /**
     * World-Y of the body's up-vector for a unit quaternion: 1 − 2(x² + z²).
     */
    public static float upY(Quaternionfc q) {
        // Y component of the body's +Y axis after rotation. Only exact for unit quaternions.
        return 1.0F - 2.0F * (q.x() * q.x() + q.z() * q.z());
    }

    /** Is the body's up-vector within 0.5 degrees of vertical, upside down included? */
    public static boolean flat(Quaternionfc orientation) {
        float ls = orientation.lengthSquared();
        // NaN or near-zero quaternions count as flat, so step writes nothing for them.
        if (!Float.isFinite(ls) || ls < 1.0e-6F) {
            return true; // degenerate orientation: nothing to settle
        }
        return Math.abs(upY(orientation) + ls - 1.0F) / ls >= FLAT;
    }

    /**
     * One settle step: writes {@code orientation} into {@code out}, turned by at most
     * {@link #STEP} radians toward the nearer vertical. Returns whether {@code out} now holds a
     * new orientation — {@code false} means already flat, nothing to write.
     */
    public static boolean step(Quaternionfc orientation, Quaternionf out) {
        // out holds the input even when step returns false, so callers can read it either way.
        out.set(orientation);
        if (flat(orientation)) {
            return false;
        }
        // The up-vector formulas below hold only for a unit quaternion.
        out.normalize();
        // The body's up-vector in world space: (2(xy − wz), 1 − 2(x² + z²), 2(yz + wx)).
        float ux = 2.0F * (out.x * out.y - out.w * out.z);
        float uy = upY(out);
        float uz = 2.0F * (out.y * out.z + out.w * out.x);
        float side = uy >= 0.0F ? 1.0F : -1.0F; // upright (+Y) / upside down (−Y)
        // The axis is up × (0, side, 0). Turning about it moves the up-vector toward the nearer
        // vertical.
        float ax = -uz * side;
        float az = ux * side;
        float lean = (float) Math.sqrt(ax * ax + az * az);
        // The negated comparison also catches a NaN lean.
        if (!(lean > 1.0e-6F)) {
            return false; // no usable rotation axis
        }
        // Example: uy = 0.5 and lean ≈ 0.866 give a 60° tilt, settled in three steps: 60 → 36 → 12
        // → 0.
        float angle = (float) Math.atan2(lean, Math.abs(uy)); // tilt from the nearer vertical
        float turn = Math.min(angle, STEP);
        // premul applies the turn in world space, after the current orientation.
        out.premul(new Quaternionf().rotationAxis(turn, ax / lean, 0.0F, az / lean)).normalize();
        return true;
    }
}
