package de.synetra.propwash.osd;

import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.sim.ArmBlocker;

import java.util.List;
import java.util.Locale;

/**
 * The warning catalogue: condition → warning with severity, blink flag and translation key.
 *
 * <p>{@link #collect} gathers the warnings currently standing; {@link #visibleIndex} picks which one
 * occupies the shared slot, cycling among criticals when there are any.
 */
public final class OsdWarnings {
    /** Link strength below which a connected radio shows WEAK_SIGNAL. */
    public static final double WEAK_LINK = 0.35;

    /** Video signal below which the picture counts as weak. */
    public static final double WEAK_VIDEO = 0.30;

    /** Video signal below which the picture counts as lost ("No Video"). */
    public static final double NO_VIDEO = 0.005;

    /** How long each warning stays in the shared slot before the cycle moves on. */
    public static final double CYCLE_SECONDS = 1.6;

    private OsdWarnings() {
    }

    /** Fills {@code out} (cleared first) with the warnings currently standing. */
    public static void collect(OsdData data, List<Warning> out) {
        // Cleared before the active check, so an inactive OSD yields an empty list rather than the
        // previous frame's warnings.
        out.clear();
        if (!data.active) {
            return;
        }

        // The order of these checks is the order the warnings cycle through the shared slot.
        // Criticals keep their relative order when only they cycle.
        if (data.failsafeStage > 0) {
            out.add(Warning.FAILSAFE);
        }
        // A rescue flight flies without the pilot's radio, so a lost radio is not reported then.
        if (!data.radioConnected && !data.rescueActive) {
            out.add(Warning.NO_RADIO);
        }
        if (data.rescueActive) {
            out.add(Warning.RESCUE);
        }
        if (data.posHoldDenied) {
            out.add(Warning.NO_GPS);
        }
        if (data.worldEdge) {
            out.add(Warning.WORLD_EDGE);
        }
        switch (data.batteryState) {
            case EMPTY:
                out.add(Warning.PACK_DEPLETED);
                break;
            case CRITICAL:
                out.add(Warning.BATTERY_CRITICAL);
                break;
            case LOW:
                out.add(Warning.BATTERY_LOW);
                break;
            default:
                break;
        }
        wear(data.wear, out);
        if (data.motorDerating) {
            out.add(Warning.MOTOR_HOT);
        }
        if (data.vtxHot) {
            out.add(Warning.VTX_HOT);
        }
        if (data.radioConnected && data.linkStrength < WEAK_LINK) {
            out.add(Warning.WEAK_SIGNAL);
        }
        // A missing budget counts as a limit, so no FLASHBACK_FULL shows. A NaN fill also fails
        // the comparison.
        if (!data.flashbackLimit && data.flashbackFill > 1.0) {
            out.add(Warning.FLASHBACK_FULL);
        }
        // A dead picture says so; a merely poor one gets the weaker warning.
        if (data.videoSystem != null && (data.videoLost
                || data.videoSignal < NO_VIDEO)) {
            out.add(Warning.NO_VIDEO);
        } else if (data.videoSystem != null && data.videoSignal < WEAK_VIDEO) {
            out.add(Warning.WEAK_VIDEO);
        }
        // Some blockers map to warnings already added above (PACK_DEPLETED, FAILSAFE), so the
        // contains check keeps each warning in the list once.
        if (!data.armed && data.hasSim) {
            for (ArmBlocker blocker : ArmBlocker.values()) {
                if (blocker.isSet(data.armBlockers)) {
                    Warning warning = Warning.forBlocker(blocker);
                    if (!out.contains(warning)) {
                        out.add(warning);
                    }
                }
            }
        }
    }

    /** Adds the part-wear warnings; nothing for missing or brand-new parts. */
    public static void wear(PartWear wear, List<Warning> out) {
        if (wear == null || wear.isNew()) {
            return;
        }
        // Only one prop warning shows: broken props take precedence over damage on the worst prop.
        if (wear.brokenProps() > 0) {
            out.add(Warning.PROP_BROKEN);
        } else if (PartWear.critical(wear.worstProp())) {
            out.add(Warning.PROP_DAMAGE);
        }
        if (PartWear.broken(wear.frame())) {
            out.add(Warning.ARM_BROKEN);
        }
        if (PartWear.broken(wear.stack())) {
            out.add(Warning.FC_DAMAGE);
        }
        if (PartWear.critical(wear.worstMotor())) {
            out.add(Warning.MOTOR_DAMAGE);
        }
        if (PartWear.critical(wear.video())) {
            out.add(Warning.CAMERA_DAMAGE);
        }
        if (PartWear.critical(wear.battery())) {
            out.add(Warning.BATTERY_PUFFED);
        }
    }

    /**
     * Which warning occupies the shared slot at {@code timeSeconds}: criticals cycle among
     * themselves; without any criticals all warnings cycle. Each stays for {@link #CYCLE_SECONDS}.
     * {@code -1} when there is nothing.
     */
    public static int visibleIndex(List<Warning> warnings, double timeSeconds) {
        if (warnings.isEmpty()) {
            return -1;
        }
        // Only CRITICAL severity changes the pool. INFO and WARNING cycle together when no
        // critical stands.
        int criticals = 0;
        for (Warning warning : warnings) {
            if (warning.severity() == Severity.CRITICAL) {
                criticals++;
            }
        }
        int pool = criticals > 0 ? criticals : warnings.size();
        // Non-finite or non-positive times pin the slot to the first entry of the pool. Example:
        // 5.0 s gives floor(5.0 / 1.6) = 3, and with two criticals floorMod(3, 2) = 1 picks the
        // second one.
        int step = Double.isFinite(timeSeconds) && timeSeconds > 0.0
                ? (int) Math.floor(timeSeconds / CYCLE_SECONDS) : 0;
        int wanted = Math.floorMod(step, pool);
        if (criticals == 0) {
            return wanted;
        }
        // Maps the wanted-th critical back to its index in the full list.
        int seen = 0;
        for (int i = 0; i < warnings.size(); i++) {
            if (warnings.get(i).severity() == Severity.CRITICAL) {
                if (seen == wanted) {
                    return i;
                }
                seen++;
            }
        }
        // Not reached while wanted < criticals. It keeps the return a valid index.
        return 0;
    }

    /** Whether a blinking warning is in its lit phase (0.8 s period, lit for 0.5 s). */
    public static boolean blinkOn(double timeSeconds) {
        // The period is 0.8 s, lit while the remainder is below 0.5. Example: 1.7 s leaves 0.1 and
        // is lit; 1.3 s leaves 0.5 and is dark. Non-finite or negative times always read as lit.
        return !Double.isFinite(timeSeconds) || (timeSeconds % 0.8) < 0.5;
    }

    public enum Severity {
        INFO, WARNING, CRITICAL
    }

    /**
     * Severity decides slot cycling in visibleIndex. Renaming a constant changes its translation
     * key.
     */
    public enum Warning {
        FAILSAFE(Severity.CRITICAL, true),
        NO_RADIO(Severity.CRITICAL, true),
        RESCUE(Severity.WARNING, false),
        NO_GPS(Severity.WARNING, true),
        WORLD_EDGE(Severity.WARNING, false),
        PACK_DEPLETED(Severity.CRITICAL, true),
        BATTERY_CRITICAL(Severity.CRITICAL, true),
        BATTERY_LOW(Severity.WARNING, true),
        WEAK_SIGNAL(Severity.WARNING, true),
        WEAK_VIDEO(Severity.WARNING, false),
        NO_VIDEO(Severity.CRITICAL, true),
        // Part wear.
        PROP_BROKEN(Severity.CRITICAL, true),
        ARM_BROKEN(Severity.CRITICAL, true),
        FC_DAMAGE(Severity.CRITICAL, true),
        PROP_DAMAGE(Severity.WARNING, false),
        MOTOR_DAMAGE(Severity.WARNING, false),
        CAMERA_DAMAGE(Severity.WARNING, false),
        BATTERY_PUFFED(Severity.WARNING, true),
        MOTOR_HOT(Severity.WARNING, true),
        VTX_HOT(Severity.WARNING, true),
        // Reasons the drone refuses to arm, one per ArmBlocker.
        ARM_SWITCH(Severity.INFO, false),
        ARM_THROTTLE(Severity.INFO, false),
        ARM_ANGLE(Severity.INFO, false),
        ARM_BUILD(Severity.INFO, false),
        ARM_CRASH(Severity.INFO, false),
        ARM_FLUID(Severity.INFO, false),
        ARM_REBOOT(Severity.INFO, false),
        ARM_HARDWARE(Severity.INFO, false),
        /** 3D mode: throttle must be centred, not low, to arm. */
        ARM_THROTTLE_3D(Severity.INFO, false),
        /** The Flashback budget is over its fill. */
        FLASHBACK_FULL(Severity.WARNING, true),
        /** Turtle mode requested while the drone is airborne. */
        ARM_TURTLE(Severity.INFO, false);

        private final Severity severity;
        private final boolean blinks;

        Warning(Severity severity, boolean blinks) {
            this.severity = severity;
            this.blinks = blinks;
        }

        public Severity severity() {
            return severity;
        }

        /** Whether this warning blinks (see {@link OsdWarnings#blinkOn}). */
        public boolean blinks() {
            return blinks;
        }

        public String translationKey() {
            // Locale.ROOT keeps the key independent of the user's locale, for example Turkish
            // dotless i. NO_VIDEO becomes "propwash.osd.warning.no_video".
            return "propwash.osd.warning." + name().toLowerCase(Locale.ROOT);
        }

        /** Blocker → warning, one-to-one with {@link ArmBlocker}. */
        static Warning forBlocker(ArmBlocker blocker) {
            // The switch expression is exhaustive, so an ArmBlocker without a case here fails to
            // compile.
            return switch (blocker) {
                case ARM_SWITCH_NOT_RESET -> ARM_SWITCH;
                case THROTTLE_NOT_LOW -> ARM_THROTTLE;
                case TILTED -> ARM_ANGLE;
                case PACK_DEPLETED -> PACK_DEPLETED;
                case BUILD_INVALID -> ARM_BUILD;
                case CRASH_COOLDOWN -> ARM_CRASH;
                case FAILSAFE -> FAILSAFE;
                case REBOOTING -> ARM_REBOOT;
                case IN_FLUID -> ARM_FLUID;
                case HARDWARE_FAULT -> ARM_HARDWARE;
                case THROTTLE_NOT_CENTERED -> ARM_THROTTLE_3D;
                case TURTLE_AIRBORNE -> ARM_TURTLE;
            };
        }
    }
}
