/*
 * Holds the decision rules for resetting a drone, with no world access of their own. They settle
 * whether the pilot may reset now and to which target, which area restrictions forbid it, and
 * whether the target height lies inside the world. They also find the lowest free height near the
 * target and level an orientation down to its heading. Each Outcome is either a move (HOME,
 * LAUNCH) or a reason for refusal, and knows its message key and whether the pilot is told.
 * Refused targets carry NaN coordinates, so callers check moves before using them.
 */
package de.synetra.propwash.rescue;

import de.synetra.propwash.server.GeneratedArea;

import java.util.Locale;
import java.util.function.DoublePredicate;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class HomeResetRules {
    /**
     * Minimum game ticks between two resets of the same drone.
     */
    public static final int COOLDOWN_TICKS = 20;

    /**
     * clearY tries heights from the target up to CLEARANCE in steps of CLEARANCE_STEP: 4.0 / 0.25
     * gives 16 steps, so 17 candidates including the target itself.
     */
    public static final double CLEARANCE = 4.0;
    public static final double CLEARANCE_STEP = 0.25;

    private HomeResetRules() {}

    // Picks the home point in this dimension, else the launch point, or the reason for refusing.
    public static Target choose(boolean allowed, boolean pilot, long now, long lastReset, @Nullable HomePoint home,
            @Nullable Vec3 launch, String dimension) {
        // The checks run in this order, so a non-pilot hears NOT_PILOT even when resets are
        // disabled.
        if (!pilot) {
            return Target.refused(Outcome.NOT_PILOT);
        }
        if (!allowed) {
            return Target.refused(Outcome.DISABLED);
        }
        // Long.MIN_VALUE means no reset yet, and a lastReset later than now also lets the reset
        // through. With lastReset 100, now 119 is refused and now 120 passes.
        if (lastReset != Long.MIN_VALUE && now >= lastReset && now - lastReset < COOLDOWN_TICKS) {
            return Target.refused(Outcome.COOLDOWN);
        }

        // A home point in another dimension, or with non-finite coordinates, falls through to the
        // launch point.
        if (home != null && home.dimension().equals(dimension) && finite(home.x(), home.y(), home.z())) {
            return new Target(Outcome.HOME, home.x(), home.y(), home.z());
        }
        if (launch != null && finite(launch.x, launch.y, launch.z)) {
            return new Target(Outcome.LAUNCH, launch.x, launch.y, launch.z);
        }
        // OTHER_DIMENSION is reported whenever a home exists but was skipped, including when its
        // coordinates were not finite.
        return Target.refused(home != null ? Outcome.OTHER_DIMENSION : Outcome.NO_HOME);
    }

    public static @Nullable Outcome restriction(boolean inRange, boolean protectedArea, GeneratedArea.Status generated,
            boolean mayGenerate) {
        if (!inRange) {
            return Outcome.OUT_OF_RANGE;
        }
        if (protectedArea) {
            return Outcome.PROTECTED;
        }

        // A player allowed to generate chunks is never stopped by the generated status.
        if (mayGenerate || generated == GeneratedArea.Status.GENERATED) {
            return null;
        }
        // Any status other than GENERATED or MISSING counts as still loading.
        return generated == GeneratedArea.Status.MISSING ? Outcome.UNEXPLORED : Outcome.LOADING;
    }

    public static boolean inside(double y, int minY, int maxY, boolean insideBorder) {
        // Unlike HomePointRules there is no slack here: y must lie within the world's own height
        // range, inclusive.
        return insideBorder && Double.isFinite(y) && y >= minY && y <= maxY;
    }

    // Lowest free height from y up to CLEARANCE above it, or NaN if none is free.
    public static double clearY(double y, DoublePredicate free) {
        // Rounding guards against the division landing just below a whole number; here it gives
        // 16.
        int steps = (int) Math.round(CLEARANCE / CLEARANCE_STEP);
        for (int i = 0; i <= steps; i++) {
            // Each candidate is computed from i rather than summed, so steps do not drift. For y
            // 64 the candidates run 64, 64.25, and so on up to 68.
            double candidate = y + i * CLEARANCE_STEP;
            if (free.test(candidate)) {
                return candidate;
            }
        }
        return Double.NaN;
    }

    // Keeps only the heading of the orientation, levelled around the vertical axis.
    public static Quaternionf level(Quaternionfc orientation) {
        // The drone's forward is its local negative Z turned by the orientation.
        Vector3f forward = orientation.transform(new Vector3f(0, 0, -1));
        // When the drone faces nearly straight up or down, the heading is taken from the up vector
        // instead. It is flipped by whether forward points up or down, so a drone pitched past
        // vertical still yields a heading.
        if (forward.x * forward.x + forward.z * forward.z < 1.0e-6f) {
            Vector3f up = orientation.transform(new Vector3f(0, 1, 0));
            float sign = Math.signum(forward.y);
            forward.set(-up.x * sign, 0, -up.z * sign);
        }
        if (forward.x * forward.x + forward.z * forward.z < 1.0e-6f) {
            // If neither vector gives a horizontal direction, the identity orientation is
            // returned.
            return new Quaternionf();
        }

        // This yaw maps local negative Z onto the horizontal forward. Forward (0,0,-1) gives
        // atan2(0,1) = 0, and forward (-1,0,0) gives atan2(1,0), a quarter turn.
        return new Quaternionf().rotationY((float) Math.atan2(-forward.x, -forward.z));
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    public enum Outcome {
        HOME,
        LAUNCH,
        NOT_PILOT,
        DISABLED,
        COOLDOWN,
        NO_HOME,
        OTHER_DIMENSION,
        OUTSIDE,
        OUT_OF_RANGE,
        PROTECTED,
        UNEXPLORED,
        LOADING,
        UNLOADED,
        BLOCKED;

        /**
         * Only HOME and LAUNCH move the drone; every other outcome is a refusal or a wait.
         */
        public boolean moves() {
            return this == HOME || this == LAUNCH;
        }

        /**
         * HomeResets.tell sends no overlay message for these outcomes.
         */
        public boolean silent() {
            return this == NOT_PILOT || this == COOLDOWN || this == LOADING;
        }

        public String messageKey() {
            // For example, COOLDOWN gives propwash.rescue.reset.cooldown.
            return "propwash.rescue.reset." + name().toLowerCase(Locale.ROOT);
        }
    }

    public record Target(Outcome outcome, double x, double y, double z) {
        static Target refused(Outcome outcome) {
            return new Target(outcome, Double.NaN, Double.NaN, Double.NaN);
        }
    }
}
