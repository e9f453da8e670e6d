package de.synetra.propwash.audio;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.sim.AirframeSpec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Level → reach → cutoff model for one drone build: connects the physics
 * hover state to how far away the drone is heard and how much of the mix
 * survives. Level at 1 m decays 6 dB per doubling of distance (inverse
 * square law), and atmospheric absorption removes treble over range —
 * brighter up close, rounded and faint far, silence beyond.
 *
 * <h2>The calibration chain</h2>
 * The reference rotor sits at {@value #REFERENCE_LEVEL_DB} dB at 1 m. From
 * there:
 * <ul>
 *   <li><b>power</b> — +10 dB per ×10 of shaft power.</li>
 *   <li><b>tip Mach</b> — {@value #MACH_EXPONENT} × 10·log10(M / M₀).</li>
 *   <li><b>prop size</b> — {@value #SIZE_SLOPE_DB} dB per ×10 prop
 *       diameter.</li>
 *   <li><b>restraint</b> — the rotor level moves the result by only
 *       {@value #ROTOR_SHARE} × (rotor level − size level), limited to ±
 *       {@value #ROTOR_BAND_DB} dB around the size-only level.</li>
 *   <li><b>distance</b> — level − 20·log10(d) (free field), plus absorption
 *       over range for the treble.</li>
 * </ul>
 * Reference: {@value #REFERENCE_POWER_W} W shaft power,
 * {@value #REFERENCE_TIP_MACH} tip Mach, {@value #REFERENCE_PROP_MM} mm prop.
 *
 * <p>Pure Java / JDK-only; {@link #of} caches per {@link DroneBuild}.</p>
 */
public record SoundReach(
        /** Total shaft power of the four rotors at hover (W): 4·kTorque·ω³. */
        double shaftPowerW,
        /** Physics tip Mach at hover (v_tip / 343). */
        double tipMach,
        /** Prop diameter in mm at the hover evaluation (fallback default). */
        double propDiameterMm,
        /** Rotor level at 1 m in dB (power × tip Mach), before size/restraint. */
        double rotorLevelDb,
        /** Sized, restrained level at 1 m in dB. */
        double levelDb,
        /** Reach (blocks) at hover output. */
        double hoverRangeBlocks,
        /** Amplitude at hover. */
        double hoverAmplitude) {

    /** Level (dB at 1 m) of the reference rotor. */
    public static final double REFERENCE_LEVEL_DB = 80.0;

    /** Shaft power (W) the reference level is anchored at. */
    public static final double REFERENCE_POWER_W = 60.0;

    /** Reference tip Mach the curve is anchored at. */
    public static final double REFERENCE_TIP_MACH = 0.21;

    /** Reference prop diameter (mm) the size shift is anchored at. */
    public static final double REFERENCE_PROP_MM = 130.0;

    /** Tip-Mach exponent of the level curve. */
    public static final double MACH_EXPONENT = 3.0;

    /** dB per ×10 prop diameter. */
    public static final double SIZE_SLOPE_DB = 18.0;

    /** Fraction of the rotor level's deviation from the size level that reaches the mix. */
    public static final double ROTOR_SHARE = 0.5;

    /** Max shift (dB) the rotor deviation may apply to the size level. */
    public static final double ROTOR_BAND_DB = 1.0;

    /** Level (dB) below which the drone is no longer heard. */
    public static final double THRESHOLD_DB = 43.0;

    /** Distance (blocks) inside which attenuation stays at 1. */
    public static final double NEAR_BLOCKS = 3.0;

    /** Fraction of range past which the curve eases to silence. */
    public static final double FADE_START = 0.5;

    /** Exponent mapping the amplitude ratio to the range ratio. */
    public static final double THROTTLE_EXPONENT = 0.5;

    /** Floor (blocks): something is always audible up close. */
    public static final double MIN_RANGE_BLOCKS = 4.0;

    /** Ceiling (blocks): no frame ever carries beyond this. */
    public static final double MAX_RANGE_BLOCKS = 160.0;

    /** Full-mix low-pass cutoff up close (Hz). */
    public static final double CLOSE_CUTOFF_HZ = 14_000.0;

    /** Full-mix low-pass cutoff far away (Hz). */
    public static final double FAR_CUTOFF_HZ = 1_800.0;

    private static final double SPEED_OF_SOUND = 343.0;
    /** Air absorption at 8 kHz (dB/m). */
    private static final double ABSORPTION_8K_DB_PER_M = 0.117;
    /** Absorption grows with frequency: α ∝ f^1.8. */
    private static final double ABSORPTION_SLOPE = 1.8;
    /** Absorption (dB) at the cutoff frequency. */
    private static final double CUTOFF_DROP_DB = 3.0;

    /**
     * fromRotor floors hoverAmplitude here, which keeps the division in rangeBlocks finite.
     */
    private static final double MIN_AMPLITUDE = 1e-4;

    private static final Map<DroneBuild, SoundReach> CACHE = new ConcurrentHashMap<>();
    /** The reference rotor combination, self-derived so it survives tuning. */
    public static final SoundReach REFERENCE = fromRotor(
            REFERENCE_POWER_W, REFERENCE_TIP_MACH, REFERENCE_PROP_MM,
            amplitude(10_500.0, 34_000.0, 0.23));

    /** Cached build → reach (falls back to REFERENCE on any gap). */
    public static SoundReach of(DroneBuild build) {
        if (build == null) return REFERENCE;
        SoundReach cached = CACHE.get(build);
        if (cached != null) return cached;
        SoundReach derived;
        try {
            derived = derive(build);
        } catch (RuntimeException e) {
            derived = REFERENCE;
        }
        // A build whose derivation throws is stored as REFERENCE and is not retried.
        CACHE.put(build, derived);
        return derived;
    }

    static SoundReach derive(DroneBuild build) {
        AirframeSpec af = AirframeSpec.of(build);
        MotorTimbre timbre = MotorTimbre.of(build);
        double omega = af.hoverOmega;
        // Torque grows with ω², so shaft power is kTorque·ω³, taken four times for the four
        // rotors.
        double motorW = 4.0 * af.kTorque * omega * omega * omega;
        // Tip speed ω·r over the speed of sound.
        double tipMach = omega * af.propRadius / SPEED_OF_SOUND;
        // Such builds get REFERENCE outright rather than the floors inside levelDb.
        if (!Double.isFinite(motorW) || motorW <= 0.0
                || !Double.isFinite(tipMach) || tipMach <= 0.0) {
            return REFERENCE;
        }
        double amplitude = amplitude(timbre.hoverRpm(), timbre.maxRpm(), timbre.hoverOutput());
        return fromRotor(motorW, tipMach, af.propDiameter * 1000.0, amplitude);
    }

    /**
     * The single rotor calibration point: shaft power and tip Mach →
     * loudness at 1 m, then sized and restrained around the size level.
     */
    public static SoundReach fromRotor(double shaftPowerW, double tipMach,
                                       double propDiameterMm, double hoverAmplitude) {
        double rotorLevel = levelDb(shaftPowerW, tipMach);
        // Diameters of 1 mm or less, or non-finite ones, are replaced by the 130 mm reference.
        double size = Double.isFinite(propDiameterMm) && propDiameterMm > 1.0
                ? propDiameterMm : REFERENCE_PROP_MM;
        // For 120 W at Mach 0.42 on a 130 mm prop, the rotor level is 80 + 3.01 + 9.03 = 92.04 dB.
        // Half its 12.04 dB deviation clamps to +1, giving 81 dB and a range of 10^(38/20) ≈ 79
        // blocks.
        double levelDb = sizedLevelDb(rotorLevel, size);
        double amp = Double.isFinite(hoverAmplitude) && hoverAmplitude > MIN_AMPLITUDE
                ? hoverAmplitude : MIN_AMPLITUDE;
        return new SoundReach(shaftPowerW, tipMach, size, rotorLevel, levelDb,
                rangeForLevel(levelDb), amp);
    }

    /** Size-only level at 1 m — the restraint anchor. */
    public static double sizeLevelDb(double propDiameterMm) {
        double size = Double.isFinite(propDiameterMm) && propDiameterMm > 1.0 ? propDiameterMm : REFERENCE_PROP_MM;
        // For example, a 254 mm prop gives 80 + 18 × log10(1.954) ≈ 85.2 dB.
        return REFERENCE_LEVEL_DB + SIZE_SLOPE_DB * Math.log10(size / REFERENCE_PROP_MM);
    }

    /**
     * Restrained sized level: the rotor's share of its deviation lands on
     * the size level, limited to ± {@value #ROTOR_BAND_DB} dB.
     */
    public static double sizedLevelDb(double rotorLevelDb, double propDiameterMm) {
        double sized = sizeLevelDb(propDiameterMm);
        // A non-finite rotor level yields exactly the size level.
        double rotor = Double.isFinite(rotorLevelDb) ? rotorLevelDb : sized;
        return sized + clamp(ROTOR_SHARE * (rotor - sized), -ROTOR_BAND_DB, ROTOR_BAND_DB);
    }

    /** Level at 1 m in dB from shaft power and tip Mach (see class doc). */
    public static double levelDb(double shaftPowerW, double tipMach) {
        // The floors keep log10 finite, since zero power would otherwise give −∞ dB.
        double power = Double.isFinite(shaftPowerW) && shaftPowerW > 1e-6 ? shaftPowerW : 1e-6;
        double mach = Double.isFinite(tipMach) && tipMach > 1e-4 ? tipMach : 1e-4;
        return REFERENCE_LEVEL_DB
                + 10.0 * Math.log10(power / REFERENCE_POWER_W)
                + 30.0 * Math.log10(mach / REFERENCE_TIP_MACH);
    }

    /** Free-field level at a distance (inverse square law); distances below 1 m count as 1 m. */
    public static double levelAt(double levelDb, double distance) {
        // Distances inside 1 m never raise the level above its 1 m value.
        return levelDb - 20.0 * Math.log10(Math.max(1.0, distance));
    }

    /** Distance at which the free-field level drops to {@link #THRESHOLD_DB}. */
    public static double rangeForLevel(double levelDb) {
        // Inverse of levelAt, e.g. 81 dB gives ≈ 79.4. A level under 43 dB gives less than 1,
        // which rangeBlocks and hoverRange clamp to 4.
        return Math.pow(10.0, (levelDb - THRESHOLD_DB) / 20.0);
    }

    /** Mix reach (blocks) for a live amplitude. */
    public double rangeBlocks(double amplitude) {
        double amp = Double.isFinite(amplitude) && amplitude > 0.0 ? amplitude : 0.0;
        // Reach scales with √(amplitude ratio), so four times the hover amplitude doubles it. Zero
        // or NaN amplitude drops to the 4-block floor.
        double range = hoverRangeBlocks * Math.pow(amp / hoverAmplitude, THROTTLE_EXPONENT);
        return clamp(range, MIN_RANGE_BLOCKS, MAX_RANGE_BLOCKS);
    }

    /** Mix reach at hover output (blocks). */
    public double hoverRange() {
        return clamp(hoverRangeBlocks, MIN_RANGE_BLOCKS, MAX_RANGE_BLOCKS);
    }

    /**
     * Relative amplitude at the given state — the rpm fraction of
     * {@code maxRpm} raised to 0.6, times a load boost from 0.6 to 1.0.
     */
    public static double amplitude(double rpm, double maxRpm, double load) {
        double fraction = Double.isFinite(rpm) && rpm > 0.0
                ? Math.min(1.0, rpm / Math.max(1_000.0, maxRpm)) : 0.0;
        double loadV = Double.isFinite(load) ? clamp(load, 0.0, 1.0) : 0.0;
        return Math.pow(fraction, 0.6) * (0.6 + 0.4 * loadV);
    }

    /**
     * Loudness 0..1 at a distance: 1 inside {@value #NEAR_BLOCKS} blocks,
     * {@value #NEAR_BLOCKS}/d beyond, easing to 0 across the last half of the
     * range and 0 at or beyond it.
     */
    public static double attenuation(double distance, double range) {
        // Non-finite input or a non-positive range mutes.
        if (!Double.isFinite(distance) || !Double.isFinite(range) || range <= 0.0) return 0.0;
        double d = Math.max(0.0, distance);
        if (d >= range) return 0.0;
        double inv = d <= NEAR_BLOCKS ? 1.0 : NEAR_BLOCKS / d;
        double x = d / range;
        if (x <= FADE_START) return inv;
        double t = (x - FADE_START) / (1.0 - FADE_START);
        // Smoothstep 3t² − 2t³ over the outer half: with range 80 and d = 60, t = 0.5 gives 0.05 ×
        // 0.5 = 0.025.
        return inv * (1.0 - t * t * (3.0 - 2.0 * t));
    }

    /**
     * Full-mix low-pass cutoff (Hz) at a distance, from atmospheric
     * absorption: α(f) = {@value #ABSORPTION_8K_DB_PER_M} · (f/8k)^{@value #ABSORPTION_SLOPE}
     * dB/m; the cutoff is the frequency absorbed by {@value #CUTOFF_DROP_DB}
     * dB over the distance, clamped between the far and close cutoffs.
     */
    public static double airCutoffHz(double distance) {
        if (!Double.isFinite(distance) || distance <= 1.0) return CLOSE_CUTOFF_HZ;
        // Solves α(f)·d = 3 dB for f: 10 m gives ≈ 13.5 kHz and 100 m ≈ 3.8 kHz. The close cutoff
        // holds to about 9.4 m and the far one from about 376 m.
        double frequency = 8_000.0 * Math.pow(
                CUTOFF_DROP_DB / (ABSORPTION_8K_DB_PER_M * distance),
                1.0 / ABSORPTION_SLOPE);
        return clamp(frequency, FAR_CUTOFF_HZ, CLOSE_CUTOFF_HZ);
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
