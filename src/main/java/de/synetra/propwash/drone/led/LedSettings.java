package de.synetra.propwash.drone.led;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Die LED-Auswahl der Drohne aus den Tunes.  Die Farben der Warnmodi
 * ({@link LedAnimator}) bleiben Konstanten.
 */
public record LedSettings(LedMode mode, LedColor color, int brightnessPercent, boolean headlight) {

    public static final String MODE = "led.mode";
    public static final String COLOR = "led.color";
    public static final String BRIGHTNESS = "led.brightnessPercent";
    public static final String HEADLIGHT = "led.headlight";

    /** Alle Tune-Schluessel der LED-Einstellungen, in der Reihenfolge von {@link #values()}. */
    public static final List<String> KEYS = List.of(MODE, COLOR, BRIGHTNESS, HEADLIGHT);

    public static boolean isKey(String key) {
        return KEYS.contains(key);
    }

    public static final int MIN_BRIGHTNESS = 10;
    public static final int MAX_BRIGHTNESS = 100;
    public static final int BRIGHTNESS_STEP = 5;

    /**
     * DEFAULT also passes through the compact constructor; 100 already lies on the grid.
     */
    public static final LedSettings DEFAULT =
            new LedSettings(LedMode.STATIC, LedColor.WHITE, MAX_BRIGHTNESS, true);

    /** Ersetzt fehlende Werte und haelt die Helligkeit im erlaubten Rahmen und auf Rasterschritten. */
    public LedSettings {
        // Null mode or colour fall back here, so no later code has to check for null.
        mode = mode == null ? LedMode.STATIC : mode;
        color = color == null ? LedColor.WHITE : color;
        brightnessPercent = snapBrightness(brightnessPercent);
    }

    /**
     * Der Vorgabewert eines LED-Schalters — genau die Zahl, die {@link #values()}
     * fuer {@link #DEFAULT} an dieser Stelle schreibt; {@code 0} fuer fremde Schluessel.
     */
    public static float defaultValue(String key) {
        // Defaults come from DEFAULT.values(): mode 0, colour 0, brightness 100, headlight 1.
        // Changing DEFAULT changes what missing keys read as.
        return DEFAULT.values().getOrDefault(key, 0f);
    }

    /**
     * Zieht einen LED-Schalter auf seinen gueltigen Wert ein; fremde
     * Schluessel bleiben unveraendert.
     */
    public static float sanitize(String key, float value) {
        return switch (key) {
            case MODE -> LedMode.byIndex(value).ordinal();
            case COLOR -> LedColor.byIndex(value).ordinal();
            // A non-finite brightness falls back to 100; finite values are rounded, then snapped.
            case BRIGHTNESS -> Float.isFinite(value)
                    ? snapBrightness(Math.round(value)) : DEFAULT.brightnessPercent;
            // A non-finite value counts as on; otherwise 0.5 and above means on.
            case HEADLIGHT -> !Float.isFinite(value) || value >= 0.5f ? 1f : 0f;
            default -> value;
        };
    }

    /**
     * Liest die LED-Auswahl aus dem Tune der Drohne; fehlende Schluessel
     * nehmen ihren Vorgabewert, fremde bleiben ohne Wirkung.
     */
    public static LedSettings of(Map<String, Float> tune) {
        // A null or empty tune returns DEFAULT without reading any key.
        if (tune == null || tune.isEmpty()) {
            return DEFAULT;
        }
        // Brightness is rounded here and snapped again by the constructor: 37.4 becomes 37, then
        // 35.
        return new LedSettings(
                LedMode.byIndex(value(tune, MODE)),
                LedColor.byIndex(value(tune, COLOR)),
                Math.round(value(tune, BRIGHTNESS)),
                value(tune, HEADLIGHT) >= 0.5f);
    }

    /** Das verbaute LED-Modul; leer ohne ein solches. */
    public static Optional<AccessoryType> strip(DroneBuild build) {
        if (build == null) {
            return Optional.empty();
        }
        // The first light accessory in list order wins; any further ones are ignored.
        for (AccessoryType type : build.accessories().list()) {
            if (type.isLight()) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    /**
     * Als Tune-Eintraege.  Die Helligkeit wird in Prozent gespeichert,
     * {@link #of} liest sie dort wieder.
     */
    public Map<String, Float> values() {
        Map<String, Float> out = new LinkedHashMap<>();
        out.put(MODE, (float) mode.ordinal());
        out.put(COLOR, (float) color.ordinal());
        out.put(BRIGHTNESS, (float) brightnessPercent);
        out.put(HEADLIGHT, headlight ? 1f : 0f);
        return out;
    }

    /** Die Helligkeit als Bruch fuer den {@link LedAnimator}. */
    public float brightness() {
        // 10..100 percent maps to 0.1..1.0.
        return brightnessPercent / 100f;
    }

    public LedSettings withMode(LedMode next) {
        return new LedSettings(next, color, brightnessPercent, headlight);
    }

    public LedSettings withColor(LedColor next) {
        return new LedSettings(mode, next, brightnessPercent, headlight);
    }

    public LedSettings withBrightness(int percent) {
        return new LedSettings(mode, color, percent, headlight);
    }

    public LedSettings withHeadlight(boolean on) {
        return new LedSettings(mode, color, brightnessPercent, on);
    }

    private static float value(Map<String, Float> tune, String key) {
        Float value = tune.get(key);
        // Missing or non-finite values take the default before sanitize ever sees them.
        return value == null || !Float.isFinite(value) ? defaultValue(key) : sanitize(key, value);
    }

    /** Rastet eine Prozentzahl auf den naechsten erlaubten Schritt ein. */
    private static int snapBrightness(int percent) {
        // Clamp to 10..100, then round to the nearest step of 5 counted from 10. 37 gives 35, 38
        // gives 40, 3 gives 10, 200 gives 100.
        int clamped = Math.max(MIN_BRIGHTNESS, Math.min(MAX_BRIGHTNESS, percent));
        int steps = Math.round((clamped - MIN_BRIGHTNESS) / (float) BRIGHTNESS_STEP);
        return Math.min(MAX_BRIGHTNESS, MIN_BRIGHTNESS + steps * BRIGHTNESS_STEP);
    }
}
