package de.synetra.propwash.interact;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Kennzahlen des Greifers.
 */
public final class GripperSpec {

    private GripperSpec() {
    }

    /** Obergrenze der Zuladung in Gramm. */
    public static final double MAX_PAYLOAD_GRAMS = 400.0;

    public static final int MAX_STACKS = 4;

    /** Anteil des Reserveschubs, der als Zuladung nutzbar ist. */
    public static final double RESERVE_SHARE = 0.5;

    /** Mindestverhältnis von Schub zu Gewicht im beladenen Zustand. */
    public static final double MIN_LOADED_THRUST_RATIO = 1.3;

    public static final double REACH_SIDE = 0.6;
    public static final double REACH_DOWN = 0.9;
    public static final double REACH_UP = 0.25;

    public static final double MASS_STEP_GRAMS = 5.0;

    public static final int PICKUP_INTERVAL_TICKS = 4;
    public static final int RELEASE_AFTER_DISARMED_TICKS = 10;
    /**
     * 1200 ticks, one minute at 20 ticks per second.
     */
    public static final int RELEASED_IGNORE_TICKS = 20 * 60;
    public static final double REGRAB_DISTANCE = 1.5;

    /** Maximale Schachteltiefe von Behältern. */
    public static final int MAX_NESTING = 4;

    /**
     * Zuladung aus Masse und maximalem Schub: höchstens der nutzbare Anteil des
     * Reserveschubs und nur so viel, dass beladen noch
     * {@link #MIN_LOADED_THRUST_RATIO} erreicht wird. Auf ganze Gramm abgerundet
     * und bei {@link #MAX_PAYLOAD_GRAMS} gedeckelt.
     */
    public static double capacityGrams(double massGrams, double maxThrustGrams) {
        return capacityGrams(massGrams, maxThrustGrams, 1.0);
    }

    /** Wie {@link #capacityGrams(double, double)}, mit skalierter Schwerkraft; ungültige Werte ergeben 0. */
    public static double capacityGrams(double massGrams, double maxThrustGrams,
            double gravityScale) {
        if (!Double.isFinite(massGrams) || !Double.isFinite(maxThrustGrams)
                || gravityScale < 0 || !Double.isFinite(gravityScale)) {
            return 0.0;
        }
        // Schwerkraft im Nenner auf 0,01 begrenzen, sonst Division durch null
        double gravity = Math.max(gravityScale, 0.01);
        // Thrust at or below mass leaves no reserve, so the share is 0.
        double share = RESERVE_SHARE * Math.max(0.0, maxThrustGrams - massGrams);
        // With mass 500, thrust 1500 and gravity 1, share is 500 and loaded is about 653.8. The
        // floor of the minimum is 500, which is then capped at 400.
        double loaded = maxThrustGrams / (MIN_LOADED_THRUST_RATIO * gravity) - massGrams;
        return Math.max(0.0, Math.min(MAX_PAYLOAD_GRAMS, Math.floor(Math.min(share, loaded))));
    }

    /** Nur freie oder dem Piloten zugewiesene Gegenstände gehören dem Greifer. */
    public static boolean mayTake(@Nullable UUID target, @Nullable UUID pilot) {
        // A null target is free for anyone. A set target with a null pilot is refused.
        return target == null || target.equals(pilot);
    }

    /** Weit genug vom Abwurfpunkt, um wieder gegriffen zu werden: waagrecht oder senkrecht mindestens {@link #REGRAB_DISTANCE}. */
    public static boolean awayFromDrop(double dx, double dy, double dz) {
        // Either distance is enough. The horizontal check compares squares to avoid a square root.
        return dx * dx + dz * dz >= REGRAB_DISTANCE * REGRAB_DISTANCE
                || Math.abs(dy) >= REGRAB_DISTANCE;
    }

    /**
     * Last auf {@link #MASS_STEP_GRAMS}-Stufen gerundet, mindestens eine Stufe.
     * Ungültige oder leere Last ergibt 0.
     */
    public static long massStep(double payloadGrams) {
        if (!Double.isFinite(payloadGrams) || payloadGrams <= 0.0) {
            return 0L;
        }
        // Rounds half up. 12.5 g gives 3 steps, which is 15 g. 2 g gives 0 steps, raised to 1
        // step, which is 5 g.
        long steps = Math.round(payloadGrams / MASS_STEP_GRAMS);
        return Math.max(1L, steps) * (long) MASS_STEP_GRAMS;
    }
}
