package de.synetra.propwash.sim;

/**
 * Reused report of a move request and its resolved outcome.
 *
 * <p>{@code requested*} are the requested displacements, {@code actual*} the resolved ones.
 * {@link #clear()} resets every field to its default.
 */
public final class MoveReport {
    public double requestedX;
    public double requestedY;
    public double requestedZ;
    public double actualX;
    public double actualY;
    public double actualZ;
    public boolean hitX;
    public boolean hitY;
    public boolean hitZ;
    /** Velocity at impact; NaN when not reported. */
    public double impactVelocityX = Double.NaN;
    public double impactVelocityY = Double.NaN;
    public double impactVelocityZ = Double.NaN;
    /** Surface grip (default 1.0) and restitution ({@code -1} when not reported). */
    public double surfaceGrip = 1.0;
    public double surfaceRestitution = -1.0;

    /** Gap to the supporting surface and the contact normal; NaN when not reported. */
    public double supportGap = Double.NaN;
    public double contactNormalX = Double.NaN;
    public double contactNormalY = Double.NaN;
    public double contactNormalZ = Double.NaN;

    /**
     * Must reset every field to its initializer value. A field left out here would carry its value
     * into the next reuse.
     */
    public void clear() {
        requestedX = 0.0;
        requestedY = 0.0;
        requestedZ = 0.0;
        actualX = 0.0;
        actualY = 0.0;
        actualZ = 0.0;
        hitX = false;
        hitY = false;
        hitZ = false;
        impactVelocityX = Double.NaN;
        impactVelocityY = Double.NaN;
        impactVelocityZ = Double.NaN;
        surfaceGrip = 1.0;
        surfaceRestitution = -1.0;
        supportGap = Double.NaN;
        contactNormalX = Double.NaN;
        contactNormalY = Double.NaN;
        contactNormalZ = Double.NaN;
    }

    /** True when all components of the contact normal have been reported. */
    public boolean obliqueContact() {
        // If one component is NaN or infinite, the contact is not oblique.
        return Double.isFinite(contactNormalX)
                && Double.isFinite(contactNormalY)
                && Double.isFinite(contactNormalZ);
    }
}
