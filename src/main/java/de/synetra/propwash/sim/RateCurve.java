package de.synetra.propwash.sim;

/**
 * One axis's rate curve: its interpretation depends on the active {@link RatesType}.
 *
 * <p>{@link RatesType#BETAFLIGHT} uses {@code rcRate}/{@code rcExpo}/{@code superRate}; {@link
 * RatesType#ACTUAL} uses {@code centerRateDps}/{@code maxRateDps}/{@code actualExpo}. Fields the
 * selected type does not use are held but ignored, so toggling the type never loses a setting.
 */
public final class RateCurve {

    /** Betaflight: classic rate scale (rc_rate). */
    public double rcRate = 1.0;
    /** Betaflight: super rate factor, 0..0.99. */
    public double superRate = 0.7;
    /** Betaflight: expo shaping the mid-stick region, 0..1. */
    public double rcExpo = 0.0;

    /** ACTUAL: rotational rate at mid-stick (degrees per second). */
    public double centerRateDps = 70.0;
    /** ACTUAL: maximum rotational rate at full stick (degrees per second). */
    public double maxRateDps = 670.0;
    /** ACTUAL: expo, 0..1. */
    public double actualExpo = 0.0;

    /** Independent deep copy (all fields are primitives). */
    public RateCurve copy() {
        // Every field is copied, so a new field must be added here or copies silently lose it.
        RateCurve c = new RateCurve();
        c.rcRate = rcRate;
        c.superRate = superRate;
        c.rcExpo = rcExpo;
        c.centerRateDps = centerRateDps;
        c.maxRateDps = maxRateDps;
        c.actualExpo = actualExpo;
        return c;
    }

    /** Clamps every field into its valid range (total, non-throwing). */
    public void sanitize() {
        // The valid ranges are: rcRate 0.01..2.55, superRate 0..0.99, expo 0..1, and center 10 dps
        // up to the rate limit. A superRate of at most 0.99 keeps 1 - |x|·superRate at 0.01 or
        // more.
        rcRate = SimMath.sanitize(rcRate, 0.01, 2.55, 1.0);
        superRate = SimMath.sanitize(superRate, 0.0, 0.99, 0.7);
        rcExpo = SimMath.sanitize(rcExpo, 0.0, 1.0, 0.0);
        centerRateDps = SimMath.sanitize(centerRateDps, 10.0, RateCurves.RATE_LIMIT_DPS, 70.0);
        // This must follow the center sanitize, because its lower bound is the already-clamped
        // centerRateDps. The fallback max(670, center) keeps the default inside that bound.
        maxRateDps = SimMath.sanitize(maxRateDps, centerRateDps, RateCurves.RATE_LIMIT_DPS,
                Math.max(670.0, centerRateDps));
        actualExpo = SimMath.sanitize(actualExpo, 0.0, 1.0, 0.0);
    }
}
