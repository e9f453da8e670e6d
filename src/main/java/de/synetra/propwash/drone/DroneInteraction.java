package de.synetra.propwash.drone;

/**
 * Right-clicking the drone, boiled down to what it does: a <em>pure</em> resolver from the
 * interaction context to one action - no MC types, no entity, no side effects.
 * {@link DroneInteractions} fills the context in and applies the action.
 *
 * <p>The table, top rule wins:
 *
 * <ul>
 *   <li><b>Shift</b>: a locked battery is reported; a held battery quick-swaps if it fits the
 *       frame and is rejected otherwise; anything else opens the service menu.</li>
 *   <li><b>Empty hand</b>: occupied if another player pilots the craft, nothing if you pilot it
 *       yourself, otherwise the drone is picked up.</li>
 *   <li><b>Remote</b>: occupied if another player pilots the craft, otherwise it binds.</li>
 *   <li><b>Goggles</b> are checked against the craft's video system.</li>
 *   <li><b>Battery</b> and <b>prop</b> give a hint.</li>
 *   <li><b>Coating</b>: occupied if another player pilots the craft, otherwise it coats.</li>
 *   <li>Any other item passes through to its normal use.</li>
 * </ul>
 */
public final class DroneInteraction {
    /** What the player is holding, classified once from the stack (see {@link DroneInteractions#kindOf}). */
    public enum HeldKind {
        /**
         * Classification order lives in DroneInteractions.kindOf, not in this enum's order.
         */
        EMPTY, REMOTE, GOGGLES, BATTERY, PROP, COATING, OTHER
    }

    /** The single thing a right-click does. */
    public enum Action {
        /** Not ours: the held item is used as usual. */
        PASS,
        /** Bind the held remote to this drone. */
        BIND_REMOTE,
        /** Check the held goggles against this drone. */
        CHECK_GOGGLES,
        /** Shift with a battery that fits: swap it in, give the old one back. */
        QUICK_SWAP,
        /** Shift with a battery that does not fit: say so. */
        REJECT_BATTERY,
        /** Non-shift with a battery: show a hint. */
        HINT_BATTERY,
        /** Non-shift with a prop: show a hint. */
        HINT_PROPS,
        /** Open the drone's service menu. */
        OPEN_SERVICE_MENU,
        /** Shift on a drone whose battery is locked. */
        LOCKED,
        /** Pick the drone up ({@link DronePiloting#pickUp}). */
        PICK_UP,
        /** Someone else is piloting it. */
        OCCUPIED,
        /** Coat the craft with the held spray. */
        COAT
    }

    private DroneInteraction() {
    }

    /**
     * The matrix, top to bottom. {@code heldFits} says whether the held battery fits the drone's
     * frame, already resolved by the caller.
     */
    public static Action resolve(HeldKind held, boolean sneaking, boolean pilotedByOther, boolean pilotedBySelf, boolean locked, boolean heldFits) {
        // Shift: the craft menu. A locked battery blocks everything here.
        if (sneaking) {
            if (locked) {
                return Action.LOCKED;
            }
            if (held == HeldKind.BATTERY) {
                // heldFits is only consulted here. For any other held kind it is ignored.
                return heldFits ? Action.QUICK_SWAP : Action.REJECT_BATTERY;
            }
            return Action.OPEN_SERVICE_MENU;
        }
        // The switch is exhaustive over HeldKind, so a new kind must get a case here. Another
        // pilot blocks empty hand, remote and coating, but not goggles or hints.
        return switch (held) {
            case EMPTY -> pilotedByOther ? Action.OCCUPIED
                    : pilotedBySelf ? Action.PASS // already flying your own craft
                    : Action.PICK_UP;
            case REMOTE -> pilotedByOther ? Action.OCCUPIED : Action.BIND_REMOTE;
            case GOGGLES -> Action.CHECK_GOGGLES;
            case BATTERY -> Action.HINT_BATTERY;
            case PROP -> Action.HINT_PROPS;
            case COATING -> pilotedByOther ? Action.OCCUPIED : Action.COAT;
            case OTHER -> Action.PASS;
        };
    }
}
