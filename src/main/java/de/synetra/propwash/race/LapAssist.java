package de.synetra.propwash.race;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Die Assists einer Runde als Bitmaske — für Regeln, Filter und Anzeige.
 *
 * <p>{@link #SERVER_REASONS} sind die Gründe, die der Server selbst kennt: Welt-Physik, Creative-Drohne, Teile-Mismatch und
 * Zonen-Physik. Die restlichen Gründe ({@link #CLIENT_REASONS}) sind Selbsteinstufungen des Clients.
 */
public enum LapAssist {

    /**
     * Bits follow declaration order, so reordering constants changes the meaning of stored masks.
     * New reasons go at the end.
     */
    HOLD_MODE, RESCUE, WORLD_PHYSICS, CREATIVE_DRONE, PARTS_MISMATCH, GOGGLES_LATENCY,
    OTHER // unbekannter Grund
      , ZONE_PHYSICS // Flugzone mit eigener Physik
    ;

    public static final int NONE = 0;
    /**
     * With eight reasons ALL is 255. Beyond 31 constants the shift wraps and ALL becomes wrong.
     */
    public static final int ALL = (1 << values().length) - 1;
    /** Die Gründe, die der Server kennt — Welt-Physik, Creative-Drohne, Teile-Mismatch und Zonen-Physik. */
    public static final int SERVER_REASONS =
            WORLD_PHYSICS.bit() | CREATIVE_DRONE.bit() | PARTS_MISMATCH.bit() | ZONE_PHYSICS.bit();
    /** Die Selbsteinstufungen des Clients — "unbestätigt", kein Urteil. */
    public static final int CLIENT_REASONS = ALL & ~SERVER_REASONS;

    private final String key;

    LapAssist() {
        // Locale.ROOT keeps the lowercasing independent of the default locale. WORLD_PHYSICS
        // becomes "world_physics".
        this.key = name().toLowerCase(Locale.ROOT);
    }

    public int bit() {
        return 1 << ordinal();
    }

    public boolean in(int mask) {
        return (mask & bit()) != 0;
    }

    public String key() {
        return key;
    }

    /** Übersetzungsschlüssel des Grunds. */
    public String translationKey() {
        return "propwash.race.assist." + key;
    }

    /** Was {@code flight} über Assists hergibt. */
    public static int of(Flight flight) {
        int mask = 0;
        if (flight.holdMode()) mask |= HOLD_MODE.bit();
        if (flight.rescue()) mask |= RESCUE.bit();
        if (flight.physicsModified()) mask |= WORLD_PHYSICS.bit();
        if (flight.creativeDrone()) mask |= CREATIVE_DRONE.bit();
        if (flight.partsMismatch()) mask |= PARTS_MISMATCH.bit();
        // Goggles-Latenz zählt nur mit eigener Latenz, die unter der des Senders liegt
        if (flight.creativeGoggles() && flight.gogglesOwnLatency()
                && flight.gogglesLatencyMs() < flight.transmitterLatencyMs()) mask |= GOGGLES_LATENCY.bit();
        return mask;
    }

    /** Ein Grund zu seinem Schlüssel. Unbekannte Schlüssel landen in {@link #OTHER}. */
    public static LapAssist byKey(String key) {
        // Matching is case-sensitive. A null key also ends up in OTHER.
        for (LapAssist assist : values()) if (assist.key.equals(key)) return assist;
        return OTHER;
    }

    /** Ob der Grund zu den {@link #SERVER_REASONS} gehört. */
    public boolean serverSide() {
        return in(SERVER_REASONS);
    }

    /** Alle gesetzten Gründe in fester Reihenfolge. */
    public static List<LapAssist> list(int mask) {
        List<LapAssist> out = new ArrayList<>();
        // The order is the declaration order, not the order of the bits in the caller's input.
        for (LapAssist assist : values()) if (assist.in(mask)) out.add(assist);
        return out;
    }

    /** Der erste gesetzte Grund in fester Reihenfolge, {@code null} bei leerer Maske. */
    public static @Nullable LapAssist first(int mask) {
        for (LapAssist assist : values()) if (assist.in(mask)) return assist;
        return null;
    }

    /**
     * Alles, was das Assist-Bild einer Runde ausmacht — daraus leitet {@link #of(Flight)} die Maske ab.
     */
    public record Flight(
            boolean holdMode,
            boolean rescue,
            boolean physicsModified,
            boolean creativeDrone,
            boolean partsMismatch,
            boolean creativeGoggles,
            boolean gogglesOwnLatency,
            int gogglesLatencyMs,
            int transmitterLatencyMs,
            boolean freeRange,
            boolean cleanVideo,
            int relays
    ) {
        public static Flight plain() {
            return new Flight(false, false, false, false, false, false, false, 0, 0, false, false, 0);
        }

        /** Derselbe Flug mit Creative-Goggles; setzt zugleich {@code freeRange} und {@code cleanVideo}. */
        public Flight withCreativeGoggles(boolean ownLatency, int latencyMs, int transmitterMs) {
            // Always sets creativeGoggles, freeRange and cleanVideo to true, whatever they were
            // before.
            return new Flight(holdMode, rescue, physicsModified, creativeDrone, partsMismatch,
                    true, ownLatency, latencyMs, transmitterMs, true, true, relays);
        }

        public Flight withRelays(int count) {
            return new Flight(holdMode, rescue, physicsModified, creativeDrone, partsMismatch,
                    creativeGoggles, gogglesOwnLatency, gogglesLatencyMs, transmitterLatencyMs, freeRange, cleanVideo, count);
        }
    }
}
