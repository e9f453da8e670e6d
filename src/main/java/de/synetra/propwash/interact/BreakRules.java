package de.synetra.propwash.interact;

import de.synetra.propwash.race.FreeformRegion;

/**
 * Pure decisions for the drone-breaks-blocks rule, taking plain facts so they can be tested without a world.
 */
public final class BreakRules {

    /**
     * Maximum block breaks per second, per drone.
     */
    public static final int BREAKS_PER_SECOND = 20;

    /**
     * Radius, in blocks, around a protection refusal that is remembered.
     */
    public static final double PROTECTED_RADIUS = 24.0;

    /**
     * How long a protection refusal is remembered, in ticks: two minutes.
     */
    public static final int PROTECTED_MEMORY_TICKS = 2 * 60 * 20;

    /**
     * How long any other refusal is remembered, in ticks: ten seconds.
     */
    public static final int BLOCK_MEMORY_TICKS = 10 * 20;

    private BreakRules() {
    }

    /**
     * byId resolves ordinals, so reordering or inserting constants changes what a stored or sent
     * id means.
     */
    public enum Outcome {
        /** The block breaks. */
        BREAK,
        /** The rule is off. */
        RULE_OFF,
        /** The block is not breakable by the drone at all. */
        NOT_BREAKABLE,
        /** The drone has broken too many blocks this second. */
        BUDGET,
        /** Denied: the drone is not close enough to the block. */
        TOO_FAR,
        /** Denied: not enough kinetic energy to break this block. */
        TOO_WEAK,
        /** Denied, announced: the block is part of a course gate's frame. */
        COURSE,
        /** Denied, announced: the pilot's game mode may not alter the world. */
        GAME_MODE,
        /** Denied, announced: this pilot may not break this block. */
        PROTECTED;

        /** Values indexed by ordinal, resolved once. */
        private static final Outcome[] VALUES = values();

        /**
         * Resolves an ordinal, falling back to {@link #PROTECTED} for unknown ones.
         */
        public static Outcome byId(int id) {
            // Unknown ids become PROTECTED, the outcome that is told and remembered longest.
            return id >= 0 && id < VALUES.length ? VALUES[id] : PROTECTED;
        }

        /**
         * Whether the pilot is told about this outcome.
         */
        public boolean told() {
            return this == PROTECTED || this == COURSE || this == GAME_MODE;
        }

        public String messageKey() {
            return switch (this) {
                case COURSE -> "propwash.interact.break.denied.course";
                case GAME_MODE -> "propwash.interact.break.denied.game_mode";
                // Only the told outcomes have their own key. Every other outcome also lands on the
                // protection key, so this is meaningful only when told() holds.
                default -> "propwash.interact.break.denied.protected";
            };
        }
    }

    /**
     * Rules on one block: the first gate that fails decides the outcome.
     */
    public static Outcome decide(boolean ruleEnabled, boolean breakable, boolean withinBudget,
                                 boolean withinReach, boolean strongEnough, boolean courseFrame, boolean gameModeRestricted,
                                 boolean mayInteract) {
        // The silent refusals come first, so the pilot is told about a course frame, game mode or
        // protection only for a block the drone could otherwise break.
        if (!ruleEnabled) return Outcome.RULE_OFF;
        if (!breakable) return Outcome.NOT_BREAKABLE;
        if (!withinBudget) return Outcome.BUDGET;
        if (!withinReach) return Outcome.TOO_FAR;
        if (!strongEnough) return Outcome.TOO_WEAK;
        // Course frames are checked before game mode and protection.
        if (courseFrame) return Outcome.COURSE;
        if (gameModeRestricted) return Outcome.GAME_MODE;
        if (!mayInteract) return Outcome.PROTECTED;
        return Outcome.BREAK;
    }

    /**
     * Whether a cell lies just outside the region next to one of its cells: the border ring around a freeform gate's aperture. Cell coordinates are relative to the gate's minimum ({@code FreeformBlocks.minA} and {@code FreeformBlocks.minB} already subtracted).
     *
     * @param a a cell along the field's {@link FreeformRegion#aAxis}
     * @param b a cell along the field's {@link FreeformRegion#bAxis}
     */
    public static boolean frame(FreeformRegion region, int a, int b) {
        // Only the four edge neighbours count. With a region of the single cell (0,0), cell (1,0)
        // is frame but (1,1) is not. A null region has no frame.
        return region != null && !region.contains(a, b)
                && (region.contains(a - 1, b) || region.contains(a + 1, b)
                || region.contains(a, b - 1) || region.contains(a, b + 1));
    }

    /**
     * How long, in ticks, a refused block is remembered.
     *
     * @param outcome why it was refused
     */
    public static int memoryTicks(Outcome outcome) {
        // That is 2400 ticks for a protection refusal and 200 ticks for any other.
        return outcome == Outcome.PROTECTED ? PROTECTED_MEMORY_TICKS : BLOCK_MEMORY_TICKS;
    }

    /**
     * How far, in blocks, around a refused block the memory reaches; only a protection refusal has a radius.
     *
     * @param outcome why the block was refused
     */
    public static double memoryRadius(Outcome outcome) {
        return outcome == Outcome.PROTECTED ? PROTECTED_RADIUS : 0.0;
    }

}
