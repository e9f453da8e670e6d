package de.synetra.propwash.sim;

/**
 * Mathematical model interpreting a {@link RateCurve}'s fields. Both convert a normalized stick
 * position (-1..+1) to a rate in degrees per second: see {@link RateCurves#rateDps}.
 */
public enum RatesType {

    /** Betaflight classic: {@code rcRate}/{@code rcExpo}/{@code superRate}. */
    BETAFLIGHT,

    /** Actual rates: {@code centerRateDps}/{@code maxRateDps}/{@code actualExpo}. */
    ACTUAL
}
