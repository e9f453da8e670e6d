package de.synetra.propwash.video;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.video.vtx.VtxPowerSettings;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Was der Pilot an seinem Sender einstellt, als Zahlen im Tuning.
 */
public final class VtxSettings {

    /** Stelle auf der Kanalliste. Fehlt sie, ist kein Kanal vergeben. */
    public static final String CHANNEL = "vtx.channel";

    /** Gesetzt, wenn der Kanal von Hand gewaehlt wurde und nicht automatisch verschoben wird. */
    public static final String MANUAL = "vtx.manual";

    /**
     * Only channel and manual. Power keys are handled by VtxPowerSettings in `isKey` and
     * `copyClean`.
     */
    public static final List<String> KEYS = List.of(CHANNEL, MANUAL);

    private VtxSettings() {
    }

    public static boolean isKey(String key) {
        return CHANNEL.equals(key) || MANUAL.equals(key) || VtxPowerSettings.isKey(key);
    }

    public static float sanitize(String key, float value) {
        if (!Float.isFinite(value)) {
            // Non-finite input becomes 0 for MANUAL and UNASSIGNED for any other key.
            return MANUAL.equals(key) ? 0f : (float) VideoChannels.UNASSIGNED;
        }
        if (MANUAL.equals(key)) {
            return value >= 0.5f ? 1f : 0f;
        }
        // Rounds and clamps to [-1, MAX_COUNT - 1] across all tables. The per-system limit is
        // applied later in `channel`. For example 3.6 becomes 4, 99 becomes 15, and for digital
        // then 7.
        return Math.max(VideoChannels.UNASSIGNED, Math.min(VideoChannels.MAX_COUNT - 1, Math.round(value)));
    }

    /** Stelle dieser Einstellung, bereinigt und innerhalb des Bands. */
    public static int channel(Map<String, Float> tune, VideoSystem system) {
        final Float value = tune.get(CHANNEL);
        if (value == null) {
            return VideoChannels.UNASSIGNED;
        }
        return VideoChannels.clamp(system, (int) sanitize(CHANNEL, value));
    }

    public static boolean manual(Map<String, Float> tune) {
        final Float value = tune.get(MANUAL);
        // The manual flag counts only while a channel is stored. A flag without a channel is
        // ignored.
        return value != null && sanitize(MANUAL, value) >= 0.5f && tune.containsKey(CHANNEL);
    }

    /** {@code R5}, oder leer wenn nicht vergeben. */
    public static String label(Map<String, Float> tune, VideoSystem system) {
        return VideoChannels.label(system, channel(tune, system));
    }

    /** Stelle setzen. {@code channel < 0} entfernt Kanal und Handwahl. */
    public static Map<String, Float> with(Map<String, Float> tune, int channel, boolean manual) {
        // Works on a sorted copy, so the input map is left unchanged.
        final TreeMap<String, Float> out = new TreeMap<>(tune);
        if (channel < 0) {
            out.remove(CHANNEL);
            out.remove(MANUAL);
            return out;
        }
        out.put(CHANNEL, (float) channel);
        if (manual) {
            out.put(MANUAL, 1f);
        } else {
            out.remove(MANUAL);
        }
        return out;
    }

    /** Gibt den Kanal wieder fuer die automatische Zuordnung frei. */
    public static Map<String, Float> auto(Map<String, Float> tune) {
        final TreeMap<String, Float> out = new TreeMap<>(tune);
        out.remove(MANUAL);
        return out;
    }

    /** Uebernimmt nur gueltige, bereinigte VTx Werte. */
    public static void copyClean(Map<String, Float> from, Map<String, Float> to) {
        VtxPowerSettings.copyClean(from, to);
        for (String key : KEYS) {
            final Float value = from.get(key);
            if (value == null || !Float.isFinite(value)) {
                continue;
            }
            final float clean = sanitize(key, value);
            // Kein vergebener Kanal und keine Handwahl werden nicht gespeichert.
            if (CHANNEL.equals(key) && clean < 0f || MANUAL.equals(key) && clean < 0.5f) {
                continue;
            }
            to.put(key, clean);
        }
    }
}
