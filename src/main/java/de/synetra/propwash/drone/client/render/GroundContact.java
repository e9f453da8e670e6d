package de.synetra.propwash.drone.client.render;

/**
 * Vertical ground-contact offset for grounded drones.
 *
 * <p>Moves the body vertically so its lowest point lies on the surface, limited by the reach that is
 * left after the rise.
 *
 * <p>Pure arithmetic, no game classes. Non-finite inputs yield a zero offset.
 */
public final class GroundContact {

    /** Distances at or below this count as contact. */
    public static final float MIN_OFFSET = 0.5e-3f;

    private static volatile boolean enabled = true;

    private GroundContact() {}

    /** Runtime switch, on by default. */
    public static boolean enabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /** Height of the lowest body point above the foot; 0 when not finite. */
    public static float lowest(float comAboveFoot, float lowestBelowCom) {
        float lowest = comAboveFoot + lowestBelowCom;
        // A non-finite sum gives 0, which reach then treats as contact.
        return Float.isFinite(lowest) ? lowest : 0f;
    }

    /**
     * Distance of the lowest point from the foot minus the rise, or 0 when that is at or below
     * {@link #MIN_OFFSET}.
     */
    public static float reach(float lowestAboveFoot, double rise) {
        float distance = Math.abs(lowestAboveFoot);
        // Anything within MIN_OFFSET of the foot counts as contact. A non-finite rise also gives
        // no reach.
        if (distance <= MIN_OFFSET || !Double.isFinite(rise)) {
            return 0f;
        }
        double reach = distance - rise;
        return reach > MIN_OFFSET ? (float) reach : 0f;
    }

    /**
     * Vertical offset until the body's lowest point lies on the floor, reduced by the clearance
     * from gap and rise.
     *
     * @return signed offset for {@code PoseStack.translate}: positive up, negative down
     */
    public static float offset(float lowestAboveFoot, double rise, double gap) {
        if (reach(lowestAboveFoot, rise) <= 0f || !Double.isFinite(gap)) {
            return 0f;
        }
        // A negative gap counts as zero, and the clearance never goes negative. Example: lowest
        // -0.1, rise 0.02 and gap 0.03 give a clearance of 0.05 and an offset of +0.05.
        double clearance = Math.max(0.0, Math.max(0.0, gap) + rise);
        double distance = Math.abs(lowestAboveFoot) - clearance;
        // Written as a negated comparison so that NaN also returns 0.
        if (!(distance > 0.0)) {
            return 0f;
        }
        // A lowest point below the foot moves the body up; one above it moves it down.
        return lowestAboveFoot < 0 ? (float) distance : (float) -distance;
    }
}
