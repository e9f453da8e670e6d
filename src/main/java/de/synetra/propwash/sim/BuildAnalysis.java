/*
 * Derives a drone build's spec-sheet verdict and memoizes it per build. compute resolves the build
 * into an AirframeSpec and solves full-throttle and hover operating points, which feed both the
 * headline figures and the warning checks. Hover feasibility gates the later stages: top speeds
 * and the four profile flight times are evaluated only when the build can hover, and otherwise
 * stay at 0, NaN or Flight.NONE. The full-throttle, heat, camera-view and ESC-voltage warnings run
 * regardless, and all values are converted to display units when the record is built.
 */
package de.synetra.propwash.sim;

import de.synetra.propwash.build.DroneBuild;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The single capability verdict for a drone build: thrust-to-weight, flight time, efficiency,
 * motor loading and detected problems.
 *
 * <p>Spec-level numbers come from the {@link OperatingPoints} solve at reference ambient (25 °C);
 * flight times come from {@link EnergyModel} profiles.
 */
public record BuildAnalysis(
        double massGrams,
        double thrustToWeight,
        double maxThrustPerMotorGrams,
        double hoverThrottlePercent,
        double hoverCurrentA,
        double hoverFlightTimeMin,
        double cruiseFlightTimeMin,
        double mixedFlightTimeMin,
        double aggressiveFlightTimeMin,
        double cruiseCurrentA,
        double mixedCurrentA,
        double cruiseSpeedKmh,
        double landingCellVoltage,
        double avionicsPowerW,
        double fullThrottleCurrentA,
        double fullThrottleCellVoltage,
        double escLoadPercent,
        double batteryLoadPercent,
        double topSpeedAcroKmh,
        double topSpeedAngleKmh,
        double motorResponseMs,
        double rollAccelDps2,
        double crashSpeedMs,
        double sustainedMotorTempC,
        double motorTempMinuteC,
        double mixedMotorTempC,
        double propsInViewPercent,
        Set<BuildWarning> warnings) {

    /** Battery state of charge at which the top-speed figures are evaluated. */
    static final double TOP_SPEED_SOC = 0.80;

    /** Reference tilt limit for the angle-mode top speed. */
    static final double DEFAULT_ANGLE_LIMIT = Math.toRadians(60);

    /** Reference ambient for the spec-sheet figures. */
    public static final double REFERENCE_AMBIENT_C = 25.0;

    /** Props-in-view share above which a build carries the {@link BuildWarning#PROPS_IN_VIEW} warning. */
    public static final double PROPS_IN_VIEW_WARNING = 30.0;

    /** Window of the burst motor temperature (s). */
    public static final double MOTOR_TEMP_WINDOW_S = 60.0;

    /**
     * Keyed by the build itself, so key equality decides reuse. computeIfAbsent runs compute at
     * most once per mapped key, and nothing here removes entries.
     */
    private static final ConcurrentHashMap<DroneBuild, BuildAnalysis> CACHE = new ConcurrentHashMap<>();
    /**
     * Edited builds are instead held to the 32 most recently used entries.
     */
    private static final BoundedCache<DroneBuild, BuildAnalysis> EDITED = new BoundedCache<>(32);

    /**
     * The verdict for a build. Unedited builds are cached without bound; edited builds go through
     * a small bounded LRU cache.
     */
    public static BuildAnalysis of(DroneBuild build) {
        if (build.edited()) {
            return EDITED.get(build, BuildAnalysis::compute);
        }
        return CACHE.computeIfAbsent(build, BuildAnalysis::compute);
    }

    static BuildAnalysis compute(DroneBuild build) {
        AirframeSpec p = AirframeSpec.of(build);
        EnumSet<BuildWarning> warnings = EnumSet.noneOf(BuildWarning.class);

        // Weight is in newtons. Thrust is in newtons as well, as the /9.81×1000 gram conversion
        // below shows.
        double weight = p.massKg * 9.81;
        // full-throttle operating point
        OperatingPoints.Point full = new OperatingPoints.Point();
        OperatingPoints.uniformDuty(p, 1.0, 1.0, false, 0.0, 0.0, full);
        double maxThrust = full.thrustPerMotor;
        // Four motors at full duty against weight: 0.5 kg (4.905 N) with 9.81 N per motor gives
        // 8.0.
        double tw = 4.0 * maxThrust / weight;

        // hover stick: hover duty rescaled above the idle duty floor
        OperatingPoints.Point hoverHalf = new OperatingPoints.Point();
        OperatingPoints.hover(p, 0.5, true, 0.0, true, hoverHalf);
        // Maps duty above the 0.055 idle floor onto a 0–1 stick: duty 0.3 gives 0.245/0.945 ≈
        // 0.259, reported as 25.9 %.
        double hoverStick = (hoverHalf.duty - 0.055) / 0.945;
        OperatingPoints.Point hoverFull = new OperatingPoints.Point();
        // The hover point solved with 1.0 as second argument feeds the hover current. The one
        // solved with 0.5 feeds only the stick and the feasibility check.
        OperatingPoints.hover(p, 1.0, true, 0.0, true, hoverFull);

        // A build at tw 1.1 fails here and also gets UNDERPOWERED below, since the two checks are
        // independent.
        boolean canHover = tw >= 1.15 && hoverStick <= 1.0
                && hoverHalf.feasible;
        if (!canHover) {
            warnings.add(BuildWarning.CANNOT_HOVER);
        }
        if (tw < 2.0) {
            warnings.add(BuildWarning.UNDERPOWERED);
        }
        if (p.motorTauPhys > 0.060) {
            warnings.add(BuildWarning.SLUGGISH_MOTORS);
        }

        double fullCurrent = EnergyModel.packCurrent(p, full);
        double fullCell = full.busVoltage / p.cells;
        if (fullCell < p.chemistry.cutoffCellVoltage) {
            warnings.add(BuildWarning.HEAVY_SAG);
        }
        // The 1e-9 tolerance lets a phase current that sits on the limit count as limited despite
        // rounding.
        if (full.phaseCurrent >= OperatingPoints.currentLimit(p, full.busVoltage, full.omega) - 1e-9) {
            warnings.add(BuildWarning.ESC_CURRENT_LIMITED);
        }
        // For example, a 100 A continuous pack is flagged above 130 A of full-throttle battery
        // current.
        if (full.batteryCurrent > 1.3 * p.continuousCurrent) {
            warnings.add(BuildWarning.BATTERY_OVERLOAD);
        }

        // NaN marks both figures as undefined when the build cannot hover.
        double hoverPercent = canHover ? 100.0 * hoverStick : Double.NaN;
        double hoverCurrent = canHover ? EnergyModel.packCurrent(p, hoverFull) : Double.NaN;

        // top speeds at the reference state of charge
        double topTilt = canHover ? OperatingPoints.topSpeedTilt(p, TOP_SPEED_SOC) : 0.0;
        // topTilt is 0 whenever hover fails, so both speeds fall to 0.
        double topSpeed = topTilt > 0.0 ? OperatingPoints.speedAtTilt(p, topTilt) : 0.0;
        // Angle mode is capped at the 60° reference tilt and never exceeds the acro tilt.
        double angleTilt = Math.min(DEFAULT_ANGLE_LIMIT, topTilt);
        double angleSpeed = angleTilt > 0.0 ? OperatingPoints.speedAtTilt(p, angleTilt) : 0.0;

        // flight time per profile
        EnergyModel.Flight hover = EnergyModel.Flight.NONE;
        EnergyModel.Flight cruise = EnergyModel.Flight.NONE;
        EnergyModel.Flight mixed = EnergyModel.Flight.NONE;
        EnergyModel.Flight aggressive = EnergyModel.Flight.NONE;
        double cruiseSpeed = Double.NaN;
        // All four profiles share one Points set built from the acro top speed and tilt.
        if (canHover) {
            EnergyModel.Points points = new EnergyModel.Points(p, topSpeed, topTilt);
            hover = EnergyModel.fly(points, EnergyModel.Profile.HOVER, REFERENCE_AMBIENT_C);
            cruise = EnergyModel.fly(points, EnergyModel.Profile.CRUISE, REFERENCE_AMBIENT_C);
            mixed = EnergyModel.fly(points, EnergyModel.Profile.MIXED, REFERENCE_AMBIENT_C);
            aggressive = EnergyModel.fly(points, EnergyModel.Profile.AGGRESSIVE, REFERENCE_AMBIENT_C);
            cruiseSpeed = points.cruiseSpeed * 3.6;
        }

        // Full-throttle heating at the 25 °C reference over a 60 s window. The sustained value is
        // checked against the derate start, and the minute value goes into the report.
        EnergyModel.Heat heat = EnergyModel.fullThrottleMotorTemp(p, REFERENCE_AMBIENT_C,
                MOTOR_TEMP_WINDOW_S);
        double motorTemp = heat.sustained();
        double minuteTemp = heat.minute();
        if (motorTemp > p.motorDerateStartC) {
            warnings.add(BuildWarning.MOTOR_THERMAL);
        }

        double propsInView = CameraOcclusion.percent(build);
        if (propsInView > PROPS_IN_VIEW_WARNING) {
            warnings.add(BuildWarning.PROPS_IN_VIEW);
        }
        if (p.escOvervoltage) {
            warnings.add(BuildWarning.ESC_OVERVOLTAGE);
        }

        // Conversions: kg and newtons become grams, seconds become ms, and half the roll authority
        // goes from radians to degrees via 57.2958. ESC load is phase current against the
        // per-motor ESC rating, and Set.copyOf returns an unmodifiable copy of the warnings.
        return new BuildAnalysis(
                p.massKg * 1000.0,
                tw,
                maxThrust / 9.81 * 1000.0,
                hoverPercent, hoverCurrent,
                hover.minutes(), cruise.minutes(), mixed.minutes(), aggressive.minutes(),
                cruise.averageCurrent(), mixed.averageCurrent(), cruiseSpeed,
                mixed.landingCellVoltage(),
                p.avionicsPower,
                fullCurrent, fullCell,
                100.0 * full.phaseCurrent / build.stack().escCurrentPerMotor,
                100.0 * fullCurrent / p.continuousCurrent,
                topSpeed * 3.6, angleSpeed * 3.6,
                p.motorTauPhys * 1000.0,
                0.5 * p.authorityRoll * 57.29577951308232,
                p.impactTolerance,
                motorTemp, minuteTemp, mixed.motorTempC(), propsInView,
                Set.copyOf(warnings));
    }
}
