package de.synetra.propwash.ui;

/**
 * Decides whether the configurator may open while flying: an armed aircraft
 * being piloted must be on the ground, and then is disarmed first if that is
 * possible.
 */
public final class ConfiguratorSafety {
    private ConfiguratorSafety() {
    }

    /**
     * Outcome of an open request. {@code OPEN} and {@code DISARM_THEN_OPEN}
     * open the configurator; the refusals keep it closed.
     */
    public enum Decision {
        OPEN,
        DISARM_THEN_OPEN,
        REFUSE_AIRBORNE,
        REFUSE_ARMED;

        /** True when the configurator may open. */
        public boolean opens() {
            return this == OPEN || this == DISARM_THEN_OPEN;
        }
    }

    /**
     * @param piloting the player is piloting the aircraft
     * @param armed the aircraft is armed
     * @param grounded the aircraft is on the ground
     * @param canForceDisarm a forced disarm can be sent
     */
    public static Decision decide(boolean piloting, boolean armed, boolean grounded, boolean canForceDisarm) {
        // Only a piloted, armed aircraft is restricted; anything else opens.
        if (piloting && armed) {
            // Airborne is checked first, so a forced disarm is never requested in the air.
            if (!grounded) {
                return Decision.REFUSE_AIRBORNE;
            }
            // On the ground, opening depends on a forced disarm being possible.
            return canForceDisarm ? Decision.DISARM_THEN_OPEN : Decision.REFUSE_ARMED;
        }
        return Decision.OPEN;
    }

    /** Whether an armed aircraft must be disarmed because the configurator is open while piloting. */
    public static boolean lockoutDisarm(boolean configuratorOpen, boolean piloting, boolean armed) {
        return configuratorOpen && piloting && armed;
    }
}
