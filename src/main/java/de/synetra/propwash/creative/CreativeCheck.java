package de.synetra.propwash.creative;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.BuildAnalysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;

/** Soft warnings for a build: warnings, not blockers. */
public final class CreativeCheck {
    private CreativeCheck() {}

    public enum Warning {
        /** Prop diameter exceeds the motor spacing. */
        PROPS_OVERLAP,
        /** An inertia override below a quarter of the auto-derived value. */
        INERTIA_LOW,
        /** An inertia override above four times the auto-derived value. */
        INERTIA_HIGH,
        /** Thrust-to-weight above 25. */
        EXTREME_THRUST,
        /** Acro top speed above 540 km/h. */
        OVER_SERVER_SPEED;

        /** Translation key for a warning. */
        public String translationKey() {
            return "propwash.creative.warning." + name().toLowerCase(Locale.ROOT);
        }
    }

    public static final double INERTIA_LOW_FACTOR = 0.25;
    public static final double INERTIA_HIGH_FACTOR = 4.0;
    public static final double EXTREME_THRUST_TO_WEIGHT = 25.0;

    /** All warnings, in enum order. */
    public static List<Warning> check(DroneBuild build) {
        // Warnings are appended in enum order; keep that order when adding checks.
        List<Warning> warnings = new ArrayList<>();
        AirframeSpec airframe = AirframeSpec.of(build);
        BuildAnalysis analysis = BuildAnalysis.of(build);

        // The 1.0e-3 slack keeps rounding noise from warning, e.g. a prop of 5.0005 over a spacing
        // of 5.0 does not trigger.
        if (airframe.propDiameter > airframe.motorSpacing + 1.0e-3) {
            warnings.add(Warning.PROPS_OVERLAP);
        }

        // Flags are gathered over all inertia params, so each warning appears at most once however
        // many params trip it.
        boolean low = false;
        boolean high = false;
        for (CreativeParam param : CreativeParam.INERTIA) {
            OptionalDouble set = build.creative().value(param);
            // Params without an override use the derived value and cannot trip either warning.
            if (set.isEmpty()) {
                continue;
            }
            double auto = CreativeFlight.baseValue(build, param);
            // Judged after clamping, so an out-of-range stored value counts by its clamped value.
            double value = param.clamp(set.getAsDouble());
            // With auto 0.02, an override of 0.004 (< 0.005) is low and 0.09 (> 0.08) is high;
            // different params can raise both.
            low |= value < auto * INERTIA_LOW_FACTOR;
            high |= value > auto * INERTIA_HIGH_FACTOR;
        }
        if (low) {
            warnings.add(Warning.INERTIA_LOW);
        }
        if (high) {
            warnings.add(Warning.INERTIA_HIGH);
        }

        if (analysis.thrustToWeight() > EXTREME_THRUST_TO_WEIGHT) {
            warnings.add(Warning.EXTREME_THRUST);
        }
        if (analysis.topSpeedAcroKmh() > 540.0) {
            warnings.add(Warning.OVER_SERVER_SPEED);
        }
        return warnings;
    }
}
