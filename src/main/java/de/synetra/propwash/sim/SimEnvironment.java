package de.synetra.propwash.sim;

/**
 * External physical context for one physics step.
 */
public final class SimEnvironment {
    /** Distance to the ground; positive infinity when there is none. */
    public double groundDistance = Double.POSITIVE_INFINITY;
    /** Distance to the nearest collision surface; NaN when unknown. */
    public double solidDistance = Double.NaN;
    public double windX;
    public double windY;
    public double windZ;
    public double gustIntensity;
    public double airDensity = 1.225;
    public double ambientTempC = 20.0;
    public Fluid fluid = Fluid.NONE;
    public double skyView = 1.0;
    /**
     * Final field: copyTo fills the destination's own SnagField instead of sharing this one.
     */
    public final SnagField snag = new SnagField();
    public double waterSurface = Double.NEGATIVE_INFINITY;

    /**
     * Every field must be listed here, or copies silently keep stale values for it.
     */
    public void copyTo(SimEnvironment dst) {
        dst.groundDistance = groundDistance;
        dst.solidDistance = solidDistance;
        dst.windX = windX;
        dst.windY = windY;
        dst.windZ = windZ;
        dst.gustIntensity = gustIntensity;
        dst.airDensity = airDensity;
        dst.ambientTempC = ambientTempC;
        dst.fluid = fluid;
        dst.skyView = skyView;
        snag.copyTo(dst.snag);
        dst.waterSurface = waterSurface;
    }
}
