/*
 * Defines the tune key names that the editor and the tune maps share, plus a catalog that maps
 * each catalog key to a TuneParam holding its value domain. Keys are dotted strings grouped by
 * section, and per-axis keys are built from the lowercased axis name by pidKey and rateKey. The
 * static initializer fills the table once, section by section, then seals it. param returns null
 * for any key outside the table, and TuneEdits treats such keys as plain stored floats.
 * isPidTermKey recognises the same keys that pidTermKeys generates, and isDerivedKey widens that
 * set by two constants.
 */
package de.synetra.propwash.ui;

import de.synetra.propwash.sim.Axis;
import de.synetra.propwash.sim.ItermRelaxMode;
import de.synetra.propwash.sim.PidLoopRate;
import de.synetra.propwash.sim.PidSource;
import de.synetra.propwash.sim.RatesType;
import de.synetra.propwash.sim.ThrottleLimitType;
import de.synetra.propwash.sim.TpaMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The catalog of every tune parameter the configuration screen offers, with
 * its value domain (range, step, display precision).
 *
 * The drone model runs on {@link de.synetra.propwash.sim.FlightControllerConfig}
 * itself; this catalog is the editor's domain model — which values exist and
 * how they may be stepped.
 */
public final class TuneKeys {

    // ── rates ────────────────────────────────────────────────────────────────

    public static final String RATES_TYPE = "rates.type";
    public static final String RC_DEADBAND = "rates.rcDeadband";
    public static final String YAW_DEADBAND = "rates.yawDeadband";

    // ── pid ──────────────────────────────────────────────────────────────────

    /** Derived or manual PID, as a {@link PidSource} ordinal. */
    public static final String PID_SOURCE = "pid.source";

    /**
     * Like the PID terms, this key counts as build-derived in isDerivedKey, so TuneDefaults.merge
     * keeps a local value for it over a provided one.
     */
    public static final String ANGLE_STRENGTH = "pid.angleStrength";
    public static final String ANGLE_LIMIT = "pid.angleLimitDeg";
    public static final String HORIZON_STRENGTH = "pid.horizonStrength";
    public static final String ITERM_RELAX = "pid.itermRelax";
    public static final String ANTI_GRAVITY = "pid.antiGravityGain";
    public static final String TPA_MODE = "pid.tpaMode";
    public static final String TPA_RATE = "pid.tpaRatePercent";
    public static final String TPA_BREAKPOINT = "pid.tpaBreakpoint";
    public static final String AIRMODE = "pid.airmode";
    public static final String MOTOR_IDLE = "pid.motorIdlePercent";
    public static final String THROTTLE_MID = "pid.throttleMid";
    public static final String THROTTLE_EXPO = "pid.throttleExpo";
    public static final String THROTTLE_LIMIT_TYPE = "pid.throttleLimitType";
    public static final String THROTTLE_LIMIT = "pid.throttleLimitPercent";
    public static final String THRUST_LINEAR = "pid.thrustLinearPercent";
    public static final String VBAT_SAG = "pid.vbatSagCompensationPercent";
    public static final String ARM_MAX_ANGLE = "pid.armMaxAngleDeg";

    /**
     * Only these exact suffixes make a PID term key. For example, "pid.<axis>.p" matches, while
     * "pid.<axis>.p.x" does not, because its suffix "p.x" is not in this list.
     */
    public static final List<String> PID_TERMS = List.of("p", "i", "d", "ff");

    public static String pidKey(Axis axis, String term) {
        // Builds "pid.<lowercased axis name>.<term>", which is the exact shape isPidTermKey parses
        // back by prefix and suffix.
        return "pid." + axisName(axis) + "." + term;
    }

    /** The 12 per-axis PID term keys — exactly the manual block under PID_SOURCE. */
    public static List<String> pidTermKeys() {
        // The capacity is only an initial size hint. A fresh list is returned on every call,
        // ordered axis by axis and, within an axis, in PID_TERMS order.
        List<String> keys = new ArrayList<>(12);
        for (Axis axis : Axis.values()) {
            for (String term : PID_TERMS) keys.add(pidKey(axis, term));
        }
        return keys;
    }

    /** rates.<axis>.<field> fields. */
    public static final List<String> RATE_FIELDS =
            List.of("rcRate", "superRate", "rcExpo", "centerRateDps", "maxRateDps", "actualExpo");

    public static String rateKey(Axis axis, String field) {
        // TuneEdits.linkRates builds its centerRateDps and maxRateDps keys through this method, so
        // these field strings must match the ones registered in the table.
        return "rates." + axisName(axis) + "." + field;
    }

    public static String axisName(Axis axis) {
        // Locale.ROOT keeps the lowercasing independent of the default locale; under a Turkish
        // locale, for example, an "I" would otherwise lower to a dotless i and the keys would no
        // longer match.
        return axis.name().toLowerCase(Locale.ROOT);
    }

    /** True for the 12 PID term keys — the manual block's only members. */
    public static boolean isPidTermKey(String key) {
        for (Axis axis : Axis.values()) {
            // The trailing dot in the prefix stops an axis name from matching a longer word that
            // merely starts with it.
            String prefix = "pid." + axisName(axis) + ".";
            if (key.startsWith(prefix) && PID_TERMS.contains(key.substring(prefix.length()))) return true;
        }
        return false;
    }

    /** True for the keys derived from the build: the PID terms, the angle strength and the TPA breakpoint. */
    public static boolean isDerivedKey(String key) {
        // Keys that pass this test keep their local value in TuneDefaults.merge, even when a
        // provided map has a finite value for them.
        return isPidTermKey(key) || key.equals(ANGLE_STRENGTH) || key.equals(TPA_BREAKPOINT);
    }

    // ── filters ──────────────────────────────────────────────────────────────

    public static final String PID_LOOP = "filters.pidLoop";
    /**
     * Every key with the "filters." prefix is selected by TuneDefaults.affectsDefaults as an input
     * to the default derivation. Renaming this prefix changes which tune values shape the build's
     * defaults.
     */
    public static final String GYRO_LPF = "filters.gyroLpfHz";
    public static final String DTERM_LPF1 = "filters.dtermLpf1Hz";
    public static final String DTERM_LPF2 = "filters.dtermLpf2Hz";
    public static final String RC_SMOOTHING = "filters.rcSmoothingHz";

    // ── hold ─────────────────────────────────────────────────────────────────

    public static final String HOLD_ALT_P = "hold.altP";
    public static final String HOLD_ALT_I = "hold.altI";
    public static final String HOLD_ALT_D = "hold.altD";
    public static final String HOLD_CLIMB_RATE = "hold.climbRateCms";
    public static final String HOLD_THROTTLE_DEADBAND = "hold.throttleDeadbandPercent";
    public static final String HOLD_MID_THROTTLE = "hold.midThrottle";
    public static final String HOLD_POS_P = "hold.posP";
    public static final String HOLD_POS_I = "hold.posI";
    public static final String HOLD_POS_D = "hold.posD";
    public static final String HOLD_MAX_ANGLE = "hold.posMaxAngleDeg";
    public static final String HOLD_STICK_DEADBAND = "hold.stickDeadbandPercent";
    public static final String HOLD_MIN_SATS = "hold.minSatellites";

    // ── the parameter table ──────────────────────────────────────────────────

    private static final Map<String, TuneParam> PARAMS;

    static {
        // A LinkedHashMap keeps insertion order, so params() iterates in the order the entries are
        // added below: rates, pid, filters, hold, with each per-axis block ordered axis by axis.
        Map<String, TuneParam> p = new LinkedHashMap<>();

        // rates
        add(p, TuneParam.choice(RATES_TYPE, RatesType.class));
        // Center and max rate share one range, so TuneEdits.linkRates can write either one's value
        // into the other when an edit leaves max below center.
        for (Axis axis : Axis.values()) {
            add(p, TuneParam.number(rateKey(axis, "rcRate"), 0.01, 2.55, 0.01, 2, ""));
            add(p, TuneParam.number(rateKey(axis, "superRate"), 0.00, 0.99, 0.01, 2, ""));
            add(p, TuneParam.number(rateKey(axis, "rcExpo"), 0.00, 1.00, 0.01, 2, ""));
            add(p, TuneParam.number(rateKey(axis, "centerRateDps"), 10, 1998, 5, 0, "°/s"));
            add(p, TuneParam.number(rateKey(axis, "maxRateDps"), 10, 1998, 10, 0, "°/s"));
            add(p, TuneParam.number(rateKey(axis, "actualExpo"), 0.00, 1.00, 0.01, 2, ""));
        }
        add(p, TuneParam.scaled(RC_DEADBAND, 0, 0.20, 0.005, 1, 100, "%"));
        add(p, TuneParam.scaled(YAW_DEADBAND, 0, 0.20, 0.005, 1, 100, "%"));

        // pid
        add(p, TuneParam.choice(PID_SOURCE, PidSource.class));
        // Registering the term keys makes param non-null for them. As a result, TuneEdits.set
        // sanitizes edited terms and TuneEdits.clean sanitizes them on load instead of keeping
        // them raw.
        for (Axis axis : Axis.values()) {
            add(p, TuneParam.number(pidKey(axis, "p"), 0, 250, 1, 0, ""));
            add(p, TuneParam.number(pidKey(axis, "i"), 0, 250, 1, 0, ""));
            add(p, TuneParam.number(pidKey(axis, "d"), 0, 200, 1, 0, ""));
            add(p, TuneParam.number(pidKey(axis, "ff"), 0, 500, 1, 0, ""));
        }
        add(p, TuneParam.number(ANGLE_STRENGTH, 0, 200, 1, 0, ""));
        add(p, TuneParam.number(ANGLE_LIMIT, 10, 85, 1, 0, "°"));
        add(p, TuneParam.number(HORIZON_STRENGTH, 0, 200, 1, 0, ""));
        add(p, TuneParam.choice(ITERM_RELAX, ItermRelaxMode.class));
        add(p, TuneParam.number(ANTI_GRAVITY, 0, 250, 1, 0, ""));
        add(p, TuneParam.choice(TPA_MODE, TpaMode.class));
        add(p, TuneParam.number(TPA_RATE, 0, 100, 1, 0, "%"));
        add(p, TuneParam.scaled(TPA_BREAKPOINT, 0, 0.95, 0.01, 0, 100, "%"));
        add(p, TuneParam.toggle(AIRMODE));
        add(p, TuneParam.number(MOTOR_IDLE, 0, 20, 0.1, 1, "%"));
        add(p, TuneParam.number(THROTTLE_MID, 0.05, 0.95, 0.01, 2, ""));
        add(p, TuneParam.number(THROTTLE_EXPO, 0, 1, 0.01, 2, ""));
        add(p, TuneParam.choice(THROTTLE_LIMIT_TYPE, ThrottleLimitType.class));
        add(p, TuneParam.number(THROTTLE_LIMIT, 25, 100, 1, 0, "%"));
        add(p, TuneParam.number(THRUST_LINEAR, 0, 100, 1, 0, "%"));
        add(p, TuneParam.number(VBAT_SAG, 0, 100, 1, 0, "%"));
        add(p, TuneParam.number(ARM_MAX_ANGLE, 0, 180, 1, 0, "°"));

        // filters
        add(p, TuneParam.choice(PID_LOOP, PidLoopRate.class));
        add(p, TuneParam.filter(GYRO_LPF, 20, 1000, 5));
        add(p, TuneParam.filter(DTERM_LPF1, 20, 1000, 5));
        add(p, TuneParam.filter(DTERM_LPF2, 20, 1000, 5));
        add(p, TuneParam.filter(RC_SMOOTHING, 5, 200, 1));

        // hold
        add(p, TuneParam.number(HOLD_ALT_P, 0, 200, 1, 0, ""));
        add(p, TuneParam.number(HOLD_ALT_I, 0, 200, 1, 0, ""));
        add(p, TuneParam.number(HOLD_ALT_D, 0, 200, 1, 0, ""));
        add(p, TuneParam.number(HOLD_CLIMB_RATE, 20, 1000, 10, 0, "cm/s"));
        add(p, TuneParam.number(HOLD_THROTTLE_DEADBAND, 2, 40, 1, 0, "%"));
        add(p, TuneParam.toggle(HOLD_MID_THROTTLE));
        add(p, TuneParam.number(HOLD_POS_P, 0, 200, 1, 0, ""));
        add(p, TuneParam.number(HOLD_POS_I, 0, 200, 1, 0, ""));
        add(p, TuneParam.number(HOLD_POS_D, 0, 200, 1, 0, ""));
        add(p, TuneParam.number(HOLD_MAX_ANGLE, 5, 45, 1, 0, "°"));
        add(p, TuneParam.number(HOLD_STICK_DEADBAND, 2, 30, 1, 0, "%"));
        add(p, TuneParam.number(HOLD_MIN_SATS, 5, 12, 1, 0, ""));

        // The raw map p is not reachable after this point, so the wrapper that params() hands out
        // is the only view of the table.
        PARAMS = Collections.unmodifiableMap(p);
    }

    private TuneKeys() {}

    private static void add(Map<String, TuneParam> map, TuneParam param) {
        // When a second param with the same key is added, LinkedHashMap replaces the first entry's
        // value but keeps that entry's original position.
        map.put(param.key(), param);
    }

    // ── access ───────────────────────────────────────────────────────────────

    public static Map<String, TuneParam> params() {
        return PARAMS;
    }

    /** Null for keys outside the catalog. */
    public static @Nullable TuneParam param(String key) {
        // A null result tells TuneEdits to keep the key unchanged on load and to compare it with a
        // fixed 1e-6 tolerance rather than param.sameValue.
        return PARAMS.get(key);
    }

}
