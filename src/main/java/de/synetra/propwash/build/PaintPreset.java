/*
 * Defines four fixed colour schemes, each identified by a stable key. Every constant passes ten
 * swatches, and the constructor spreads them over all twelve paint slots, reusing one colour for
 * both front propellers and one for both rear propellers. The resulting paint is built once and
 * returned unchanged by paint(), while the key also names the scheme's translation entry.
 */
package de.synetra.propwash.build;

import java.util.EnumMap;
import java.util.Map;

/**
 * Fertiges Farbschema: eine feste Palette, die jeden der zwölf Lack-Plätze belegt.
 * Vordere und hintere Propeller teilen sich je eine Farbe.
 */
public enum PaintPreset {

    /** Carbon-Klassiker in Schwarz- und Grautönen. */
    CARBON_CLASSIC("carbon_classic",
            PaintSwatch.CARBON, PaintSwatch.BLACK, PaintSwatch.GUNMETAL, PaintSwatch.GRAY, PaintSwatch.GRAY,
            PaintSwatch.CARBON, PaintSwatch.BLACK, PaintSwatch.BLACK, PaintSwatch.GRAY, PaintSwatch.GUNMETAL),
    /** Neon: Carbon mit grellen Farben. */
    NEON("neon",
            PaintSwatch.CARBON, PaintSwatch.LIME, PaintSwatch.MAGENTA, PaintSwatch.YELLOW, PaintSwatch.LIGHT_BLUE,
            PaintSwatch.CARBON, PaintSwatch.MAGENTA, PaintSwatch.LIME, PaintSwatch.YELLOW, PaintSwatch.LIGHT_BLUE),
    /** Racing-Look: Weiß mit Rot. */
    RACE_TEAM("race_team",
            PaintSwatch.WHITE, PaintSwatch.RED, PaintSwatch.RED, PaintSwatch.RED, PaintSwatch.WHITE,
            PaintSwatch.CARBON, PaintSwatch.WHITE, PaintSwatch.RED, PaintSwatch.WHITE, PaintSwatch.RED),
    /** Arktik: Aluminium, Weiß und Hellblau. */
    ARCTIC("arctic",
            PaintSwatch.ALUMINIUM, PaintSwatch.WHITE, PaintSwatch.ALUMINIUM, PaintSwatch.LIGHT_BLUE, PaintSwatch.WHITE,
            PaintSwatch.CARBON, PaintSwatch.WHITE, PaintSwatch.WHITE, PaintSwatch.LIGHT_BLUE, PaintSwatch.ALUMINIUM);

    private final String key;
    /**
     * Built once when the constant is created, so each call to paint() returns this same object.
     */
    private final DronePaint paint;

    /**
     * The swatch parameters are all the same type, so the argument order in each constant above
     * must match this order exactly; a swap would compile and silently recolour the wrong part.
     */
    PaintPreset(String key, PaintSwatch frame, PaintSwatch tpu, PaintSwatch motors,
                PaintSwatch frontProps, PaintSwatch rearProps, PaintSwatch stack,
                PaintSwatch battery, PaintSwatch camera, PaintSwatch antenna, PaintSwatch accessories) {
        this.key = key;
        // Twelve puts below cover all twelve PaintSlot constants, so each preset sets a colour for
        // every slot.
        Map<PaintSlot, Integer> colors = new EnumMap<>(PaintSlot.class);
        colors.put(PaintSlot.FRAME, frame.rgb());
        colors.put(PaintSlot.TPU, tpu.rgb());
        colors.put(PaintSlot.MOTORS, motors.rgb());
        // One swatch fills both front slots; NEON, for example, puts YELLOW on both front
        // propellers and LIGHT_BLUE on both rear ones.
        colors.put(PaintSlot.PROP_FRONT_LEFT, frontProps.rgb());
        colors.put(PaintSlot.PROP_FRONT_RIGHT, frontProps.rgb());
        colors.put(PaintSlot.PROP_REAR_LEFT, rearProps.rgb());
        colors.put(PaintSlot.PROP_REAR_RIGHT, rearProps.rgb());
        colors.put(PaintSlot.STACK, stack.rgb());
        colors.put(PaintSlot.BATTERY, battery.rgb());
        colors.put(PaintSlot.CAMERA, camera.rgb());
        colors.put(PaintSlot.ANTENNA, antenna.rgb());
        colors.put(PaintSlot.ACCESSORIES, accessories.rgb());
        this.paint = DronePaint.of(colors);
    }

    public String key() { return key; }

    public DronePaint paint() { return paint; }

    /** Übersetzungsschlüssel des Schemas. */
    public String translationKey() { return "propwash.paint.preset." + key; }
}
