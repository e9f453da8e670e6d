package de.synetra.propwash.audio;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.BuildAnalysis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data-driven timbre for one drone build — the audio twin of the physics
 * layer's {@link AirframeSpec}. Every audible quality is derived from the
 * build here, so builds with different props, frames and motors sound like
 * themselves instead of retuned copies of one engine.
 *
 * <h2>RPM model</h2>
 * Unloaded RPM is first estimated from the motor's velocity constant and the
 * full pack voltage ({@code RPM/V × cells × 4.2 V}) and replaced by the
 * {@link AirframeSpec} ceiling when that derivation succeeds. The mapping
 * throttle → RPM is piecewise linear so the commanded hover output from
 * {@link BuildAnalysis} lands exactly on the derived hover RPM, and the idle
 * floor (7.5 % of unloaded RPM) sits at zero output.
 *
 * <h2>Blade count sets the tonal line</h2>
 * Blade-pass fundamental = blades × rev/s, the dominant tonal peak of a
 * prop.
 *
 * <p>Pure Java / JDK-only and immutable.</p>
 */
public record MotorTimbre(
        /** Propeller blade count (blade-pass fundamental multiplier). */
        int blades,
        /** Motor pole pairs (KV-family character; metadata for partials). */
        int polePairs,
        /** Idle floor RPM — motors spinning at 0 % throttle. */
        double idleRpm,
        /** Loaded RPM at the commanded hover throttle. */
        double hoverRpm,
        /** Loaded RPM at full throttle. */
        double maxRpm,
        /** Commanded hover throttle 0..1 (the knee of the RPM map). */
        double hoverOutput,
        /** Propeller diameter in meters (physics + ducting cues). */
        double propDiameterM,
        /** Ducted frame (cage/shroud) — colours the mid band. */
        boolean ducted,
        /** Max current draw in amps (single-motor effort ceiling). */
        double maxCurrentA,
        /** 0 = tiny whoop prop … 1 = 7-inch prop, above 1 for larger props. From prop diameter. */
        float sizeClass,
        /** Effort loudness shaping. */
        float loudness,
        /** Rotor harmonic roll-off exponent (brightness). */
        float harmonicTilt,
        /** Noise-regime blade-pass tone strength. */
        float rotorGain,
        /** Motor/ESC whine strength. */
        float whineGain,
        /** Broadband turbulence/prop-wash strength. */
        float noiseGain,
        /** Sub-bass strength. */
        float rumbleGain,
        /** Ducted mid-band resonance strength (0 = open prop). */
        float ductGain,
        /** Ducted resonance frequency in Hz. */
        float ductHz,
        /** Relative per-motor detune as a fraction of RPM spread. */
        float detuneSpread) {

    /**
     * Multiplying rad/s by 60 / 2π ≈ 9.549 gives RPM, e.g. 3,000 rad/s ≈ 28,648 RPM.
     */
    private static final double RAD_PER_SEC_TO_RPM = 60.0 / (2.0 * Math.PI);
    private static final double SMALLEST_PROP_MM = 31.0;   // ~1-inch whoop
    private static final double LARGEST_PROP_MM = 178.0;   // ~7-inch, blend top
    /** X-class standard 13-inch props. */
    private static final double X_CLASS_PROP_MM = 330.0;
    private static final double IDLE_FRACTION = 0.075;
    private static final double LIPO_FULL_CELL = 4.2;

    /**
     * Keyed by DroneBuild equality; entries are never removed.
     */
    private static final Map<DroneBuild, MotorTimbre> CACHE = new ConcurrentHashMap<>();
    /** Freestyle-flavoured fallback used when no build is supplied. */
    public static final MotorTimbre DEFAULT = derive(DroneBuild.FREESTYLE);

    /** Cached build → timbre. Falls back to {@link #DEFAULT} on any gap. */
    public static MotorTimbre of(DroneBuild build) {
        if (build == null) return DEFAULT;
        MotorTimbre cached = CACHE.get(build);
        if (cached != null) return cached;
        MotorTimbre derived;
        try {
            derived = derive(build);
        } catch (RuntimeException e) {
            derived = DEFAULT;
        }
        // A build whose derivation throws is stored as DEFAULT and is not retried. Two threads
        // missing together both derive, and the later put replaces the earlier entry.
        CACHE.put(build, derived);
        return derived;
    }

    static MotorTimbre derive(DroneBuild build) {
        MotorType motor = build.motor();
        PropType prop = build.prop();

        // Unloaded estimate KV × cells × 4.2 V, e.g. 1800 × 6 × 4.2 = 45,360 RPM. A cell count
        // below one counts as one, so the estimate is not zeroed by it.
        double freeRpm = motor.kv * Math.max(1, build.battery().cells) * LIPO_FULL_CELL;
        double fullRpm = freeRpm;
        double hoverAtHover = Double.NaN;
        double ratio = Double.NaN;
        double hoverOutput = Double.NaN;
        try {
            AirframeSpec af = AirframeSpec.of(build);
            // Once AirframeSpec succeeds, its ceiling stays even if BuildAnalysis throws below;
            // only the hover RPM is dropped then.
            fullRpm = af.omegaMax * RAD_PER_SEC_TO_RPM;
            hoverAtHover = af.hoverOmega * RAD_PER_SEC_TO_RPM;
            BuildAnalysis analysis = BuildAnalysis.of(build);
            ratio = analysis.thrustToWeight();
            hoverOutput = analysis.hoverThrottlePercent() / 100.0;
        } catch (RuntimeException ignored) {
            // Physics derivation failed — drop the hover RPM, keep the rough estimate.
            hoverAtHover = Double.NaN;
        }

        // Idle is 7.5 % of the ceiling, e.g. 3,402 RPM for 45,360.
        double idleRpm = fullRpm * IDLE_FRACTION;
        double topRpm;
        // Thrust-to-weight must exceed 1, or √ratio would put full throttle at or below hover. For
        // example, hover 20,000 RPM with ratio 4 gives 40,000 RPM unless 0.92 × ceiling is lower.
        if (Double.isFinite(hoverAtHover) && hoverAtHover > idleRpm
                && Double.isFinite(ratio) && ratio > 1.0) {
            // Thrust ∝ RPM² at the hover point: full-throttle thrust is
            // ratio × hover thrust, so RPM_full = hoverRpm × √ratio, capped
            // below the motor's no-load ceiling.
            topRpm = Math.min(fullRpm * 0.92, hoverAtHover * Math.sqrt(ratio));
        } else {
            // No usable hover point, so full throttle falls back to 70 % of the ceiling.
            topRpm = fullRpm * 0.7;
        }
        // Guard the piecewise knee: hover between idle and top.
        double hoverRpm = (Double.isFinite(hoverAtHover) && hoverAtHover > idleRpm
                && hoverAtHover < topRpm) ? hoverAtHover : idleRpm + 0.4 * (topRpm - idleRpm);
        // An unusable hover RPM above sits 40 % of the way from idle to top, e.g. 3,000 → 30,000
        // gives 13,800. Keeping the knee inside (0.02, 0.98) keeps both divisions in rpmForOutput
        // away from zero.
        if (!Double.isFinite(hoverOutput) || hoverOutput <= 0.02 || hoverOutput >= 0.98) {
            hoverOutput = 0.35;
        }

        // 0 at 31 mm and 1 at 178 mm; a 127 mm prop gives 96 / 147 ≈ 0.65. The clamp means the
        // size axes below never see values past 1.
        float sizeClass = (float) clamp((prop.diameterMm - SMALLEST_PROP_MM)
                / (LARGEST_PROP_MM - SMALLEST_PROP_MM), 0.0, 1.0);
        // Counts below 1 become 1, so bladePassHz stays above zero for a positive rpm.
        int blades = Math.max(1, prop.blades);
        boolean ducted = build.frame().ducted;

        // --- Size and blade-count axes --------------------------------------
        // loudness grows with prop size; tilt rises with size and falls with
        // each blade above three.
        float loudness = (float) (0.42 + 0.58 * Math.sqrt(sizeClass));
        // Three blades is neutral: two add 0.28 and four subtract 0.28.
        float tilt = 1.15f + 0.28f * (3 - blades) + 0.35f * sizeClass;
        // Blade-pass harmonic weight: 2-blade props are more tonal.
        float rotor = 0.05f + 0.10f * sizeClass + (blades == 2 ? 0.06f : 0f);
        float whine = 0.10f + 0.26f * (1f - sizeClass);
        // Ducted frames add broadband turbulence.
        float noise = 0.22f + 0.30f * sizeClass + (ducted ? 0.08f : 0f);
        float rumble = 0.08f + 0.55f * sizeClass;

        // Duct resonance example: a 0.076 m prop gives 343 / (2 × 0.088) ≈ 1,949 Hz, inside the
        // 800–7,000 Hz clamp.
        float ductGain = ducted ? 0.30f : 0f;
        // Half-wavelength duct resonance: smaller duct → higher pitch.
        float ductHz = (float) clamp(343.0 / (2.0 * (prop.diameterMeters() + 0.012)),
                800.0, 7000.0);

        // --- Large-prop (X-class) axis --------------------------------------
        // X-class frames run 13-inch props — past the 7-inch top the 0..1 size
        // axis clamps and the class would sound identical to a 7-inch build.
        // Blend each axis by the overshoot: slower/heavier → more rumble,
        // rounder harmonics and lower whine.
        float big = (float) clamp((prop.diameterMm - LARGEST_PROP_MM)
                / (X_CLASS_PROP_MM - LARGEST_PROP_MM), 0.0, 1.0);
        // big is 0 up to 178 mm and 1 at 330 mm. It runs after every axis above, so those used the
        // clamped sizeClass; a 330 mm prop ends with sizeClass 2 and half the whine.
        if (big > 0f) {
            sizeClass += big;
            loudness += 0.25f * big;          // heavier air column, lower RPM
            tilt += 0.35f * big;              // rounder harmonic roll-off
            rotor += 0.04f * big;             // more blade-pass energy
            whine *= 1f - 0.5f * big;         // low slow motors whine less
            rumble += 0.35f * big;            // deeper bass for big props
        }

        // Detune is the same for every build, and current draw is floored at 1 A.
        return new MotorTimbre(blades, polePairs(motor), idleRpm, hoverRpm, topRpm,
                hoverOutput, prop.diameterMeters(), ducted, Math.max(1.0, motor.maxCurrent),
                sizeClass, loudness, tilt, rotor, whine, noise, rumble,
                ductGain, ductHz, 0.0065f);
    }

    /** Pole pairs from stator size — bigger motor, more poles (rough KV class). */
    static int polePairs(MotorType motor) {
        // < 18 mm stator ≈ 12 poles, otherwise 14 poles.
        return motor.definition().statorDiameterMm() >= 18.0 ? 7 : 6;
    }

    /**
     * RPM at a normalized output 0..1 — piecewise linear through
     * (0, idle) → (hover, hoverRpm) → (1, maxRpm).
     */
    public double rpmForOutput(double output) {
        // NaN or infinite output is treated as 0, i.e. idle.
        double o = Double.isFinite(output) ? clamp(output, 0.0, 1.0) : 0.0;
        if (o <= hoverOutput) {
            return idleRpm + (hoverRpm - idleRpm) * (o / hoverOutput);
        }
        // With idle 3,000, hover 15,000 at 0.35 and max 35,000, output 0.675 gives 15,000 + 20,000
        // × 0.5 = 25,000 RPM.
        return hoverRpm + (maxRpm - hoverRpm) * ((o - hoverOutput) / (1.0 - hoverOutput));
    }

    /** Blade-pass fundamental at a given rpm: blades × rev/s. */
    public double bladePassHz(double rpm) {
        // For example, 24,000 RPM with 3 blades is 400 rev/s × 3 = 1,200 Hz.
        return (rpm / 60.0) * blades;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
