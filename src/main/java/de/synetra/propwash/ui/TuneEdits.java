package de.synetra.propwash.ui;

import de.synetra.propwash.drone.TuneMapping;
import de.synetra.propwash.sim.Axis;
import de.synetra.propwash.sim.FlightControllerConfig;
import de.synetra.propwash.sim.PidSource;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Pure derivation over the tune map for the config screen. MC-free by
 * design: the screen composes these with the real catalogs + tune file.
 *
 * Defaults-merge semantics throughout: a parameter is "at its default" when
 * its tune value equals the build's computed default, not only when absent.
 */
public final class TuneEdits {

    // Generic controller defaults, consulted for keys without a build default.
    private static final Map<String, Float> FALLBACK =
            TuneMapping.fromConfig(new FlightControllerConfig());

    private TuneEdits() {}

    // ── pid source ───────────────────────────────────────────────────────────

    /** {@code pid.source} values for derived and manual PID. */
    public static final float PID_DERIVED = (float) PidSource.DERIVED.ordinal();
    /**
     * Ordinals are what gets stored, so reordering PidSource changes the meaning of saved
     * pid.source values.
     */
    public static final float PID_MANUAL = (float) PidSource.CUSTOM.ordinal();

    // ── values ───────────────────────────────────────────────────────────────

    /** Current value for a key: tune → derived default → catalog fallback → 0. */
    public static double value(Map<String, Float> tune, Map<String, Float> derivedDefaults, String key) {
        Float stored = tune.get(key);
        // A stored value wins even when it equals the default.
        if (stored != null) return stored;
        Float derived = derivedDefaults.get(key);
        if (derived != null) return derived;
        Float fallback = FALLBACK.get(key);
        return fallback != null ? fallback : 0.0;
    }

    /** Build-derived default for a key: derived default → catalog fallback → 0. */
    public static double defaultValue(Map<String, Float> derivedDefaults, String key) {
        Float derived = derivedDefaults.get(key);
        if (derived != null) return derived;
        Float fallback = FALLBACK.get(key);
        return fallback != null ? fallback : 0.0;
    }

    /** Whether the tune stores a value for the key that differs from its default. */
    public static boolean isModified(Map<String, Float> tune, Map<String, Float> defaults, String key) {
        Float stored = tune.get(key);
        if (stored == null) return false;
        TuneParam param = TuneKeys.param(key);
        double def = defaultValue(defaults, key);
        // Keys outside the catalog are compared with a fixed 1e-6 tolerance.
        if (param == null) return Math.abs(stored - def) > 1.0e-6;
        return !param.sameValue(stored, def);
    }

    /** Whether {@code pid.source} selects manual PID. */
    public static boolean manualPid(Map<String, Float> tune, Map<String, Float> derivedDefaults) {
        // Rounding lets a stored float close to the manual ordinal still count as manual.
        return Math.rint(value(tune, derivedDefaults, TuneKeys.PID_SOURCE)) == PID_MANUAL;
    }

    // ── transitions ──────────────────────────────────────────────────────────

    /** Set one value. Pinning the source and touching a PID term are ONE event. */
    public static Map<String, Float> set(
            Map<String, Float> tune,
            Map<String, Float> derivedDefaults,
            String key,
            double value) {
        // Non-finite input returns the same map instance, not a copy.
        if (!Double.isFinite(value)) return tune;
        TuneParam param = TuneKeys.param(key);
        double clamped = param != null ? param.sanitize(value) : value;
        TreeMap<String, Float> out = new TreeMap<>(tune);
        // Pinning must come before the put: when leaving derived, pinPid overwrites all 12 terms
        // with defaults, and it would erase the edited value.
        if (TuneKeys.isPidTermKey(key)) {
            pinPid(out, derivedDefaults);
            out.put(key, (float) clamped);
            return out;
        }
        if (key.equals(TuneKeys.PID_SOURCE)) {
            // Switching to DERIVED is a reset of the manual layer: the term keys
            // never survive into the derived state.
            if (Math.rint(clamped) == PID_DERIVED) return resetPidToDerived(out);
            // Any non-derived source value is stored as PID_MANUAL, whatever the clamped number
            // was.
            pinPid(out, derivedDefaults);
            return out;
        }
        putOrRemove(out, derivedDefaults, key, clamped);
        // Runs after putOrRemove so the rate pair check sees the new value.
        linkRates(out, derivedDefaults, key);
        return out;
    }

    /** Step a parameter by the given number of steps (no-op for unknown keys). */
    public static Map<String, Float> step(
            Map<String, Float> tune,
            Map<String, Float> derivedDefaults,
            String key,
            int direction) {
        TuneParam param = TuneKeys.param(key);
        // Unknown keys return the same map instance.
        if (param == null) return tune;
        return set(tune, derivedDefaults, key, param.stepBy(value(tune, derivedDefaults, key), direction));
    }

    /**
     * Reset a key to its default. A PID term is set to its default inside the
     * manual layer; any other key is removed from the tune.
     */
    public static Map<String, Float> reset(Map<String, Float> tune, Map<String, Float> derivedDefaults, String key) {
        // Outside manual PID the terms already follow their defaults; resetting
        // one must not switch the source to manual.
        if (TuneKeys.isPidTermKey(key)) {
            // Outside manual the tune is returned untouched, and no source key is written.
            if (!manualPid(tune, derivedDefaults)) return tune;
            return set(tune, derivedDefaults, key, defaultValue(derivedDefaults, key));
        }
        // An absent key returns the same instance; there is nothing to remove.
        if (!tune.containsKey(key)) return tune;
        if (key.equals(TuneKeys.PID_SOURCE)) return resetPidToDerived(tune);
        TreeMap<String, Float> out = new TreeMap<>(tune);
        out.remove(key);
        // re-validate the rate pair: the default may cross a surviving manual partner
        linkRates(out, derivedDefaults, key);
        return out;
    }

    /** Drop the whole manual PID layer back to derived. */
    public static Map<String, Float> resetPidToDerived(Map<String, Float> tune) {
        TreeMap<String, Float> out = new TreeMap<>(tune);
        for (String key : TuneKeys.pidTermKeys()) out.remove(key);
        out.remove(TuneKeys.PID_SOURCE);
        return out;
    }

    /** Bulk reset: every key matching the predicate leaves the tune in ONE transition. */
    public static Map<String, Float> resetWhere(Map<String, Float> tune, Predicate<String> keys) {
        // Surviving entries are copied as they are, without sanitizing.
        TreeMap<String, Float> out = new TreeMap<>();
        for (var entry : tune.entrySet()) {
            if (!keys.test(entry.getKey())) out.put(entry.getKey(), entry.getValue());
        }
        return out;
    }

    // ── template identity ────────────────────────────────────────────────────

    /** True when the stored tune carries any key that is not a drone setting. */
    public static boolean hasOwnTuning(Map<String, Float> stored) {
        for (String key : stored.keySet()) {
            if (!TuneMapping.isDroneSetting(key)) return true;
        }
        return false;
    }

    /**
     * The given defaults overridden by the drone setting keys of the stored
     * tune; all other stored keys are ignored.
     */
    public static Map<String, Float> templateFor(Map<String, Float> defaults, Map<String, Float> template) {
        TreeMap<String, Float> out = new TreeMap<>(defaults);
        for (var entry : template.entrySet()) {
            if (entry.getValue() != null && TuneMapping.isDroneSetting(entry.getKey())) {
                out.put(entry.getKey(), entry.getValue());
            }
        }
        return out;
    }

    // ── file load / mode entry ───────────────────────────────────────────────

    /**
     * Load-time sanitization: catalog keys are clamped to their bounds/steps,
     * unknown keys preserved, PID term keys dropped outside manual.
     */
    public static Map<String, Float> clean(Map<String, Float> tune, Map<String, Float> derivedDefaults) {
        TreeMap<String, Float> out = new TreeMap<>();
        // Manual mode is read from the raw tune before any entry is sanitized or dropped.
        boolean manual = manualPid(tune, derivedDefaults);
        for (var entry : tune.entrySet()) {
            String key = entry.getKey();
            Float stored = entry.getValue();
            if (stored == null || !Float.isFinite(stored)) continue;
            // The length check comes before the catalog lookup, so oversized unknown keys are
            // dropped too.
            if (key.isEmpty() || key.length() > 64) continue; // empty or oversized key
            TuneParam param = TuneKeys.param(key);
            if (param == null) {
                out.put(key, stored); // unknown keys are kept as they are
                continue;
            }
            // A term key outside manual is dropped, not clamped.
            if (TuneKeys.isPidTermKey(key) && !manual) continue;
            out.put(key, (float) param.sanitize(stored));
        }
        // outside manual PID no source is stored; in manual every term is pinned
        if (!manual) {
            out.remove(TuneKeys.PID_SOURCE);
        } else {
            // Manual is already set, so this only fills missing terms with their defaults and
            // re-stores the source as PID_MANUAL.
            pinPid(out, derivedDefaults);
        }
        return out;
    }

    // ── policies ─────────────────────────────────────────────────────────────

    private static void pinPid(TreeMap<String, Float> out, Map<String, Float> derivedDefaults) {
        // entering manual from DERIVED: full derived baseline, then overrides
        // (edits already in manual keep their stored value)
        boolean wasManual = Math.rint(value(out, derivedDefaults, TuneKeys.PID_SOURCE)) == PID_MANUAL;
        for (String key : TuneKeys.pidTermKeys()) {
            if (!wasManual || !out.containsKey(key)) out.put(key, (float) defaultValue(derivedDefaults, key));
        }
        out.put(TuneKeys.PID_SOURCE, PID_MANUAL);
    }

    private static void putOrRemove(TreeMap<String, Float> out, Map<String, Float> derivedDefaults, String key, double value) {
        TuneParam param = TuneKeys.param(key);
        double def = defaultValue(derivedDefaults, key);
        // Uses the same 1e-6 tolerance as isModified for keys outside the catalog.
        boolean atDefault = param != null ? param.sameValue(value, def) : Math.abs(value - def) < 1.0e-6;
        // Only keys with a build default are removed at that default. Keys that fall back to the
        // generic config stay stored even when they equal it.
        if (atDefault && derivedDefaults.containsKey(key)) out.remove(key);
        else out.put(key, (float) value);
    }

    /** Ladder rule: when a rates edit leaves max < center, the PARTNER is
     *  repaired — it yields, never the edited field. The direction is inferred
     *  from the edited key. */
    private static void linkRates(TreeMap<String, Float> out, Map<String, Float> derivedDefaults, String touchedKey) {
        for (Axis axis : Axis.values()) {
            String center = TuneKeys.rateKey(axis, "centerRateDps");
            String max = TuneKeys.rateKey(axis, "maxRateDps");
            // Only the axis whose center or max was touched is checked; other axes may stay
            // inverted.
            if (!touchedKey.equals(center) && !touchedKey.equals(max)) continue;
            double c = value(out, derivedDefaults, center);
            double m = value(out, derivedDefaults, max);
            if (m >= c) continue;
            // Example: center raised to 600 over a max of 500 sets max to 600, or removes max if
            // 600 is its default.
            if (touchedKey.equals(center)) putOrRemove(out, derivedDefaults, max, c);
            else putOrRemove(out, derivedDefaults, center, m);
        }
    }
}
