/*
 * Immutable bundle of computed build metrics (mass, thrust ratio, flight times, currents,
 * temperatures, control authority) plus a list of warning ids. Two shorter constructors fill the
 * later metrics with NaN, so consumers must treat NaN in those fields as "not given" rather than
 * as a value. warningTranslationKey turns each warning id into a display key.
 */
package de.synetra.propwash.api.build;

import java.util.List;
import java.util.Objects;

/**
 * Comparisons with NaN are always false, so a check such as value > limit silently fails for a
 * missing metric; test with Double.isNaN first.
 */
public record BuildStats(
        /** Masse in Gramm. */
        double massGrams,
        double thrustToWeight,
        double hoverThrottlePercent,
        /** Hover-Zeit in Minuten. */
        double hoverFlightTimeMin,
        /** Cruise-Zeit in Minuten. */
        double cruiseFlightTimeMin,
        /** Höchstgeschwindigkeit in km/h. */
        double topSpeedKmh,
        double fullThrottleCurrentA,
        double escLoadPercent,
        double batteryLoadPercent,
        /** Motor-Ansprechzeit in Millisekunden. */
        double motorResponseMs,
        double crashSpeedMs,
        double sustainedMotorTempC,
        double propsInViewPercent,
        List<String> warnings,
        double mixedFlightTimeMin,
        double aggressiveFlightTimeMin,
        /** Stromstärke bei Hover/Cruise/Gemischt-Leistung. */
        double hoverCurrentA,
        double cruiseCurrentA,
        double mixedCurrentA,
        /** Reisegeschwindigkeit bei Cruise-Leistung. */
        double cruiseSpeedKmh,
        double landingCellVoltage,
        double avionicsPowerW,
        double motorTempMinuteC,
        double mixedMotorTempC,
        /** NaN, wenn nicht angegeben. */
        double propwashNoise,
        double fullThrottleCellVoltage,
        double rollAuthorityRadS2,
        double pitchAuthorityRadS2,
        double yawAuthorityRadS2
) {
    /**
     * Known warning ids. The constructor does not check the warnings list against these, so
     * unknown ids pass through.
     */
    public static final List<String> WARNINGS = List.of(
            "cannot_hover",
            "underpowered",
            "sluggish_motors",
            "heavy_sag",
            "esc_current_limited",
            "battery_overload",
            "motor_thermal",
            "props_in_view",
            "esc_overvoltage"
    );

    public BuildStats {
        // Null becomes an empty list, and List.copyOf detaches the list from the caller's and
        // throws on null elements.
        warnings = List.copyOf(Objects.requireNonNullElse(warnings, List.of()));
    }

    /** Ohne die letzten fünf Kennzahlen; diese werden NaN. */
    public BuildStats(double massGrams, double thrustToWeight, double hoverThrottlePercent,
                      double hoverFlightTimeMin, double cruiseFlightTimeMin,
                      double topSpeedKmh, double fullThrottleCurrentA, double escLoadPercent,
                      double batteryLoadPercent, double motorResponseMs,
                      double crashSpeedMs, double sustainedMotorTempC, double propsInViewPercent,
                      List<String> warnings, double mixedFlightTimeMin,
                      double aggressiveFlightTimeMin, double hoverCurrentA,
                      double cruiseCurrentA, double mixedCurrentA,
                      double cruiseSpeedKmh, double landingCellVoltage,
                      double avionicsPowerW, double motorTempMinuteC,
                      double mixedMotorTempC) {
        // Fills NaN into propwashNoise, fullThrottleCellVoltage and the three roll, pitch and yaw
        // authority values.
        this(massGrams, thrustToWeight, hoverThrottlePercent, hoverFlightTimeMin,
                cruiseFlightTimeMin, topSpeedKmh, fullThrottleCurrentA, escLoadPercent,
                batteryLoadPercent, motorResponseMs, crashSpeedMs, sustainedMotorTempC,
                propsInViewPercent, warnings, mixedFlightTimeMin, aggressiveFlightTimeMin,
                hoverCurrentA, cruiseCurrentA, mixedCurrentA, cruiseSpeedKmh,
                landingCellVoltage, avionicsPowerW, motorTempMinuteC, mixedMotorTempC,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }

    /** Nur die Grundkennzahlen; alle übrigen werden NaN. */
    public BuildStats(double massGrams, double thrustToWeight, double hoverThrottlePercent,
                      double hoverFlightTimeMin, double cruiseFlightTimeMin,
                      double topSpeedKmh, double fullThrottleCurrentA, double escLoadPercent,
                      double batteryLoadPercent, double motorResponseMs,
                      double crashSpeedMs, double sustainedMotorTempC, double propsInViewPercent,
                      List<String> warnings) {
        // Sets the ten metrics from mixedFlightTimeMin to mixedMotorTempC to NaN, then chains
        // through the 24-argument constructor, which adds five more, so fifteen fields end up NaN.
        this(massGrams, thrustToWeight, hoverThrottlePercent, hoverFlightTimeMin,
                cruiseFlightTimeMin, topSpeedKmh, fullThrottleCurrentA, escLoadPercent,
                batteryLoadPercent, motorResponseMs, crashSpeedMs, sustainedMotorTempC,
                propsInViewPercent, warnings, Double.NaN, Double.NaN, Double.NaN,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                Double.NaN, Double.NaN);
    }

    public static String warningTranslationKey(String warning) {
        // For example, "heavy_sag" becomes propwash.content.workbench.warning.heavy_sag; the id is
        // not checked against WARNINGS.
        return "propwash.content.workbench.warning." + warning;
    }
}
