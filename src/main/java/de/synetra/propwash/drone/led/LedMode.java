package de.synetra.propwash.drone.led;

/**
 * Wie die LED-Kette leuchtet.  Die Reihenfolge ist Vertrag (der Index wird
 * in den Tune-Werten gespeichert); neue Modi kommen nur hinten dran.
 */
public enum LedMode {
    /** Dauerlicht in der gewaehlten Farbe — der Grundzustand. */
    STATIC("static"),
    /** Blinkt die gewaehlte Farbe. */
    BLINK("blink"),
    /** Den Flugzustand zeigen: unscharf atmet Gruen, scharf leuchtet dauerhaft die gewaehlte Farbe. */
    ARMED("armed"),
    /** Gewaehlte Farbe; bei fast leerem Akku blinkt warmes Orange. */
    LOW_BATTERY("low_battery"),
    /** Alle Farben ueber die Kette verteilt, die ganze Zeit im Umlauf. */
    RAINBOW("rainbow");

    private final String key;

    LedMode(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    public String translationKey() {
        return "propwash.led.mode." + key;
    }

    /** Nach Index; nicht endliche Werte ergeben den Grundmodus, alle anderen werden auf den gueltigen Bereich geklemmt. */
    public static LedMode byIndex(double raw) {
        LedMode[] values = values();
        if (!Double.isFinite(raw)) {
            // Index 0 is the fallback for NaN and infinity, so STATIC must stay first.
            return values[0];
        }
        long index = Math.round(raw);
        // Clamped in long before the cast: 1.4 gives BLINK, 1e12 gives RAINBOW.
        return values[(int) Math.max(0, Math.min(values.length - 1, index))];
    }
}
