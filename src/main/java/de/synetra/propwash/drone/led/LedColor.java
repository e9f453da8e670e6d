package de.synetra.propwash.drone.led;

/**
 * Feste Auswahl an LED-Farben.  Die Reihenfolge ist Vertrag (der Index wird
 * in den Tune-Werten gespeichert); neue Farben kommen nur hinten dran.
 */
public enum LedColor {
    /**
     * Ordinals are stored in tunes; inserting or reordering entries changes the colour of saved
     * drones.
     */
    WHITE("white", 0xFFFFFF),
    WARM_WHITE("warm_white", 0xFFD49E),
    RED("red", 0xFF2A1F),
    ORANGE("orange", 0xFF8A10),
    YELLOW("yellow", 0xFFE02A),
    GREEN("green", 0x3CFF4A),
    CYAN("cyan", 0x2AF0FF),
    BLUE("blue", 0x3A6BFF),
    VIOLET("violet", 0x9A4DFF),
    MAGENTA("magenta", 0xFF3ADF),
    PINK("pink", 0xFF7FB0);

    private final String key;
    private final int rgb;

    LedColor(String key, int rgb) {
        this.key = key;
        this.rgb = rgb;
    }

    public String key() {
        return key;
    }

    /** Farbwert als {@code 0x00RRGGBB}. */
    public int rgb() {
        return rgb;
    }

    public String translationKey() {
        return "propwash.led.color." + key;
    }

    /** Nach Index; nicht endliche Werte ergeben Weiss, alle anderen werden auf den gueltigen Bereich geklemmt. */
    public static LedColor byIndex(double raw) {
        LedColor[] values = values();
        if (!Double.isFinite(raw)) {
            return values[0];
        }
        // Rounded, then clamped in long before the int cast, so huge values cannot overflow. 2.6
        // gives ORANGE, -1 gives WHITE, 99 gives PINK.
        long index = Math.round(raw);
        return values[(int) Math.max(0, Math.min(values.length - 1, index))];
    }
}
