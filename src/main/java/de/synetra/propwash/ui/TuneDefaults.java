package de.synetra.propwash.ui;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.drone.TuneMapping;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.FlightControllerConfig;

import java.util.Map;
import java.util.TreeMap;

/**
 * Turns a <em>build</em> into the default tune its controller ships with,
 * instead of accepting the generic controller defaults.
 *
 * The defaults are derived from the build's airframe; only the filter keys of
 * the current tune feed the derivation. If the derivation fails, the generic
 * controller defaults are used instead.
 */
public final class TuneDefaults {

    /** Prefix of the tune keys that feed the default derivation. */
    private static final String DERIVATION_INPUT_PREFIX = "filters.";

    private TuneDefaults() {}

    /**
     * Merge provided values over a local map. Non-finite values are ignored, and
     * a derived key the local map already has keeps its local value.
     */
    public static Map<String, Float> merge(
            Map<String, Float> local, Map<String, Float> provided) {
        // Works on a sorted copy, so neither argument map is changed.
        TreeMap<String, Float> out = new TreeMap<>(local);
        for (Map.Entry<String, Float> e : provided.entrySet()) {
            // Null and non-finite provided values never replace a local entry.
            if (e.getValue() == null || !Float.isFinite(e.getValue())) continue;
            // For derived keys the local value wins; any other provided key overwrites the local
            // one.
            if (TuneKeys.isDerivedKey(e.getKey()) && local.containsKey(e.getKey())) {
                continue;
            }
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /**
     * The default tune for a build, with the tune's filter settings taken into
     * account for every value derived from them.
     */
    public static Map<String, Float> compute(DroneBuild build, Map<String, Float> tune) {
        try {
            AirframeSpec params = AirframeSpec.of(build);
            // Only the keys that shape the defaults, and only usable values.
            Map<String, Float> inputs = new TreeMap<>();
            for (var entry : tune.entrySet()) {
                if (affectsDefaults(entry.getKey())
                        && entry.getValue() != null
                        && Float.isFinite(entry.getValue())) {
                    inputs.put(entry.getKey(), entry.getValue());
                }
            }
            // Starting from the airframe defaults keeps every key outside TuneMapping.keys() at
            // its default.
            TreeMap<String, Float> out = new TreeMap<>(TuneMapping.defaults(params));
            // Every key that is not itself an input takes the value derived from the inputs.
            Map<String, Float> derived = TuneMapping.effective(inputs, params);
            for (String key : TuneMapping.keys()) {
                // Filter keys keep the airframe default from above, not the tune value; only the
                // non-filter keys are replaced by the derived result.
                if (!affectsDefaults(key)) {
                    out.put(key, derived.get(key));
                }
            }
            return out;
        } catch (RuntimeException e) {
            Constants.LOG.warn("Standardwerte für den Aufbau konnten nicht abgeleitet werden: {}", e.toString());
            return new TreeMap<>(TuneMapping.fromConfig(new FlightControllerConfig()));
        }
    }

    /**
     * The controller configuration for the build flying this tune. Falls back to
     * the generic configuration when the tune cannot be translated, so a broken
     * tune degrades to defaults instead of taking the editor down with it.
     */
    public static FlightControllerConfig config(DroneBuild build, Map<String, Float> tune) {
        try {
            // Derivation failures in the spec or the mapping both land in the catch below.
            return TuneMapping.toConfig(tune, AirframeSpec.of(build));
        } catch (RuntimeException e) {
            Constants.LOG.warn("Tuning konnte nicht in eine Reglerkonfiguration übersetzt werden: {}", e.toString());
            return new FlightControllerConfig();
        }
    }

    /** Whether this key's value feeds the default derivation (the filter keys). */
    public static boolean affectsDefaults(String key) {
        // This is a prefix match, so every "filters." key counts, including the loop-rate choice
        // and any unknown filter key.
        return key.startsWith(DERIVATION_INPUT_PREFIX);
    }
}
