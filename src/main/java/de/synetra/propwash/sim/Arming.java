/*
 * Keeps mutable arm state (flags, substep counters, failsafe stage and the last disarm reason) and
 * checks whether arming is allowed. The static checks return an int mask of ArmBlocker bits. Each
 * variant adds its own throttle and attitude tests for normal, 3D or turtle arming, then ORs in
 * the checks all three share. A mask of 0 means none of the checked conditions blocks arming.
 */
package de.synetra.propwash.sim;

/** Arm-Zustand und Pruefung der Arm-Bedingungen. */
final class Arming {
    /** Sperrzeit nach einem Crash [s]. */
    static final double CRASH_COOLDOWN_S = 1.0;
    /** Dauer eines Neustarts [s]. */
    static final double REBOOT_S = 0.5;
    /**
     * Compared with <=, so a charge of exactly 0.03 already blocks arming as PACK_DEPLETED.
     */
    static final double BATTERY_EMPTY_SOC = 0.03;

    boolean armed;
    boolean pendingSwitchCheck = true;
    /** Arm-Schalter muss erst zurueckgesetzt werden, bevor er wieder zaehlt. */
    boolean switchNeedsReset;
    boolean lastSwitch;
    long crashCooldownSubsteps;
    long rebootSubsteps;
    long linkLostSubsteps;
    long landingSubsteps;
    int failsafeStage;
    int blockers;
    boolean turtle;
    boolean turtleDone;
    DisarmReason lastDisarmReason = DisarmReason.NONE;

    /**
     * Leaves crashCooldownSubsteps, rebootSubsteps, blockers, lastSwitch and lastDisarmReason at
     * their current values; only the fields assigned below change.
     */
    void reset() {
        armed = false;
        switchNeedsReset = false;
        pendingSwitchCheck = true;
        linkLostSubsteps = 0L;
        landingSubsteps = 0L;
        failsafeStage = 0;
        turtle = false;
        turtleDone = false;
    }

    /** Bitmaske der verletzten Arm-Bedingungen (siehe {@link ArmBlocker}). */
    static int conditions(PilotInput in, FlightControllerConfig cfg, double tiltDeg,
                          double soc, boolean buildable, boolean crashCooldown,
                          boolean rebooting, Fluid fluid) {
        // Passes hardwareFault as false, so HARDWARE_FAULT is never set through this overload.
        return conditions(in, cfg, tiltDeg, soc, buildable, crashCooldown, rebooting, fluid, false);
    }

    static int conditions(PilotInput in, FlightControllerConfig cfg, double tiltDeg,
                          double soc, boolean buildable, boolean crashCooldown,
                          boolean rebooting, Fluid fluid, boolean hardwareFault) {
        int mask = 0;
        // Strict greater-than, so a throttle exactly at armThrottleMax still passes.
        if (in.throttle > cfg.armThrottleMax) mask |= ArmBlocker.THROTTLE_NOT_LOW.bit();
        if (tiltDeg > cfg.armMaxTiltDeg) mask |= ArmBlocker.TILTED.bit();
        return mask | common(in, soc, buildable, crashCooldown, rebooting, fluid, hardwareFault);
    }

    static int conditions3d(PilotInput in, FlightControllerConfig cfg, double tiltDeg,
                            double soc, boolean buildable, boolean crashCooldown,
                            boolean rebooting, Fluid fluid, boolean hardwareFault) {
        int mask = 0;
        // Example: with deadband 0.05, a throttle of 0.58 is 0.08 from centre and blocks, while
        // 0.54 passes.
        if (Math.abs(in.throttle - 0.5) > cfg.deadband3d) {
            mask |= ArmBlocker.THROTTLE_NOT_CENTERED.bit();
        }
        // Blocks only the band between the limit and its mirror at 180 minus the limit, so
        // near-level and near-inverted both pass. Example with limit 25: tilt 90 blocks, while
        // tilt 170 passes because it is not below 155.
        if (tiltDeg > cfg.armMaxTiltDeg && tiltDeg < 180.0 - cfg.armMaxTiltDeg) {
            mask |= ArmBlocker.TILTED.bit();
        }
        return mask | common(in, soc, buildable, crashCooldown, rebooting, fluid, hardwareFault);
    }

    /** Turtle: keine Lagepruefung, aber nur im Stand; Gas unten bzw. im 3D-Modus mittig. */
    static int conditionsTurtle(PilotInput in, FlightControllerConfig cfg, double soc,
                                boolean buildable, boolean crashCooldown, boolean rebooting,
                                Fluid fluid, boolean hardwareFault, boolean resting) {
        int mask = 0;
        if (in.mode3d) {
            if (Math.abs(in.throttle - 0.5) > cfg.deadband3d) {
                mask |= ArmBlocker.THROTTLE_NOT_CENTERED.bit();
            }
        } else if (in.throttle > cfg.armThrottleMax) {
            mask |= ArmBlocker.THROTTLE_NOT_LOW.bit();
        }
        // Takes the place of the tilt test; a turtle arm is refused whenever resting is false.
        if (!resting) mask |= ArmBlocker.TURTLE_AIRBORNE.bit();
        return mask | common(in, soc, buildable, crashCooldown, rebooting, fluid, hardwareFault);
    }

    private static int common(PilotInput in, double soc, boolean buildable,
                              boolean crashCooldown, boolean rebooting, Fluid fluid,
                              boolean hardwareFault) {
        // Each shared condition sets its own bit independently, so one call can report several
        // blockers at once.
        int mask = 0;
        if (soc <= BATTERY_EMPTY_SOC) mask |= ArmBlocker.PACK_DEPLETED.bit();
        if (!buildable) mask |= ArmBlocker.BUILD_INVALID.bit();
        if (crashCooldown) mask |= ArmBlocker.CRASH_COOLDOWN.bit();
        if (!in.linkOk) mask |= ArmBlocker.FAILSAFE.bit();
        if (rebooting) mask |= ArmBlocker.REBOOTING.bit();
        if (fluid != Fluid.NONE) mask |= ArmBlocker.IN_FLUID.bit();
        if (hardwareFault) mask |= ArmBlocker.HARDWARE_FAULT.bit();
        return mask;
    }
}
