package de.synetra.propwash.sim;

import de.synetra.propwash.api.part.PropDefinition;

import java.util.Locale;

/**
 * How a propeller breaks, derived from two quantities of the prop itself: its {@code stiffness} and
 * its {@code durability}.
 *
 * <p>Brittleness rises with stiffness and is reduced by durability; the shatter share rises with
 * stiffness alone. Together they split the failure mass into bending, cracking and shattering.
 *
 * @param brittleness   0..1, share of the failure mass that is not pure bending.
 * @param shatter       0..1, share of that brittle mass that is catastrophic (blades detach entirely).
 */
public record PropFailure(double brittleness, double shatter) {

    /** Below this stiffness the prop is fully ductile, failure mass is all benign bending. */
    public static final double DUCTILE_STIFFNESS = 0.95;
    /** At this stiffness the prop is fully brittle (before the durability reduction). */
    public static final double BRITTLE_STIFFNESS = 1.2;
    /** Below this stiffness no brittle mass shatters at all. */
    public static final double SHATTER_FROM_STIFFNESS = 1.3;
    /** At this stiffness all brittle mass shatters. */
    public static final double SHATTER_FULL_STIFFNESS = 2.2;
    /** At or above this brittleness the mode reads as bends-or-cracks, below it as bends alone. */
    public static final double MIXED_FROM = 0.3;
    /** At or above this brittleness the mode reads as cracks. */
    public static final double CRACKS_FROM = 0.7;
    /** At or above this shatter share of the failure mass the mode reads as shatters. */
    public static final double SHATTERS_FROM = 0.5;

    /** The benign default: purely ductile, never cracks, never shatters. */
    public static final PropFailure DUCTILE = new PropFailure(0.0, 0.0);

    /**
     * Both shares are clamped into 0..1 here, with non-finite input read as 0, so every instance
     * keeps that range, including ones built directly.
     */
    public PropFailure {
        brittleness = unit(brittleness);
        shatter = unit(shatter);
    }

    /** Failure behavior of {@code prop}, from its stiffness and durability. */
    public static PropFailure of(PropDefinition prop) {
        return of(prop.stiffness(), prop.basics().durability());
    }

    /**
     * Failure behavior of a prop with the given stiffness factor and relative durability. A
     * non-positive or non-finite stiffness yields {@link #DUCTILE}; a higher durability lowers the
     * brittleness, but never below the shatter share.
     */
    public static PropFailure of(double stiffness, double durability) {
        // The negated comparison also sends NaN to DUCTILE; the finiteness check catches positive
        // infinity.
        if (!(stiffness > 0.0) || !Double.isFinite(stiffness)) {
            return DUCTILE;
        }
        // Durability that is non-positive or non-finite counts as 1, meaning no change. Durability
        // 4 gives tough 2 and halves the stiffness-driven brittleness. Durability 0.25 doubles it,
        // and the constructor then caps the result at 1.
        double tough = Double.isFinite(durability) && durability > 0.0 ? Math.sqrt(durability) : 1.0;
        double shatter = SimMath.smoothstep(SHATTER_FROM_STIFFNESS, SHATTER_FULL_STIFFNESS, stiffness);
        // Taking the max keeps brittleness at or above the shatter share. A prop at
        // SHATTER_FULL_STIFFNESS is therefore fully brittle however durable it is.
        double brittle = Math.max(shatter,
                SimMath.smoothstep(DUCTILE_STIFFNESS, BRITTLE_STIFFNESS, stiffness) / tough);
        return new PropFailure(brittle, shatter);
    }

    /** Share of failure mass that is pure ductile yield. */
    public double bendShare() {
        // The three shares always sum to 1: (1 - b) + b(1 - s) + b·s.
        return 1.0 - brittleness;
    }

    /** Share of failure mass that is a crack, wings still attached. */
    public double crackShare() {
        return brittleness * (1.0 - shatter);
    }

    /** Share of failure mass that is a catastrophic shatter, blades detach entirely. */
    public double shatterShare() {
        return brittleness * shatter;
    }

    /** The dominant physical outcome of breaking this prop. */
    public Mode mode() {
        // Shatter is checked first, so it wins over the brittleness bands. For example,
        // brittleness 0.8 and shatter 0.7 give a shatter share of 0.56, which reads as SHATTERS,
        // not CRACKS.
        if (shatterShare() >= SHATTERS_FROM) {
            return Mode.SHATTERS;
        }
        if (brittleness >= CRACKS_FROM) {
            return Mode.CRACKS;
        }
        if (brittleness >= MIXED_FROM) {
            return Mode.BENDS_OR_CRACKS;
        }
        return Mode.BENDS;
    }

    private static double unit(double value) {
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }

    /** Physical failure outcome of a prop. */
    public enum Mode {
        BENDS, BENDS_OR_CRACKS, CRACKS, SHATTERS;

        public String key() {
            // Locale.ROOT keeps the key the same under any default locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
