package de.synetra.propwash.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The rules of a section's saved preset list: at most {@value #MAX_PRESETS}
 * presets, unique non-empty names, values limited to the section. Pure list
 * transitions; the caller persists {@link Change#presets()} when
 * {@link Change#changed()}.
 */
public final class TunePresetBook {

    /** Most presets one section keeps. */
    public static final int MAX_PRESETS = 32;

    private TunePresetBook() {}

    /** What an operation did, or why it did nothing. */
    public enum Outcome {
        SAVED,
        /** A preset of the same name was overwritten. */
        UPDATED,
        RENAMED,
        DELETED,
        IMPORTED,
        /** The imported preset is already stored under its name. */
        EXISTS,
        /** The list already holds {@value #MAX_PRESETS} presets. */
        FULL,
        /** Another preset has the new name. */
        TAKEN,
        EMPTY_NAME,
        /** No preset has the given name. */
        MISSING
    }

    /**
     * The result of an operation.
     *
     * @param outcome what happened
     * @param name    the preset's name as stored (or as requested when nothing was stored)
     * @param presets the list after the operation; the given list when nothing changed
     * @param changed whether {@code presets} differs from the given list
     */
    public record Change(Outcome outcome, String name, List<TunePresets.Preset> presets, boolean changed) {}

    /** Saves values under a name; a preset of the same name is overwritten in place. */
    public static Change save(TunePresets.Section section, List<TunePresets.Preset> presets, String name,
            Map<String, Float> values) {
        String clean = TunePresets.cleanName(name);
        if (clean.isEmpty()) return new Change(Outcome.EMPTY_NAME, clean, presets, false);
        List<TunePresets.Preset> out = new ArrayList<>(presets);
        TunePresets.Preset preset = new TunePresets.Preset(clean, cleanValues(section, values));
        int index = indexOf(presets, clean);
        // Overwriting never grows the list, so it is allowed even when the list is full.
        if (index >= 0) {
            out.set(index, preset);
            return new Change(Outcome.UPDATED, clean, out, true);
        }
        if (presets.size() >= MAX_PRESETS) return new Change(Outcome.FULL, clean, presets, false);
        out.add(preset);
        return new Change(Outcome.SAVED, clean, out, true);
    }

    /** Renames preset {@code from}; it keeps its place in the list. */
    public static Change rename(List<TunePresets.Preset> presets, String from, String to) {
        String clean = TunePresets.cleanName(to);
        if (clean.isEmpty()) return new Change(Outcome.EMPTY_NAME, clean, presets, false);
        int index = indexOf(presets, from);
        if (index < 0) return new Change(Outcome.MISSING, from, presets, false);
        // The same name again is a rename that changes nothing.
        if (clean.equals(from)) return new Change(Outcome.RENAMED, clean, presets, false);
        if (indexOf(presets, clean) >= 0) return new Change(Outcome.TAKEN, clean, presets, false);
        List<TunePresets.Preset> out = new ArrayList<>(presets);
        out.set(index, new TunePresets.Preset(clean, presets.get(index).values()));
        return new Change(Outcome.RENAMED, clean, out, true);
    }

    public static Change delete(List<TunePresets.Preset> presets, String name) {
        int index = indexOf(presets, name);
        if (index < 0) return new Change(Outcome.MISSING, name, presets, false);
        List<TunePresets.Preset> out = new ArrayList<>(presets);
        out.remove(index);
        return new Change(Outcome.DELETED, name, out, true);
    }

    /**
     * Adds a decoded share code. An empty name takes {@code fallback}. The same
     * name with the same values is {@link Outcome#EXISTS}; the same name with
     * other values is stored under a {@linkplain #uniqueName unique} name, so an
     * import never overwrites a preset.
     */
    public static Change importPreset(TunePresets.Section section, List<TunePresets.Preset> presets, String name,
            String fallback, Map<String, Float> values) {
        String clean = TunePresets.cleanName(name);
        if (clean.isEmpty()) clean = TunePresets.cleanName(fallback);
        if (clean.isEmpty()) return new Change(Outcome.EMPTY_NAME, clean, presets, false);
        Map<String, Float> kept = cleanValues(section, values);
        int index = indexOf(presets, clean);
        if (index >= 0 && presets.get(index).values().equals(kept)) {
            return new Change(Outcome.EXISTS, clean, presets, false);
        }
        if (presets.size() >= MAX_PRESETS) return new Change(Outcome.FULL, clean, presets, false);
        String unique = uniqueName(presets, clean);
        List<TunePresets.Preset> out = new ArrayList<>(presets);
        out.add(new TunePresets.Preset(unique, kept));
        return new Change(Outcome.IMPORTED, unique, out, true);
    }

    /**
     * {@code base} when no preset has that name, else the first free
     * {@code "base 2"}, {@code "base 3"} … within the name length limit.
     */
    public static String uniqueName(List<TunePresets.Preset> presets, String base) {
        String clean = TunePresets.cleanName(base);
        if (indexOf(presets, clean) < 0) return clean;
        // Each preset blocks at most one candidate, so a free one comes within presets.size() + 1
        // tries.
        for (int n = 2; ; n++) {
            String suffix = " " + n;
            // The base is shortened so the suffix always fits: a 24-character base ends up as 22
            // characters plus " 2".
            int keep = Math.min(clean.codePointCount(0, clean.length()), TunePresets.MAX_NAME_LENGTH - suffix.length());
            String candidate = clean.substring(0, clean.offsetByCodePoints(0, keep)).strip() + suffix;
            if (indexOf(presets, candidate) < 0) return candidate;
        }
    }

    /**
     * The presets a loaded list may keep: clean unique names (the first of a
     * name wins), section values only, and no more than {@value #MAX_PRESETS}.
     */
    public static List<TunePresets.Preset> validate(TunePresets.Section section, List<TunePresets.Preset> presets) {
        List<TunePresets.Preset> out = new ArrayList<>();
        for (TunePresets.Preset preset : presets) {
            if (out.size() >= MAX_PRESETS) break;
            String name = TunePresets.cleanName(preset.name());
            if (name.isEmpty() || indexOf(out, name) >= 0) continue;
            out.add(new TunePresets.Preset(name, cleanValues(section, preset.values())));
        }
        return out;
    }

    private static int indexOf(List<TunePresets.Preset> presets, String name) {
        for (int i = 0; i < presets.size(); i++) {
            if (presets.get(i).name().equals(name)) return i;
        }
        return -1;
    }

    /** The section's catalog values, finite and sanitized; everything else is dropped. */
    private static Map<String, Float> cleanValues(TunePresets.Section section, Map<String, Float> values) {
        TreeMap<String, Float> out = new TreeMap<>();
        for (Map.Entry<String, Float> e : values.entrySet()) {
            if (!TunePresets.inSection(section, e.getKey()) || !Float.isFinite(e.getValue())) continue;
            out.put(e.getKey(), (float) TuneKeys.param(e.getKey()).sanitize(e.getValue()));
        }
        return out;
    }
}
