package de.synetra.propwash.content;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Tooltip state that common code reads and the client module supplies: whether shift is held and
 * how many tooltip lines fit on screen. Until the client wires its suppliers, shift reads as
 * released and the line count as unbounded.
 */
public final class TooltipShift {

    /** Whether shift is held. */
    public static volatile BooleanSupplier SHIFT = () -> false;

    /** How many tooltip lines fit on screen. */
    public static volatile IntSupplier LINES = () -> Integer.MAX_VALUE;

    /** Lines kept free for what the game itself appends below the tooltip. */
    public static final int RESERVED_LINES = 3;

    /**
     * Null means no override is set and both methods defer to the live suppliers.
     */
    private static volatile @Nullable Boolean override;

    private TooltipShift() {
    }

    /** True while tooltips show their full detail: the override if one is set, otherwise shift. */
    public static boolean down() {
        // Read the volatile once, so a concurrent override(null) cannot land between the null
        // check and the unboxing.
        Boolean forced = override;
        return forced != null ? forced : SHIFT.getAsBoolean();
    }

    /** How many tooltip lines the current screen can spare; unbounded while forced. */
    public static int lineBudget() {
        // Any override lifts the budget, including false. Otherwise LINES of 30 gives 27, and
        // LINES of 5 gives max(8, 2) = 8.
        if (override != null) return Integer.MAX_VALUE;
        // a floor of eight keeps a tiny window showing something instead of an empty tooltip
        return Math.max(8, LINES.getAsInt() - RESERVED_LINES);
    }

    /**
     * Forces {@link #down()} to {@code value} and lifts the line budget; {@code null} returns to
     * the live suppliers.
     */
    public static void override(@Nullable Boolean value) {
        override = value;
    }
}
