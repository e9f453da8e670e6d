/*
 * Holds the tunable gains, climb rate, deadbands and satellite threshold for altitude and position
 * hold as public mutable fields; copy gives an independent duplicate and sanitize brings each
 * numeric field back into its allowed range.
 */
package de.synetra.propwash.sim;

/** Editable altitude and position hold settings. */
public final class HoldSettings {
    public double altP = 50, altI = 30, altD = 40;
    public double climbRateCms = 150, throttleDeadbandPercent = 10;
    public boolean midThrottle = false;
    public double posP = 30, posI = 20, posD = 40;
    public double posMaxAngleDeg = 20, stickDeadbandPercent = 8, minSatellites = 8;

    /**
     * Copies all twelve fields, so a new field must also be added here or copies will carry its
     * initial value instead.
     */
    public HoldSettings copy() {
        HoldSettings c = new HoldSettings();
        c.altP = altP; c.altI = altI; c.altD = altD;
        c.climbRateCms = climbRateCms; c.throttleDeadbandPercent = throttleDeadbandPercent;
        c.midThrottle = midThrottle;
        c.posP = posP; c.posI = posI; c.posD = posD;
        c.posMaxAngleDeg = posMaxAngleDeg; c.stickDeadbandPercent = stickDeadbandPercent;
        c.minSatellites = minSatellites;
        return c;
    }

    /**
     * Each fallback argument matches the field's initial value; midThrottle is boolean and left as
     * is, and minSatellites is rounded to a whole count after sanitizing.
     */
    public void sanitize() {
        altP = SimMath.sanitize(altP, 0, 200, 50); altI = SimMath.sanitize(altI, 0, 200, 30);
        altD = SimMath.sanitize(altD, 0, 200, 40);
        climbRateCms = SimMath.sanitize(climbRateCms, 20, 1000, 150);
        throttleDeadbandPercent = SimMath.sanitize(throttleDeadbandPercent, 2, 40, 10);
        posP = SimMath.sanitize(posP, 0, 200, 30); posI = SimMath.sanitize(posI, 0, 200, 20);
        posD = SimMath.sanitize(posD, 0, 200, 40);
        posMaxAngleDeg = SimMath.sanitize(posMaxAngleDeg, 5, 45, 20);
        stickDeadbandPercent = SimMath.sanitize(stickDeadbandPercent, 2, 30, 8);
        minSatellites = Math.round(SimMath.sanitize(minSatellites, 5, 12, 8));
    }
}
