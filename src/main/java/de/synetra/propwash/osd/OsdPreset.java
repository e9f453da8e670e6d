/*
 * Defines four fixed starting layouts, each built in its constructor from a list of placements. at
 * marks an element as shown, and park stores a position but leaves it off. Each preset keeps a set
 * of enabled elements and a map of positions for movable elements only. col and row fall back to
 * the element's base position when the map has no entry. slot, matches and parked all answer from
 * these two structures, which nothing outside the constructor modifies.
 */
package de.synetra.propwash.osd;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Vorgefertigte Startlayouts: legen Sichtbarkeit und Lage der Elemente fest.
 */
public enum OsdPreset {

    /** Nur die nötigsten Elemente. */
    MINIMAL(false,
            at(OsdElement.CROSSHAIR),
            at(OsdElement.LINK_QUALITY, 1, 1),
            at(OsdElement.VIDEO_SIGNAL, 1, 2),
            at(OsdElement.FLIGHT_MODE, 28, 2),
            at(OsdElement.LAP, 28, 3),
            at(OsdElement.LAP_TIME, 28, 4),
            at(OsdElement.WARNINGS, 15, 3),
            at(OsdElement.BATTERY_VOLTAGE, 1, 14),
            at(OsdElement.FLIGHT_TIME, 28, 14),
            at(OsdElement.RECORDING, 28, 1),
            at(OsdElement.FLASHBACK_BUDGET, 28, 5),
            at(OsdElement.LEDS_OFF, 1, 3),
            at(OsdElement.VTX_CHANNEL, 1, 5),
            at(OsdElement.RELAY, 1, 6),
            at(OsdElement.VTX_POWER, 1, 7),
            at(OsdElement.TRICKS, 15, 13),
            // Geparkt: ausgeschaltet, aber mit vorgegebener Position.
            park(OsdElement.RSSI_DBM, 6, 1),
            park(OsdElement.SPEED, 1, 8),
            park(OsdElement.VIDEO_SYSTEM, 28, 12),
            park(OsdElement.ON_TIME, 21, 15)),

    /** Die übliche Flug-Ansicht. */
    STANDARD(false,
            at(OsdElement.CROSSHAIR),
            at(OsdElement.LINK_QUALITY, 1, 1),
            at(OsdElement.VIDEO_SIGNAL, 1, 2),
            at(OsdElement.GATE, 1, 4),
            at(OsdElement.HOME_DIRECTION, 13, 1),
            at(OsdElement.HOME_DISTANCE, 14, 1),
            at(OsdElement.FLIGHT_MODE, 28, 1),
            at(OsdElement.POST_FLIGHT_STATS, 15, 1),
            at(OsdElement.LAP, 28, 3),
            at(OsdElement.LAP_TIME, 28, 4),
            at(OsdElement.BEST_LAP, 28, 5),
            at(OsdElement.SPLIT_DELTA, 15, 5),
            at(OsdElement.ARMED_STATUS, 15, 9),
            at(OsdElement.WARNINGS, 15, 10),
            at(OsdElement.SPEED, 1, 12),
            at(OsdElement.MAH_DRAWN, 1, 13),
            at(OsdElement.BATTERY_VOLTAGE, 1, 14),
            at(OsdElement.CELL_VOLTAGE, 5, 14),
            at(OsdElement.GPS_SATS, 28, 11),
            at(OsdElement.ALTITUDE, 28, 12),
            at(OsdElement.THROTTLE, 28, 13),
            at(OsdElement.FLIGHT_TIME, 28, 14),
            at(OsdElement.RECORDING, 28, 2),
            at(OsdElement.FLASHBACK_BUDGET, 28, 6),
            at(OsdElement.LEDS_OFF, 1, 3),
            at(OsdElement.VTX_CHANNEL, 1, 5),
            at(OsdElement.RELAY, 1, 6),
            at(OsdElement.VTX_POWER, 1, 7),
            at(OsdElement.TRICKS, 15, 13),
            // Geparkt: ausgeschaltet, aber mit vorgegebener Position.
            park(OsdElement.HEADING, 15, 2),
            park(OsdElement.RSSI_DBM, 6, 1),
            park(OsdElement.CURRENT, 1, 8),
            park(OsdElement.POWER, 6, 8),
            park(OsdElement.VIDEO_SYSTEM, 28, 8),
            park(OsdElement.CLOCK, 28, 15),
            park(OsdElement.ON_TIME, 21, 15),
            park(OsdElement.LAST_LAP, 28, 7)),

    /** Alle Elemente eingeschaltet. */
    FULL(true,
            at(OsdElement.POST_FLIGHT_STATS, 15, 1),
            at(OsdElement.FLASHBACK_BUDGET, 15, 4)),

    /**
     * Rennansicht mit Runden- und Gate-Anzeigen.
     */
    RACE(false,
            at(OsdElement.CROSSHAIR),
            at(OsdElement.LINK_QUALITY, 1, 1),
            at(OsdElement.VIDEO_SIGNAL, 1, 2),
            at(OsdElement.GATE, 1, 4),
            at(OsdElement.LAP, 28, 2),
            at(OsdElement.LAP_TIME, 28, 3),
            at(OsdElement.LAST_LAP, 28, 4),
            at(OsdElement.BEST_LAP, 28, 5),
            at(OsdElement.SPLIT_DELTA, 15, 4),
            at(OsdElement.ARMED_STATUS, 15, 9),
            at(OsdElement.WARNINGS, 15, 10),
            at(OsdElement.SPEED, 1, 13),
            at(OsdElement.BATTERY_VOLTAGE, 1, 14),
            at(OsdElement.THROTTLE, 28, 14),
            at(OsdElement.RECORDING, 28, 1),
            at(OsdElement.FLASHBACK_BUDGET, 28, 6),
            at(OsdElement.LEDS_OFF, 1, 3),
            at(OsdElement.VTX_CHANNEL, 1, 5),
            at(OsdElement.RELAY, 1, 6),
            at(OsdElement.VTX_POWER, 1, 7),
            // Geparkt: ausgeschaltet, aber mit vorgegebener Position.
            park(OsdElement.RSSI_DBM, 6, 1),
            park(OsdElement.MAH_DRAWN, 1, 8),
            park(OsdElement.VIDEO_SYSTEM, 28, 7),
            park(OsdElement.ON_TIME, 21, 15),
            park(OsdElement.FLIGHT_TIME, 28, 13)),
    ;

    /**
     * Holds every element when built with allOn, otherwise exactly the elements placed with at.
     */
    private final Set<OsdElement> enabled = EnumSet.noneOf(OsdElement.class);
    /** Positionen der verschiebbaren Elemente. */
    private final Map<OsdElement, Place> places = new EnumMap<>(OsdElement.class);

    private final String key;

    /**
     * With duplicate placements of one element, the later one replaces the position. Enabling is
     * only ever added, never removed.
     */
    OsdPreset(boolean allOn, Place... placed) {
        if (allOn) {
            enabled.addAll(EnumSet.allOf(OsdElement.class));
        }
        for (Place place : placed) {
            // park adds nothing here. Under allOn an element would therefore stay enabled even
            // when parked.
            if (place.on()) {
                enabled.add(place.element());
            }
            // A non-movable element's coordinates are dropped, so col and row return its base
            // position.
            if (place.element().movable()) {
                places.put(place.element(), place);
            }
        }
        this.key = name().toLowerCase(Locale.ROOT);
    }

    /**
     * The on flag separates at entries (true) from park entries (false).
     */
    private record Place(OsdElement element, int col, int row, boolean on) {}

    /**
     * Uses the element's base position as is, without the OsdGrid clamp the other two factories
     * apply.
     */
    private static Place at(OsdElement element) {
        return new Place(element, element.baseCol(), element.baseRow(), true);
    }

    private static Place at(OsdElement element, int col, int row) {
        // Both coordinates pass through OsdGrid.clampCol and clampRow before being stored.
        return new Place(element, OsdGrid.clampCol(col), OsdGrid.clampRow(row), true);
    }

    private static Place park(OsdElement element, int col, int row) {
        return new Place(element, OsdGrid.clampCol(col), OsdGrid.clampRow(row), false);
    }

    /** Stabiler Schlüssel des Presets. */
    public String key() {
        return key;
    }

    public String translationKey() {
        return "propwash.osd.preset." + key;
    }

    public boolean enabled(OsdElement element) {
        return enabled.contains(element);
    }

    public int col(OsdElement element) {
        Place place = places.get(element);
        // Elements without an entry, whether non-movable or never placed, report their base
        // column.
        return place == null ? element.baseCol() : place.col();
    }

    public int row(OsdElement element) {
        Place place = places.get(element);
        return place == null ? element.baseRow() : place.row();
    }

    /** Slot dieses Presets für ein einzelnes Element. */
    public OsdConfig.Slot slot(OsdElement element) {
        // Builds a new Slot on each call from this preset's enabled flag and position.
        return new OsdConfig.Slot(enabled(element), col(element), row(element));
    }

    public int enabledCount() {
        // For FULL this is the number of all elements. For the others it is the number of distinct
        // elements placed with at.
        return enabled.size();
    }

    /** Prüft, ob Sichtbarkeit und Lage der Konfiguration diesem Preset entsprechen. */
    public boolean matches(OsdConfig config) {
        // Every element's enabled flag must match. Positions are compared only for enabled movable
        // elements, so a disabled element may sit anywhere and still match. The method returns
        // false at the first mismatch.
        for (OsdElement element : OsdElement.values()) {
            OsdConfig.Slot slot = config.slot(element);
            boolean on = enabled(element);
            if (slot.enabled != on) {
                return false;
            }
            if (on && element.movable()
                    && (slot.col != col(element) || slot.row != row(element))) {
                return false;
            }
        }
        return true;
    }

    /** Nächstes Preset in zyklischer Reihenfolge. */
    public OsdPreset next() {
        OsdPreset[] all = values();
        // With four presets, RACE (ordinal 3) gives (3 + 1) % 4 = 0, so it wraps to MINIMAL.
        return all[(ordinal() + 1) % all.length];
    }

    /**
     * Ob das Element in diesem Preset ausgeschaltet, aber mit Position hinterlegt ist.
     */
    public boolean parked(OsdElement element) {
        // Only movable elements have entries in places, so this returns false for a parked
        // non-movable element.
        Place place = places.get(element);
        return place != null && !place.on();
    }
}
