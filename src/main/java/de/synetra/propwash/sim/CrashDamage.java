package de.synetra.propwash.sim;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartWear;

import java.util.SplittableRandom;

/**
 * Converts crash impacts into continuous part wear.
 *
 * <p>The pipeline is staged:
 *
 <pre>
 * effectiveSpeed       = hypot(impact speed, tangentialWeight * tangential)
 * dose                 = ((effectiveSpeed - thresholdSpeed(build)) / impactTolerance)^2
 * strikeLoad           = STRIKE_LOAD * strikeSpin^2 * (STRIKE_GRAZE + approach)
 * propLoss             = shatter | nothing below ELASTIC_LOAD | progressive loss plus rare crack
 * motors/arms/battery  = dose divided by each exposed part's resistance
 </pre>
 *
 * <p>Each part's share is jittered by {@link #JITTER}. Ducted frames scale prop load by
 * {@link #DUCT_PROTECTION}. A crash at or above the frame's impact tolerance wears every part
 * by at least {@link #MIN_CRASH_WEAR} times the strength.
 */
public final class CrashDamage {

    /** Lowest harmless impact speed for any airframe. */
    public static final double MIN_SPEED = 1.5;

    /** A higher airframe tolerance also raises the harmless band by this fraction. */
    public static final double MIN_SPEED_FRACTION = 0.20;

    /** Weight for the tangential share of impact speed. */
    public static final double TANGENTIAL_WEIGHT = 0.3;

    /** Prop resistance to the impact dose; the lowest of all parts. */
    public static final double PROP_RESISTANCE = 7.5;

    /** Motor resistance to the impact dose. */
    public static final double MOTOR_RESISTANCE = 70.0;

    /** Video resistance to the impact dose; lower than arms, stack and battery. */
    public static final double VIDEO_RESISTANCE = 150.0;

    /** Arm resistance to the impact dose. */
    public static final double ARM_RESISTANCE = 200.0;

    /** Flight-controller/ESC stack resistance to the impact dose. */
    public static final double STACK_RESISTANCE = 450.0;

    /** Battery resistance to the impact dose. */
    public static final double BATTERY_RESISTANCE = 500.0;

    /** Share of the prop load that still reaches a ducted prop. */
    public static final double DUCT_PROTECTION = 0.35;

    /** Coefficient of the load from a spinning prop strike. */
    public static final double STRIKE_LOAD = 0.045;

    /** Strike load offset that applies even at zero approach speed. */
    public static final double STRIKE_GRAZE = 0.20;

    /** Upper bound on the strike spin. */
    public static final double MAX_STRIKE_SPIN = 2.0;

    /** Prop load absorbed without any damage. */
    public static final double ELASTIC_LOAD = 0.08;

    /** Weight of the crack share in the progressive prop loss. */
    public static final double CHIP_GAIN = 0.25;

    /** Weight of the shatter share in the progressive prop loss. */
    public static final double SPLINTER_GAIN = 0.05;

    /** Excess load scale at which cracks become likely. */
    public static final double CRACK_LOAD = 0.40;

    /** Minimum prop loss when a crack occurs. */
    public static final double CRACK_MIN = 0.30;

    /** Random magnitude added to {@link #CRACK_MIN}. */
    public static final double CRACK_SPREAD = 0.30;

    /** Load at which shattering becomes possible. */
    public static final double SHATTER_FROM_LOAD = 0.08;

    /** Load at which shattering reaches the prop's full shatter share. */
    public static final double SHATTER_FULL_LOAD = 0.80;

    /** How much a prop's shatter share raises the motor load on a prop contact or strike. */
    public static final double STIFF_PROP_MOTOR_SHARE = 0.50;

    /** Dose above which a battery hit can puff a cell. */
    public static final double PUFF_DOSE = 6.0;

    /** Battery puff probability at zero headroom above {@link #PUFF_DOSE}; cap {@link #PUFF_MAX_CHANCE}. */
    public static final double PUFF_BASE_CHANCE = 0.15;
    public static final double PUFF_MAX_CHANCE = 0.60;

    /** Upper bound of the strength multiplier. */
    public static final double MAX_STRENGTH = 3.0;

    /** Allowed per-component random spread around each part's damage. */
    public static final double JITTER = 0.25;

    /** Minimum wear per part from a crash, scaled by strength. */
    public static final double MIN_CRASH_WEAR = 0.0015;

    /** Simulator motor positions of the front right/left motors. */
    public static final int FRONT_RIGHT_MOTOR = 1;
    public static final int FRONT_LEFT_MOTOR = 3;

    private CrashDamage() {}

    /**
     * Effective impact speed at or below which an impact carries no dose.
     */
    public static double thresholdSpeed(DroneBuild build) {
        // Example: a tolerance of 10 gives max(1.5, 2.0) = 2.0. A tolerance of 5 gives the 1.5
        // floor.
        return Math.max(MIN_SPEED, MIN_SPEED_FRACTION * build.frame().impactTolerance);
    }

    /**
     * Impact speed combined with the tangential speed weighted by {@link #TANGENTIAL_WEIGHT}.
     */
    public static double effectiveSpeed(ImpactSample impact) {
        double normalSpeed = impact.speed();
        double tangentialContribution = TANGENTIAL_WEIGHT * impact.tangential();
        // Example: speed 4 and tangential 10 give sqrt(16 + 3^2) = 5.
        return Math.sqrt(normalSpeed * normalSpeed + tangentialContribution * tangentialContribution);
    }

    /**
     * Effective speed above the harmless threshold, relative to the frame's impact tolerance.
     * Zero at <= {@link #thresholdSpeed(DroneBuild)}.
     */
    public static double severity(DroneBuild build, ImpactSample impact) {
        double excess = effectiveSpeed(impact) - thresholdSpeed(build);
        // Written as !(excess > 0) so that a NaN speed also counts as harmless.
        if (!(excess > 0.0)) return 0.0;
        // Example: effective 5, threshold 2 and tolerance 10 give a severity of 0.3, which is a
        // dose of 0.09.
        return excess / build.frame().impactTolerance;
    }

    /**
     * Dimensionless dose: the square of {@link #severity(DroneBuild, ImpactSample)}; 0 at and
     * below the threshold speed.
     */
    public static double dose(DroneBuild build, ImpactSample impact) {
        double severity = severity(build, impact);
        return severity * severity;
    }

    /** Whether the effective speed is at or above the airframe tolerance. */
    public static boolean crash(DroneBuild build, ImpactSample impact) {
        // This compares the whole effective speed, not the excess over the threshold. With
        // tolerance 10 and a threshold of 2, a crash starts at severity 0.8, which is a dose of
        // 0.64.
        return effectiveSpeed(impact) >= build.frame().impactTolerance;
    }

    /**
     * Whether an impact can cause wear: it has a dose or struck at least one prop.
     */
    public static boolean harmful(DroneBuild build, ImpactSample impact) {
        return severity(build, impact) > 0.0 || impact.struck() != 0;
    }

    /** Strength multiplier clamped to [0, 3]; non-finite values become 0. */
    public static double clampStrength(double strength) {
        if (!Double.isFinite(strength) || strength <= 0.0) return 0.0;
        return Math.min(MAX_STRENGTH, strength);
    }

    /**
     * Apply one impact packet. Non-positive strength, missing inputs and impacts with neither
     * dose nor prop strike return the wear unchanged.
     */
    public static PartWear apply(
            PartWear previous, DroneBuild build, ImpactSample raw, double strength, long seed
    ) {
        double strengthMultiplier = clampStrength(strength);
        // Returns the input as it is, including null when previous is null.
        if (strengthMultiplier <= 0.0 || previous == null || build == null || raw == null) {
            return previous;
        }

        ImpactSample impact = raw.sanitized();
        double unitDose = dose(build, impact);
        // A prop strike with no dose still goes on, because the rim-hit path adds strike load
        // without any dose.
        if (unitDose <= 0.0 && impact.struck() == 0) return previous;

        double dose = unitDose * strengthMultiplier;
        // Only a crash sets a wear floor. At strength 3, every part loses at least 0.0045 health.
        double floor = crash(build, impact) ? MIN_CRASH_WEAR * strengthMultiplier : 0.0;
        // The same seed and inputs always give the same wear. The jitter calls below draw in a
        // fixed order, so adding or moving a draw changes every later result for a given seed.
        SplittableRandom rng = new SplittableRandom(seed);

        boolean ducted = build.frame().ducted;
        boolean bellyContact = impact.normalY() > 0.5f;
        boolean topContact = impact.normalY() < -0.5f;
        // Share of the contact facing the front; negative normalZ points forward.
        double frontFacing = Math.max(0.0, -impact.normalZ());

        float[] arms = previous.arms();
        float[] motors = previous.motors();
        float[] props = previous.props();
        double propDurability = build.prop().definition().basics().durability();
        double motorDurability = build.motor().definition().basics().durability();
        double frameDurability = build.frame().definition().basics().durability();
        PropFailure propFailure = PropFailure.of(build.prop().definition());
        // This is 1.0 at exactly the frame's tolerance. strikeLoad grows linearly with it.
        double speedHeadroom = effectiveSpeed(impact) / build.frame().impactTolerance;
        double spin = Math.min(MAX_STRIKE_SPIN, impact.strikeSpin());

        // Touch ids: props 0-3, motors 4-7, battery 8-9, video 10, stack 11.
        for (int simIndex = 0; simIndex < 4; simIndex++) {
            int motor = PartWear.simMotor(simIndex);
            boolean propTouch = impact.touches(0 + motor);
            boolean crown = impact.touches(4 + motor);
            boolean rimHit = impact.struck(motor);
            boolean frontArm = motor == FRONT_RIGHT_MOTOR || motor == FRONT_LEFT_MOTOR;

            double armExposure = propTouch ? 1.5 : crown ? 0.6 : 0.35;
            armExposure = Math.max(armExposure, topContact ? 1.0 : armExposure);
            armExposure = Math.max(armExposure, frontArm ? frontFacing : armExposure);
            // This cap comes after the top and front raises, so a belly contact without a prop
            // touch holds the arm exposure at 0.25 or less even when the top or front rule
            // applied.
            if (bellyContact && !propTouch) armExposure = Math.min(armExposure, 0.25);

            double strikeContribution = dose * armExposure / PROP_RESISTANCE * jitter(rng);
            if (rimHit) strikeContribution += strikeLoad(spin, speedHeadroom) * strengthMultiplier * jitter(rng);
            // Worked example: spin 2 and headroom 1.0 give a strike load of 0.045 * 4 * 1.2 =
            // 0.216. A duct cuts this to 0.0756, which is below ELASTIC_LOAD, so a prop with
            // durability 1 takes no strike loss.
            double carriedLoad = ducted ? strikeContribution * DUCT_PROTECTION : strikeContribution;
            double propLoad = propLoss(propFailure, carriedLoad / propDurability, rng);

            // Props that shatter more easily pass more of a prop contact into the motor.
            double motorExposure = propTouch ? 1.2 : crown ? 1.0 : topContact ? 0.8 : 0.35;
            // With a shatter share of 1, a prop touch raises the motor exposure from 1.2 to 1.8.
            if (propTouch || rimHit) motorExposure *= 1.0 + 0.5 * propFailure.shatterShare();
            double motorContribution = dose * motorExposure / MOTOR_RESISTANCE * jitter(rng);
            double armBodyContribution = dose * (propTouch || crown ? 1.5 : 0.3)
                    / ARM_RESISTANCE * jitter(rng);

            // The floor is applied after the prop loss, so a prop still loses the crash floor even
            // when its load stayed within the elastic band.
            props[simIndex] -= (float) Math.max(floor, propLoad);
            motors[simIndex] -= (float) Math.max(floor, motorContribution / motorDurability);
            arms[simIndex] -= (float) Math.max(floor, armBodyContribution / frameDurability);
        }

        // A contact facing fully forward gives the video the same 1.5 exposure as a direct touch
        // on id 10.
        double videoExposure = Math.max(0.3, 1.5 * frontFacing);
        if (impact.touches(10)) videoExposure = Math.max(videoExposure, 1.5);
        double videoContribution = dose * videoExposure / VIDEO_RESISTANCE * jitter(rng)
                / build.video().definition().basics().durability();

        double stackExposure = impact.touches(11) ? 1.0 : 0.6;
        double stackContribution = dose * stackExposure / STACK_RESISTANCE * jitter(rng)
                / build.stack().definition().basics().durability();

        // Which contact side exposes the battery depends on where the frame mounts it.
        boolean batteryOnTop = FrameGeometry.of(build.frame()).batteryOnTop();
        boolean batteryHit = impact.touches(8)
                || impact.touches(9)
                || (batteryOnTop ? topContact : bellyContact);
        double batteryExposure = batteryHit ? 1.2 : 0.5;
        double batteryDurability = build.battery().definition().basics().durability();
        double batteryContribution = dose * batteryExposure / BATTERY_RESISTANCE
                * jitter(rng) / batteryDurability;
        float battery = previous.battery() - (float) Math.max(floor, batteryContribution);

        // A hard hit on the battery can puff a cell for an extra one-off loss.
        if (batteryHit && dose > PUFF_DOSE) {
            // Example: a dose of 12 gives a chance of 0.15 + 0.35 = 0.50. The 0.60 cap is reached
            // near a dose of 13.7.
            double chance = Math.min(PUFF_MAX_CHANCE,
                    PUFF_BASE_CHANCE + 0.35 * (dose - PUFF_DOSE) / PUFF_DOSE);
            // These draws come last, so they never shift the jitter used for other parts. The
            // extra loss is 0.30 to 0.60 divided by the battery durability.
            if (rng.nextDouble() < chance) battery -= (float) ((0.30 + 0.30 * rng.nextDouble())
                    / batteryDurability);
        }

        // Wear is subtracted without limits above, so a single hit can push health below 0. The
        // clamps keep every part within [0, 1].
        return PartWear.of(
                clamp(arms),
                clamp(previous.stack() - (float) Math.max(floor, stackContribution)),
                clamp(motors),
                clamp(props),
                clamp(previous.video() - (float) Math.max(floor, videoContribution)),
                clamp(battery)
        );
    }

    /**
     * Extra prop load from a spinning prop striking an obstacle, growing with the square of
     * the spin and with the approach speed relative to the frame's tolerance.
     */
    public static double strikeLoad(double strikeSpin, double speedHeadroom) {
        // A negative or non-finite spin gives zero strike load. The spin is capped at 2, so the
        // most load is 0.18 * (0.2 + headroom).
        double spin = Double.isFinite(strikeSpin) ? Math.max(0.0, Math.min(MAX_STRIKE_SPIN, strikeSpin)) : 0;
        double speed = Double.isFinite(speedHeadroom) ? Math.max(0.0, speedHeadroom) : 0.0;
        return STRIKE_LOAD * spin * spin * (STRIKE_GRAZE + speed);
    }

    /**
     * Prop loss for a load: nothing up to {@link #ELASTIC_LOAD}, a possible full shatter,
     * otherwise a progressive loss with a chance of an added crack. Always makes three
     * random draws.
     */
    public static double propLoss(PropFailure failure, double load, SplittableRandom rng) {
        // Draw all event values before any comparison so the random stream advances the same
        // way regardless of the load.
        double crackGate = rng.nextDouble();
        double crackUniform = rng.nextDouble();
        double shatterUniform = rng.nextDouble();
        double excess = load - ELASTIC_LOAD;
        // The negated test also sends a NaN load to zero loss. Because the draws come before this
        // test, all three random values are used even then.
        if (!(excess > 0.0)) return 0.0;
        // Shatter is tested before any progressive loss, and a shatter replaces it.
        // SHATTER_FROM_LOAD equals ELASTIC_LOAD, so shattering only becomes possible once the load
        // passes the elastic band.
        if (shatterUniform < failure.shatterShare()
                * SimMath.smoothstep(SHATTER_FROM_LOAD, SHATTER_FULL_LOAD, load)) {
            // A shattered prop is destroyed outright.
            return 1.0;
        }
        double slow = excess * (failure.bendShare()
                + CHIP_GAIN * failure.crackShare()
                + SPLINTER_GAIN * failure.shatterShare());
        // A crack adds a fixed minimum plus a random share.
        if (crackGate < failure.crackShare()
                * (1.0 - Math.exp(-excess / CRACK_LOAD))) {
            // A crack adds a loss of 0.30 to 0.60 on top of the progressive loss.
            slow += CRACK_MIN + CRACK_SPREAD * crackUniform;
        }
        return slow;
    }

    private static double jitter(SplittableRandom rng) {
        // This returns a uniform factor in [0.75, 1.25).
        return 1.0 - JITTER + 2.0 * JITTER * rng.nextDouble();
    }

    private static float clamp(float health) {
        return Math.max(0.0f, Math.min(1.0f, health));
    }

    private static float[] clamp(float[] parts) {
        for (int i = 0; i < parts.length; i++) parts[i] = clamp(parts[i]);
        // This clamps in place and returns the same array.
        return parts;
    }
}
