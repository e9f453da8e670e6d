package de.synetra.propwash.drone;

import de.synetra.propwash.drone.led.LedSettings;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.AxisPid;
import de.synetra.propwash.sim.FlightControllerConfig;
import de.synetra.propwash.sim.ItermRelaxMode;
import de.synetra.propwash.sim.PidAutoTune;
import de.synetra.propwash.sim.PidLoopRate;
import de.synetra.propwash.sim.PidSource;
import de.synetra.propwash.sim.RateCurve;
import de.synetra.propwash.sim.RatesType;
import de.synetra.propwash.sim.ThrottleLimitType;
import de.synetra.propwash.sim.TpaMode;
import de.synetra.propwash.video.VtxSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ToDoubleFunction;

/**
 * The tune screen's field surface: one flat map of name to number for every FC
 * setting.
 *
 * The player selects the PID source explicitly (derived base or custom). Once
 * "Custom" is selected the PID axis fields become stored numbers; otherwise the
 * PID axes follow the derivation from the physical build.
 *
 * The key list is the whole UI contract: the screen renders it, validates it,
 * and sends it.
 */
public final class TuneMapping {

    /** PID source selector: derived base or an explicit custom tune. */
    public static final String PID_SOURCE = "pid.source";
    /** Camera uptilt is stored with the other drone tune numbers. */
    public static final String CAMERA_UPTILT = "camera.uptiltDeg";
    /** Arming angle-mode safety limit is a drone tune number. */
    public static final String ARM_MAX_ANGLE = "pid.armMaxAngleDeg";
    /**
     * Every stored or fallback uptilt is clamped to this range by clampUptilt.
     */
    public static final float CAMERA_UPTILT_MIN = 0.0F;
    public static final float CAMERA_UPTILT_MAX = 80.0F;

    /**
     * Must be declared above ENTRIES, because buildEntries reads it during static initialisation.
     */
    private static final String[] AXES = {"roll", "pitch", "yaw"};
    /**
     * Relative tolerance for same(). For |b| >= 1 it scales with b: at b = 45 the values may
     * differ by 0.0045. Below 1 it is an absolute 1e-4.
     */
    private static final double EPSILON = 1.0e-4;

    private record Entry(ToDoubleFunction<FlightControllerConfig> getter,
                         ObjDoubleConsumer<FlightControllerConfig> setter) {
    }

    /**
     * Insertion order matters. KEYS and both apply loops in toConfig follow it, and KEYS copies
     * this map, so it must be initialised first.
     */
    private static final Map<String, Entry> ENTRIES = buildEntries();
    private static final List<String> KEYS = List.copyOf(ENTRIES.keySet());
    /**
     * Three axes times p, i, d and ff gives 12 keys.
     */
    private static final List<String> PID_AXIS_KEYS = buildPidAxisKeys();

    private TuneMapping() {
    }

    public static List<String> keys() {
        return KEYS;
    }

    public static List<String> pidAxisKeys() {
        return PID_AXIS_KEYS;
    }

    /**
     * Whether a key is a flight controller tune field or a drone setting.
     */
    public static boolean isKnownKey(String key) {
        return ENTRIES.containsKey(key) || isDroneSetting(key);
    }

    /**
     * Whether this key belongs to the tune snapshot as a drone setting
     * (camera uptilt, LED or VTX settings).
     */
    public static boolean isDroneSetting(String key) {
        return CAMERA_UPTILT.equals(key)
                || LedSettings.isKey(key)
                || VtxSettings.isKey(key);
    }

    /**
     * The whole config a snapshot represents: filter fields are applied first,
     * the PID is derived from the physics spec and the filters, and the other
     * edited fields are laid over it. PID axis fields are only applied when the
     * source is Custom.
     */
    public static FlightControllerConfig toConfig(Map<String, Float> tune, AirframeSpec params) {
        FlightControllerConfig config = new FlightControllerConfig();
        for (var e : ENTRIES.entrySet()) {
            // Filters go in first and are sanitized, because the derivation reads them.
            if (e.getKey().startsWith("filters.")) {
                apply(config, tune, e.getKey(), e.getValue());
            }
        }
        config.filters.sanitize();
        // The derivation starts from the default PID the fresh config holds.
        config.pid = PidAutoTune.derive(params, config.filters, config.pid);
        boolean custom = sourceOf(tune) == PidSource.CUSTOM;
        for (var e : ENTRIES.entrySet()) {
            String key = e.getKey();
            // The source entry is never applied from the map. It is set below from sourceOf, which
            // also treats a bare axis key as Custom.
            if (key.startsWith("filters.") || PID_SOURCE.equals(key)) continue;
            // In Derived mode submitted axis values are ignored and the derived numbers stand. All
            // other keys apply in both modes.
            if (custom || !PID_AXIS_KEYS.contains(key)) {
                apply(config, tune, key, e.getValue());
            }
        }
        config.pid.source = custom ? PidSource.CUSTOM : PidSource.DERIVED;
        // The stored derivation basis follows the current build even when a
        // Custom PID tune is kept.
        config.pid.derivedForBuild = params.buildKey;
        // Sanitized last so that clamping sees the final mix of derived and edited values.
        config.sanitize();
        return config;
    }

    /** Every tune number of a config, in the form the screen needs. */
    public static Map<String, Float> fromConfig(FlightControllerConfig config) {
        // Sorted by key, not in ENTRIES order. Every ENTRIES key is present.
        Map<String, Float> out = new TreeMap<>();
        for (var e : ENTRIES.entrySet()) {
            out.put(e.getKey(), (float) e.getValue().getter().applyAsDouble(config));
        }
        return out;
    }

    /** The derived tune for a build with no edits laid over it. */
    public static Map<String, Float> defaults(AirframeSpec params) {
        // An empty map resolves to the Derived source, so this is the pure derivation.
        return fromConfig(toConfig(Map.of(), params));
    }

    /**
     * Every known tune number of an existing snapshot against the current
     * build; a key the snapshot does not mention resolves through the live
     * derivation.
     */
    public static Map<String, Float> effective(Map<String, Float> stored, AirframeSpec params) {
        Map<String, Float> out = fromConfig(toConfig(stored, params));
        // Drone settings outside the FC config pass through sanitized.
        Float uptilt = stored.get(CAMERA_UPTILT);
        if (uptilt != null && Float.isFinite(uptilt)) {
            out.put(CAMERA_UPTILT, clampUptilt(uptilt));
        }
        for (String key : LedSettings.KEYS) {
            Float value = stored.get(key);
            if (value != null && Float.isFinite(value)) {
                out.put(key, LedSettings.sanitize(key, value));
            }
        }
        VtxSettings.copyClean(stored, out);
        return out;
    }

    /**
     * Canonicalize raw submitted tune numbers to the sparse stored form: keep
     * only values that differ from the derived defaults, and drop PID source and
     * axis fields unless the source is Custom.
     */
    public static Map<String, Float> normalize(Map<String, Float> tune, AirframeSpec params) {
        FlightControllerConfig config = toConfig(tune, params);
        Map<String, Float> full = fromConfig(config);
        Map<String, Float> base = defaults(params);
        boolean custom = config.pid.source == PidSource.CUSTOM;
        Map<String, Float> out = new TreeMap<>();
        for (String key : KEYS) {
            float value = full.get(key);
            boolean pidKey = PID_SOURCE.equals(key) || PID_AXIS_KEYS.contains(key);
            // In Custom mode the source and all 12 axis values are always kept, even when they
            // equal the derivation, so the tune keeps its numbers when the build changes. In
            // Derived mode the source matches the base and drops out.
            if ((custom && pidKey) || !same(value, base.get(key))) {
                out.put(key, value);
            }
        }
        // Uptilt is kept whenever it is given and finite, even if it matches a default.
        Float uptilt = tune.get(CAMERA_UPTILT);
        if (uptilt != null && Float.isFinite(uptilt)) {
            out.put(CAMERA_UPTILT, clampUptilt(uptilt));
        }
        // An LED value is only stored once it departs from the default.
        for (String key : LedSettings.KEYS) {
            Float value = tune.get(key);
            if (value != null && Float.isFinite(value)) {
                float clean = LedSettings.sanitize(key, value);
                // Exact float comparison against the default after sanitizing.
                if (clean != LedSettings.defaultValue(key)) {
                    out.put(key, clean);
                }
            }
        }
        VtxSettings.copyClean(tune, out);
        return out;
    }

    /**
     * Apply one panel edit to the stored tune, preserving explicit PID source
     * ownership. Edits to PID axes count as custom edits, but an explicit
     * source change takes effect first. While Custom is selected, the current
     * effective axis values are attached to the request.
     */
    public static Map<String, Float> applyEdit(Map<String, Float> stored,
                                               Map<String, Float> edited,
                                               AirframeSpec params) {
        // Only the basis for detecting changes. The result is built from edited alone, so a field
        // missing from edited falls back to the derivation or default.
        Map<String, Float> before = effective(stored, params);
        Map<String, Float> merged = new TreeMap<>();
        for (var e : edited.entrySet()) {
            // Null, non-finite and unknown entries are dropped before any decision.
            if (e.getKey() != null && e.getValue() != null
                    && Float.isFinite(e.getValue()) && isKnownKey(e.getKey())) {
                merged.put(e.getKey(), e.getValue());
            }
        }
        boolean axisPresent = false;
        boolean axisChanged = false;
        for (String key : PID_AXIS_KEYS) {
            Float v = merged.get(key);
            if (v != null) {
                axisPresent = true;
                // An axis resent at its current effective value is not a change. A full form
                // resubmit therefore does not force Custom.
                axisChanged |= !same(v, before.get(key));
            }
        }
        Float requested = merged.get(PID_SOURCE);
        // A requested source equal to the current one is not a switch.
        boolean sourceSwitched = requested != null
                && enumValue(PidSource.values(), requested) != sourceOf(before);
        // A changed axis without a source switch selects Custom; an explicit
        // source change is kept as requested.
        if (!sourceSwitched && axisChanged) {
            // If a switch and an axis change come together, the switch wins. Switching to Derived
            // then drops the axis values in normalize.
            merged.put(PID_SOURCE, (float) PidSource.CUSTOM.ordinal());
        } else if (requested == null) {
            // With no requested source, unchanged axes keep the previous source. Without any axis
            // field the result is Derived.
            merged.put(PID_SOURCE, axisPresent
                    ? before.get(PID_SOURCE) : (float) PidSource.DERIVED.ordinal());
        }
        // With a Custom source, fill in any missing axis from the effective values.
        if (sourceOf(merged) == PidSource.CUSTOM) {
            for (String key : PID_AXIS_KEYS) {
                // On entering Custom, absent axes are frozen at the effective values, which are
                // the derived numbers when switching from Derived.
                merged.putIfAbsent(key, before.get(key));
            }
        }
        return normalize(merged, params);
    }

    /** Camera uptilt degrees, using the given fallback when none is stored. */
    public static float cameraUptilt(Map<String, Float> tune, float fallback) {
        Float v = tune.get(CAMERA_UPTILT);
        // The fallback is clamped as well, so the result is always within 0..80.
        return v == null || !Float.isFinite(v) ? clampUptilt(fallback) : clampUptilt(v);
    }

    public static float clampUptilt(float degrees) {
        // NaN and infinities become 0 instead of passing through min/max.
        if (!Float.isFinite(degrees)) return 0.0F;
        return Math.max(CAMERA_UPTILT_MIN, Math.min(CAMERA_UPTILT_MAX, degrees));
    }

    /**
     * Effective source for a stored subset. Without an explicit source, the
     * physical derivation owns the PIDs unless an axis was submitted.
     */
    public static PidSource sourceOf(Map<String, Float> tune) {
        Float source = tune.get(PID_SOURCE);
        if (source != null) {
            // An explicit source always wins over the presence of axis keys.
            return enumValue(PidSource.values(), source);
        }
        for (String key : PID_AXIS_KEYS) {
            if (tune.containsKey(key)) return PidSource.CUSTOM;
        }
        return PidSource.DERIVED;
    }

    private static void apply(FlightControllerConfig config, Map<String, Float> tune,
                              String key, Entry entry) {
        Float v = tune.get(key);
        // An absent or non-finite value leaves the config's current value in place.
        if (v != null && Float.isFinite(v)) {
            entry.setter().accept(config, v);
        }
    }

    private static boolean same(float a, float b) {
        return Math.abs(a - b) <= EPSILON * Math.max(1.0, Math.abs(b));
    }

    private static <E extends Enum<E>> E enumValue(E[] values, double raw) {
        // Rounded, then clamped into range. For example 1.6 gives index 2, -3 gives 0, and 99
        // gives the last constant. NaN rounds to 0.
        long index = Math.round(raw);
        if (index < 0) index = 0;
        else if (index >= values.length) index = values.length - 1;
        return values[(int) index];
    }

    private static List<String> buildPidAxisKeys() {
        List<String> keys = new ArrayList<>();
        for (String axis : AXES) {
            for (String term : new String[] {"p", "i", "d", "ff"}) {
                keys.add("pid." + axis + "." + term);
            }
        }
        return Collections.unmodifiableList(keys);
    }

    private static Map<String, Entry> buildEntries() {
        Map<String, Entry> m = new LinkedHashMap<>();

        // Rates.
        enumEntry(m, "rates.type", RatesType.values(),
                c -> c.rates.type, (c, v) -> c.rates.type = v);
        for (String axis : AXES) {
            // Each axis lambda captures its own axis name. Any name other than roll or pitch maps
            // to yaw.
            Function<FlightControllerConfig, RateCurve> curve = c -> switch (axis) {
                case "roll" -> c.rates.roll;
                case "pitch" -> c.rates.pitch;
                default -> c.rates.yaw;
            };
            String p = "rates." + axis + ".";
            number(m, p + "rcRate", c -> curve.apply(c).rcRate, (c, v) -> curve.apply(c).rcRate = v);
            number(m, p + "superRate", c -> curve.apply(c).superRate, (c, v) -> curve.apply(c).superRate = v);
            number(m, p + "rcExpo", c -> curve.apply(c).rcExpo, (c, v) -> curve.apply(c).rcExpo = v);
            number(m, p + "centerRateDps", c -> curve.apply(c).centerRateDps, (c, v) -> curve.apply(c).centerRateDps = v);
            number(m, p + "maxRateDps", c -> curve.apply(c).maxRateDps, (c, v) -> curve.apply(c).maxRateDps = v);
            number(m, p + "actualExpo", c -> curve.apply(c).actualExpo, (c, v) -> curve.apply(c).actualExpo = v);
        }
        number(m, "rates.rcDeadband", c -> c.rates.rcDeadband, (c, v) -> c.rates.rcDeadband = v);
        number(m, "rates.yawDeadband", c -> c.rates.yawDeadband, (c, v) -> c.rates.yawDeadband = v);

        // PID_SOURCE gets no entry in PID_AXIS_KEYS, so normalize handles it as its own key.
        enumEntry(m, PID_SOURCE, PidSource.values(),
                c -> c.pid.source, (c, v) -> c.pid.source = v);

        // PID.
        for (String axis : AXES) {
            Function<FlightControllerConfig, AxisPid> pid = c -> switch (axis) {
                case "roll" -> c.pid.roll;
                case "pitch" -> c.pid.pitch;
                default -> c.pid.yaw;
            };
            String p = "pid." + axis + ".";
            number(m, p + "p", c -> pid.apply(c).p, (c, v) -> pid.apply(c).p = v);
            number(m, p + "i", c -> pid.apply(c).i, (c, v) -> pid.apply(c).i = v);
            number(m, p + "d", c -> pid.apply(c).d, (c, v) -> pid.apply(c).d = v);
            number(m, p + "ff", c -> pid.apply(c).ff, (c, v) -> pid.apply(c).ff = v);
        }
        number(m, "pid.angleStrength", c -> c.pid.angleStrength, (c, v) -> c.pid.angleStrength = v);
        number(m, "pid.angleLimitDeg", c -> c.pid.angleLimitDeg, (c, v) -> c.pid.angleLimitDeg = v);
        number(m, "pid.horizonStrength", c -> c.pid.horizonStrength, (c, v) -> c.pid.horizonStrength = v);
        enumEntry(m, "pid.itermRelax", ItermRelaxMode.values(),
                c -> c.pid.itermRelax, (c, v) -> c.pid.itermRelax = v);
        number(m, "pid.antiGravityGain", c -> c.pid.antiGravityGain, (c, v) -> c.pid.antiGravityGain = v);
        enumEntry(m, "pid.tpaMode", TpaMode.values(),
                c -> c.pid.tpaMode, (c, v) -> c.pid.tpaMode = v);
        number(m, "pid.tpaRatePercent", c -> c.pid.tpaRatePercent, (c, v) -> c.pid.tpaRatePercent = v);
        number(m, "pid.tpaBreakpoint", c -> c.pid.tpaBreakpoint, (c, v) -> c.pid.tpaBreakpoint = v);
        // Booleans are carried as 1 or 0. Any value from 0.5 upward reads as true.
        m.put("pid.airmode", new Entry(c -> c.pid.airmode ? 1.0 : 0.0,
                (c, v) -> c.pid.airmode = v >= 0.5));
        number(m, "pid.motorIdlePercent", c -> c.pid.motorIdlePercent, (c, v) -> c.pid.motorIdlePercent = v);

        number(m, "pid.throttleMid", c -> c.pid.throttleMid, (c, v) -> c.pid.throttleMid = v);
        number(m, "pid.throttleExpo", c -> c.pid.throttleExpo, (c, v) -> c.pid.throttleExpo = v);
        enumEntry(m, "pid.throttleLimitType", ThrottleLimitType.values(),
                c -> c.pid.throttleLimitType, (c, v) -> c.pid.throttleLimitType = v);
        number(m, "pid.throttleLimitPercent", c -> c.pid.throttleLimitPercent, (c, v) -> c.pid.throttleLimitPercent = v);
        number(m, "pid.thrustLinearPercent", c -> c.pid.thrustLinearPercent, (c, v) -> c.pid.thrustLinearPercent = v);
        number(m, "pid.vbatSagCompensationPercent", c -> c.pid.vbatSagCompensationPercent, (c, v) -> c.pid.vbatSagCompensationPercent = v);
        // Despite the pid. prefix this sets a top-level config field. It is not an axis key, so it
        // applies in both PID modes.
        number(m, ARM_MAX_ANGLE, c -> c.armMaxTiltDeg, (c, v) -> c.armMaxTiltDeg = v);

        // Hold.
        number(m, "hold.altP", c -> c.hold.altP, (c, v) -> c.hold.altP = v);
        number(m, "hold.altI", c -> c.hold.altI, (c, v) -> c.hold.altI = v);
        number(m, "hold.altD", c -> c.hold.altD, (c, v) -> c.hold.altD = v);
        number(m, "hold.climbRateCms", c -> c.hold.climbRateCms, (c, v) -> c.hold.climbRateCms = v);
        number(m, "hold.throttleDeadbandPercent", c -> c.hold.throttleDeadbandPercent, (c, v) -> c.hold.throttleDeadbandPercent = v);
        m.put("hold.midThrottle", new Entry(c -> c.hold.midThrottle ? 1.0 : 0.0,
                (c, v) -> c.hold.midThrottle = v >= 0.5));
        number(m, "hold.posP", c -> c.hold.posP, (c, v) -> c.hold.posP = v);
        number(m, "hold.posI", c -> c.hold.posI, (c, v) -> c.hold.posI = v);
        number(m, "hold.posD", c -> c.hold.posD, (c, v) -> c.hold.posD = v);
        number(m, "hold.posMaxAngleDeg", c -> c.hold.posMaxAngleDeg, (c, v) -> c.hold.posMaxAngleDeg = v);
        number(m, "hold.stickDeadbandPercent", c -> c.hold.stickDeadbandPercent, (c, v) -> c.hold.stickDeadbandPercent = v);
        number(m, "hold.minSatellites", c -> c.hold.minSatellites, (c, v) -> c.hold.minSatellites = v);

        // Filters.
        enumEntry(m, "filters.pidLoop", PidLoopRate.values(),
                c -> c.filters.pidLoop, (c, v) -> c.filters.pidLoop = v);
        number(m, "filters.gyroLpfHz", c -> c.filters.gyroLpfHz, (c, v) -> c.filters.gyroLpfHz = v);
        number(m, "filters.dtermLpf1Hz", c -> c.filters.dtermLpf1Hz, (c, v) -> c.filters.dtermLpf1Hz = v);
        number(m, "filters.dtermLpf2Hz", c -> c.filters.dtermLpf2Hz, (c, v) -> c.filters.dtermLpf2Hz = v);
        number(m, "filters.rcSmoothingHz", c -> c.filters.rcSmoothingHz, (c, v) -> c.filters.rcSmoothingHz = v);

        return Collections.unmodifiableMap(m);
    }

    private static void number(Map<String, Entry> m, String key,
                               ToDoubleFunction<FlightControllerConfig> getter,
                               ObjDoubleConsumer<FlightControllerConfig> setter) {
        m.put(key, new Entry(getter, setter));
    }

    private static <E extends Enum<E>> void enumEntry(Map<String, Entry> m, String key, E[] values,
                                                      Function<FlightControllerConfig, E> getter, EnumSetter<E> setter) {
        // Enums travel as ordinals. The setter rounds and clamps through enumValue.
        m.put(key, new Entry(c -> {
            E value = getter.apply(c);
            // A missing mode serializes as zero.
            return value == null ? 0 : value.ordinal();
        }, (c, v) -> setter.set(c, enumValue(values, v))));
    }

    @FunctionalInterface
    private interface EnumSetter<E> {
        void set(FlightControllerConfig config, E value);
    }
}
