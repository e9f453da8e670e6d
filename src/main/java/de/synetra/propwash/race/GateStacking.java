package de.synetra.propwash.race;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure rules for stacking gates on one another in columns: where an upper gate seats on a lower one, which
 * stacks are refused, and how columns are found in a list of gates.
 */
public final class GateStacking {

    private GateStacking() {}

    /** The most gates one column may carry. */
    public static final int MAX_STACK = 4;

    /** Tolerance for position comparisons. */
    public static final double EPSILON = 1.0e-3;

    /** Why a stack placement is refused; {@link #NONE} means it is allowed. */
    public enum Refusal { NONE, TOO_WIDE, TOO_HIGH }

    /**
     * A gate's base condition: whether it keeps its bottom bar and its feet.
     */
    public enum Base {
        /** Keeps both its bottom bar and its feet. */
        BAR,
        /** Keeps its feet but no bottom bar. */
        LEGS,
        /** Rests on another gate: neither bottom bar nor feet. */
        STACKED,
        /** Keeps its bottom bar but no feet. */
        MOUNTED;

        /** Derive the base condition from whether a gate sits beneath and/or above this one. */
        public static Base of(boolean hasBelow, boolean hasAbove) {
            // Never yields MOUNTED. A gate below takes precedence over one above.
            return hasBelow ? STACKED : hasAbove ? LEGS : BAR;
        }

        /** Whether this gate keeps a bottom bar. */
        public boolean bottomBar() {
            return this == BAR || this == MOUNTED;
        }

        /** Whether this gate keeps its feet. */
        public boolean feet() {
            return this == BAR || this == LEGS;
        }
    }

    /**
     * The base condition of a placed gate from the gate alone: a tilted gate is {@code MOUNTED}, any other takes
     * its mount's base.
     */
    public static Base placedBase(GateGeometry gate) {
        return gate.tilted() ? Base.MOUNTED : gate.mount().base();
    }

    /** The y at which a gate stacked on {@code lower} sits: the underside of its top bar. */
    public static double seat(GateGeometry lower) {
        // The upper gate's bottom starts at the underside of the lower gate's top bar, one frame
        // below its top. Example: height 4 and frame 0.5 at y 64 seat at 67.5.
        return lower.y() + lower.height() - lower.frame();
    }

    /**
     * Whether a gate takes part in stacking at all: a gate on a stackable mount that is not tilted.
     */
    public static boolean stackable(GateGeometry gate) {
        return gate.gate() && gate.mount().stackable() && !gate.tilted();
    }

    /**
     * Whether two gates line up for stacking: both {@link #stackable}, at the same x/z, and facing the same or
     * the opposite way (within a degree).
     */
    public static boolean sameColumn(GateGeometry a, GateGeometry b) {
        if (!stackable(a) || !stackable(b)) return false;
        if (Math.abs(a.x() - b.x()) > EPSILON || Math.abs(a.z() - b.z()) > EPSILON) return false;
        // With a tilt yaw on either gate, the raw headings are compared; otherwise the snapped
        // yaws are.
        if (a.tilt().yaw() != 0f || b.tilt().yaw() != 0f) {
            // Taken modulo 180, so opposite headings match. Headings 10 and 190 give 0; 0 and
            // 359.5 give 179.5.
            float delta = Math.abs(a.heading() - b.heading()) % 180f;
            return delta < 1f || delta > 179f;
        }
        float da = Math.abs(GateGeometry.snapYaw(a.yawDegrees()) - GateGeometry.snapYaw(b.yawDegrees()));
        return da < 1f || Math.abs(da - 180f) < 1f;
    }

    /** Whether {@code upper} rests on {@code lower}: in its column and at its seat. */
    public static boolean restsOn(GateGeometry upper, GateGeometry lower) {
        return sameColumn(upper, lower) && Math.abs(upper.y() - seat(lower)) < EPSILON;
    }

    /**
     * Whether an upper gate of width {@code upperOpening} may seat on a lower one of width
     * {@code lowerOpening}: it must be no wider.
     */
    public static boolean fits(double upperOpening, double lowerOpening) {
        // The upper gate may be wider by up to EPSILON, 0.001, and still fit.
        return upperOpening <= lowerOpening + EPSILON;
    }

    /**
     * The yaw a stacked gate takes: the lower gate's snapped yaw, or its reverse when the player's snapped yaw
     * matches that reverse.
     *
     * @param lowerYaw   the yaw of the gate being stacked on.
     * @param wandYaw    the yaw the player aims at.
     */
    public static float stackYaw(float lowerYaw, float wandYaw) {
        // Snap both so float drift never blocks the reverse match.
        float lower = GateGeometry.snapYaw(lowerYaw);
        float wand = GateGeometry.snapYaw(wandYaw);
        // The reverse of lower, re-snapped so it compares on the same grid as wand.
        float perpendicular = GateGeometry.snapYaw(lower + 180f);
        return Math.abs(wand - perpendicular) < 1f ? perpendicular : lower;
    }

    /**
     * Build the gate that stacks on {@code lowerTop} (the column top): same x/z, seated at {@link #seat}, with
     * the given size and snapped yaw. A tilt yaw of the lower gate is carried over, without pitch or roll.
     *
     * @param playerYaw the yaw for the new gate.
     */
    public static GateGeometry stackOn(GateGeometry lowerTop, GateSize size, float playerYaw) {
        GateGeometry upper = GateGeometry.of(
                lowerTop.x(), seat(lowerTop), lowerTop.z(),
                GateGeometry.snapYaw(playerYaw), size);
        float yaw = lowerTop.tilt().yaw();
        // Only the yaw is carried over, so the new tilt has tilted() false.
        return yaw == 0f ? upper : upper.withTilt(new GateTilt(yaw, 0f, 0f));
    }

    /**
     * Check a gate of {@code size} to be stacked on {@code lowerTop} in a column of {@code stackSize} gates: it is
     * refused when wider than the gate it lands on ({@link Refusal#TOO_WIDE}) or when the column is already at
     * {@link #MAX_STACK} ({@link Refusal#TOO_HIGH}).
     */
    public static Refusal check(GateGeometry lowerTop, int stackSize, GateSize size) {
        // The width is checked first, so a too-wide gate on a full column reports TOO_WIDE.
        if (!fits(size.width(), lowerTop.width())) return Refusal.TOO_WIDE;
        // stackSize is the column as it stands: with 4 gates already stacked, a fifth is refused.
        if (stackSize >= MAX_STACK) return Refusal.TOO_HIGH;
        return Refusal.NONE;
    }

    // ---- Column analysis over a list of gates ----

    /** The gate resting directly on {@code index}, or {@code -1}. */
    public static int above(List<GateGeometry> gates, int index) {
        GateGeometry lower = gates.get(index);
        for (int i = 0; i < gates.size(); i++) {
            // The first match in list order wins if several gates rest on the same lower gate.
            if (i != index && restsOn(gates.get(i), lower)) return i;
        }
        return -1;
    }

    /** The gate {@code index} rests directly on, or {@code -1}. */
    public static int below(List<GateGeometry> gates, int index) {
        GateGeometry upper = gates.get(index);
        for (int i = 0; i < gates.size(); i++) {
            if (i != index && restsOn(upper, gates.get(i))) return i;
        }
        return -1;
    }

    /**
     * The whole column containing {@code index}, bottom gate first. Both walks are bounded so a malformed pile
     * cannot loop.
     */
    public static List<Integer> column(List<GateGeometry> gates, int index) {
        int bottom = index;
        // The walk is capped at gates.size() steps, and it stops on returning to index, so a cycle
        // ends.
        for (int guard = 0; guard < gates.size(); guard++) {
            int below = below(gates, bottom);
            if (below < 0 || below == index) break;
            bottom = below;
        }
        java.util.List<Integer> column = new java.util.ArrayList<>();
        int current = bottom;
        // Stops at a repeated index or once the column holds as many entries as the list.
        while (current >= 0 && !column.contains(current) && column.size() < gates.size()) {
            column.add(current);
            current = above(gates, current);
        }
        return column;
    }

    /**
     * The base condition of {@code index} among the given gates. Pole gates defer to {@link GatePoles} with
     * whether they rest on another gate; tilted gates are {@code MOUNTED}; gates on non-stackable mounts take
     * their mount's base; the rest depend on whether a gate sits beneath and/or above them.
     */
    public static Base base(List<GateGeometry> course, int index) {
        GateGeometry gate = course.get(index);
        if (GatePoles.pole(gate)) {
            boolean onSomething = false;
            // The loop ends at the first gate this pole rests on.
            for (int i = 0; i < course.size() && !onSomething; i++) {
                onSomething = i != index && GatePoles.restsOn(gate, course.get(i));
            }
            return GatePoles.base(gate.mount(), onSomething);
        }
        if (gate.tilted()) return Base.MOUNTED;
        if (!gate.mount().stackable()) return gate.mount().base();
        boolean hasBelow = below(course, index) >= 0;
        boolean hasAbove = above(course, index) >= 0;
        return Base.of(hasBelow, hasAbove);
    }

    /** The index of the topmost gate of {@code index}'s column. */
    public static int top(List<GateGeometry> course, int index) {
        List<Integer> column = column(course, index);
        // Never empty: the column always starts with its bottom gate.
        return column.get(column.size() - 1);
    }

    /**
     * One gate that must drop after a removal: its index and its new {@code y}.
     */
    public record Drop(int index, double y) {}

    /**
     * The gates that drop when {@code course[removed]} is removed: walking up its column, the first takes the
     * removed gate's y and each next one seats on the one before.
     */
    public static List<Drop> afterRemoval(List<GateGeometry> course, int removed) {
        List<Drop> drops = new ArrayList<>();
        GateGeometry gone = course.get(removed);
        // The first gate above takes the removed gate's y.
        double support = gone.y();
        int current = above(course, removed);
        List<Integer> seen = new ArrayList<>();
        // seen stops a cycle. above() still follows the current positions, including the removed
        // gate.
        while (current >= 0 && !seen.contains(current)) {
            seen.add(current);
            GateGeometry gate = course.get(current);
            drops.add(new Drop(current, support));
            // The same rise as seat. Example: removed at y 64, a height-4, frame-0.5 gate drops to
            // 64, and the next gate seats at 67.5.
            support += gate.height() - gate.frame();
            current = above(course, current);
        }
        return drops;
    }
}
