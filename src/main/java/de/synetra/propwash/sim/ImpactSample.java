package de.synetra.propwash.sim;

/**
 * Contact telemetry from one physics tick.
 *
 * @param speed       closing speed along the contact normal
 * @param tangential  sliding speed across the contact
 * @param normalX     contact normal, X component
 * @param normalY     contact normal, Y component
 * @param normalZ     contact normal, Z component
 * @param contacts    hull-contact bit mask, one bit per hull point index
 * @param struck      bit mask of struck motors
 * @param strikeSpin  spin value of the struck propellers
 */
public record ImpactSample(float speed, float tangential,
                           float normalX, float normalY, float normalZ,
                           int contacts, int struck, float strikeSpin) {

    /** Upper bound for {@code speed} and {@code tangential}. */
    public static final float MAX_SPEED = 150.0F;
    /** Upper bound for {@code strikeSpin}. */
    public static final float MAX_SPIN = 3f;
    /**
     * 4095 is 2^12 - 1, so only bits 0 to 11 survive; these cover hull point indices 0 (HULL_TIP)
     * up to 11 (HULL_BOTTOM).
     */
    public static final int CONTACT_MASK = 4095;
    /**
     * 15 keeps the four low bits, one per motor index 0 to 3.
     */
    public static final int STRUCK_MASK = 15;

    // Hull point indices, named for bit-testing the contact mask.
    public static final int HULL_TIP = 0;
    public static final int HULL_MOTOR = 4;
    public static final int HULL_BATTERY_FRONT = 8;
    public static final int HULL_BATTERY_BACK = 9;
    public static final int HULL_ELECTRONICS = 10;
    public static final int HULL_BOTTOM = 11;

    /**
     * Java uses only the low five bits of a shift count, so an index of 32 tests bit 0 again; pass
     * indices 0 to 11.
     */
    public boolean touches(int hullPoint) {
        return (contacts & (1 << hullPoint)) != 0;
    }

    public boolean struck(int motor) {
        return (struck & (1 << motor)) != 0;
    }

    private static float finite(float value) {
        return Float.isFinite(value) ? value : 0f;
    }

    /** Non-finite or negative input becomes zero; everything else is capped at {@code max}. */
    private static float clamp(float value, float max) {
        // Math.min would pass NaN through unchanged, so non-finite input is caught before the cap.
        if (!Float.isFinite(value) || value < 0f) {
            return 0f;
        }
        return Math.min(value, max);
    }

    /** Returns a copy with finite, clamped values, a unit normal and masked bit fields. */
    public ImpactSample sanitized() {
        float nx = finite(normalX);
        float ny = finite(normalY);
        float nz = finite(normalZ);

        // A degenerate normal falls back to straight up.
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A near-zero length would blow the components up when divided; an all-zero normal becomes
        // (0, 1, 0) here.
        if (length > 1.0e-4f) {
            nx /= length;
            ny /= length;
            nz /= length;
        } else {
            nx = 0f;
            ny = 1f;
            nz = 0f;
        }

        return new ImpactSample(clamp(speed, MAX_SPEED), clamp(tangential, MAX_SPEED),
                nx, ny, nz, contacts & CONTACT_MASK, struck & STRUCK_MASK,
                clamp(strikeSpin, MAX_SPIN));
    }
}
