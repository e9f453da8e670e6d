/*
 * Stores the configurator's tuning presets as two lists, rates and PID, in a JSON config. get()
 * loads that config on first access. all() turns a section's stored entries into Preset values.
 * commit() replaces one section's list and saves only when the change reports changed().
 * validate() is the hook handed to the config. It drops null entries, null names and null map
 * entries, then keeps only what TunePresetBook.validate accepts.
 */
package de.synetra.propwash.ui.client;

import de.synetra.propwash.config.JsonConfig;
import de.synetra.propwash.ui.TunePresetBook;
import de.synetra.propwash.ui.TunePresets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The configurator's tuning presets — one list per section (rates, PID),
 * persisted in the {@code tune_presets} config.
 */
public final class TunePresetStore {

    public static final JsonConfig<TunePresetStore> CONFIG = JsonConfig.create("tune_presets", TunePresetStore.class,
            TunePresetStore::new, TunePresetStore::validate);

    /**
     * These public lists are the stored shape and may come back null, which list() and clean()
     * both tolerate.
     */
    public List<Stored> rates = new ArrayList<>();
    public List<Stored> pid = new ArrayList<>();

    /** One persisted preset — name and values. */
    public static final class Stored {

        public String name = "";
        public Map<String, Float> values = new TreeMap<>();

        public Stored() {
        }

        /**
         * Copies the values into a fresh TreeMap, so the stored entry keeps its keys sorted and
         * does not hold the preset's own map.
         */
        Stored(TunePresets.Preset preset) {
            name = preset.name();
            values = new TreeMap<>(preset.values());
        }
    }

    public static TunePresetStore get() {
        // Lazy load: callers need not load the config before using the store.
        if (!CONFIG.isLoaded()) {
            CONFIG.load();
        }
        return CONFIG.get();
    }

    /**
     * Current presets of a section — already validated on load.
     */
    public static List<TunePresets.Preset> all(TunePresets.Section section) {
        List<TunePresets.Preset> out = new ArrayList<>();
        // list() yields an empty list when the field is null, so a missing section gives no
        // presets instead of failing.
        for (Stored stored : get().list(section)) {
            out.add(new TunePresets.Preset(stored.name, stored.values));
        }
        return out;
    }

    /**
     * Persists a section change. Writes only when
     * {@link TunePresetBook.Change#changed changed}.
     *
     * @return the change itself
     */
    public static TunePresetBook.Change commit(TunePresets.Section section, TunePresetBook.Change change) {
        if (change.changed()) {
            TunePresetStore store = get();
            List<Stored> list = new ArrayList<>();
            for (TunePresets.Preset preset : change.presets()) {
                list.add(new Stored(preset));
            }
            // Every section other than RATES writes the PID list.
            if (section == TunePresets.Section.RATES) {
                store.rates = list;
            } else {
                store.pid = list;
            }
            // Saving writes the whole store, both sections at once.
            CONFIG.save();
        }
        // The change is returned as given, even when nothing was written.
        return change;
    }

    private List<Stored> list(TunePresets.Section section) {
        List<Stored> list = section == TunePresets.Section.RATES ? rates : pid;
        return list == null ? List.of() : list;
    }

    /** On-load safety net — keeps only valid presets. */
    private static void validate(TunePresetStore store) {
        store.rates = clean(TunePresets.Section.RATES, store.rates);
        store.pid = clean(TunePresets.Section.PID, store.pid);
    }

    private static List<Stored> clean(TunePresets.Section section, List<Stored> raw) {
        List<TunePresets.Preset> presets = new ArrayList<>();
        if (raw != null) {
            for (Stored stored : raw) {
                // An entry without a name is dropped. An entry with a null values map is kept with
                // an empty map and still reaches validation.
                if (stored != null && stored.name != null) {
                    presets.add(new TunePresets.Preset(stored.name, stored.values == null ? Map.of() : withoutNulls(stored.values)));
                }
            }
        }
        List<Stored> out = new ArrayList<>();
        // TunePresetBook.validate makes the final choice; only the presets it returns are kept.
        for (TunePresets.Preset preset : TunePresetBook.validate(section, presets)) {
            out.add(new Stored(preset));
        }
        return out;
    }

    /** Drops entries with a null key or value, e.g. from hand-edited files. */
    private static Map<String, Float> withoutNulls(Map<String, Float> values) {
        TreeMap<String, Float> out = new TreeMap<>();
        for (Map.Entry<String, Float> e : values.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }
}
