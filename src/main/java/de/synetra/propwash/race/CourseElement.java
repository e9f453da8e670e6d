/*
 * Describes each course element kind by its variant count, stage count, frame thickness and
 * default width and height. Predicates pick out which kinds may start a course, signal a crossing,
 * mount, or count strict misses. Saved variant integers are wrapped into range with floorMod.
 * opposite, slalomSide and variantKey read them per kind as sides, exit faces, directions or
 * colours. The size helpers convert between raw, outer and inner sizes, snapping through GateSize
 * and GatePoles. byOrdinal and byKey fall back to GATE on unknown input.
 */
package de.synetra.propwash.race;

import java.util.Locale;

/**
 * Which kind of course element an item or record stands for. {@link #GATE} and
 * {@link #FREEFORM} signal a gate crossing.
 */
public enum CourseElement {
    /**
     * Constructor order is variants, stages, thickness, default width, default height; GATE has
     * one variant and zero thickness.
     */
    GATE(1, 1, 0.0, 0.0, 0.0),
    FLAG(2, 3, 0.25, 5.0, 4.0),
    POLE(2, 1, 0.25, 4.0, 3.0),
    CUBE(4, 2, 0.25, 3.0, 3.0),
    FREEFORM(2, 1, 0.0, 1.0, 1.0),
    /** Not courseable; comes in 16 colour variants. */
    GATE_POLE(16, 0, 0.5, 1.0, 4.0);

    /**
     * LEFT and RIGHT are flag and pole variants, the EXIT values are cube variants and AWAY and
     * TOWARD are freeform variants, as opposite and variantKey read them.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int EXIT_FRONT = 0;
    public static final int EXIT_RIGHT = 1;
    public static final int EXIT_BACK = 2;
    public static final int EXIT_LEFT = 3;

    public static final int AWAY = 0;
    public static final int TOWARD = 1;

    public static final double MIN_SIZE = 1.0;
    public static final double MAX_SIZE = 16.0;
    public static final double REACH = 17.0;
    public static final double BANNER_WIDTH = 1.0;
    public static final double BANNER_MAX_HEIGHT = 2.0;
    public static final double BANNER_SHARE = 0.55;
    public static final double BANNER_DEPTH = 1.0 / 16.0;
    public static final double BANNER_TOP_GAP = 0.125;
    public static final double BELOW = 1.0;

    private final int variants;
    private final int stages;
    private final double thickness;
    private final double defaultWidth;
    private final double defaultHeight;

    CourseElement(int variants, int stages, double thickness, double defaultWidth, double defaultHeight) {
        this.variants = variants;
        this.stages = stages;
        this.thickness = thickness;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean gate() {
        return this == GATE;
    }

    public boolean signals() {
        return this == GATE || this == FREEFORM;
    }

    public String itemId() {
        return switch (this) {
            case GATE -> "gate_medium";
            case FLAG -> "race_flag";
            case POLE -> "slalom_pole";
            case CUBE -> "dive_cube";
            case FREEFORM -> "freeform_gate";
            case GATE_POLE -> "gate_pole";
        };
    }

    public int variants() {
        return variants;
    }

    public int stages() {
        return stages;
    }

    public double thickness() {
        return thickness;
    }

    public double defaultWidth() {
        return defaultWidth;
    }

    public double defaultHeight() {
        return defaultHeight;
    }

    public boolean courseable() {
        return this != GATE_POLE;
    }

    public boolean mountable() {
        return this == GATE || this == GATE_POLE;
    }

    public boolean strictMiss() {
        return this == GATE || this == CUBE || this == FREEFORM;
    }

    /** Whether this element may open a course. */
    public boolean startable() {
        return this == GATE || this == FREEFORM;
    }

    public boolean freeform() {
        return this == FREEFORM;
    }

    public boolean sizedFrame() {
        return this == CUBE;
    }

    public int variant(int saved) {
        // floorMod keeps negatives in range: for CUBE, with 4 variants, saved -1 gives 3 and saved
        // 6 gives 2; GATE, with one variant, always gives 0.
        return Math.floorMod(saved, variants);
    }

    public int nextVariant(int saved) {
        return variant(saved + 1);
    }

    public int opposite(int saved) {
        return switch (this) {
            case GATE -> 0;
            case FLAG, POLE -> variant(saved) == 0 ? RIGHT : LEFT;
            case FREEFORM -> variant(saved) == 0 ? TOWARD : AWAY;
            // Adding 2 flips a cube's exit face: front (0) becomes back (2), and right (1) becomes
            // left (3).
            case CUBE -> variant(saved + 2);
            case GATE_POLE -> variant(saved);
        };
    }

    /** Side for the pole after one at {@code start}: {@code target}'s own side, flipped if it repeats. */
    public static int slalomSide(int start, int target) {
        // Example: start 0 and target 0 repeat, so the result is 1; start 0 and target 1 give 1;
        // start 1 and target 3 wrap to 1 and repeat, so the result is 0.
        int opposite = POLE.opposite(start);
        return POLE.variant(target) == POLE.variant(start) ? opposite : POLE.variant(target);
    }

    public String variantKey(int value) {
        int v = variant(value);
        return switch (this) {
            case GATE -> "none";
            case FLAG, POLE -> v == LEFT ? "left" : "right";
            case CUBE -> switch (v) {
                case EXIT_RIGHT -> "right";
                case EXIT_BACK -> "back";
                case EXIT_LEFT -> "left";
                default -> "front";
            };
            case FREEFORM -> v == AWAY ? "away" : "toward";
            case GATE_POLE -> GatePoles.colorKey(v);
        };
    }

    public double outerWidth(double raw) {
        // A gate pole's width is always its 0.5 thickness, whatever raw is.
        if (this == GATE_POLE) {
            return thickness;
        }
        // A cube adds its frame on both sides: the snapped opening plus 2 × 0.25 = 0.5.
        return sizedFrame() ? GateSize.snapOpening(raw) + 2.0 * thickness : GateSize.snapOpening(raw);
    }

    public double outerHeight(double raw) {
        return this == GATE_POLE ? GatePoles.snapLength(raw) : outerWidth(raw);
    }

    public double innerWidth(double outer) {
        if (this == GATE_POLE) {
            return defaultWidth;
        }
        // Reverses outerWidth for a cube by taking off 0.5 before snapping; other kinds just snap
        // the outer value.
        return GateSize.snapOpening(sizedFrame() ? outer - 2.0 * thickness : outer);
    }

    public double innerHeight(double outer) {
        return this == GATE_POLE ? GatePoles.snapLength(outer) : innerWidth(outer);
    }

    public double depth(double width) {
        // A cube is as deep as it is wide; all other kinds use their thickness, so GATE and
        // FREEFORM have depth 0.
        return this == CUBE ? width : thickness;
    }

    public static CourseElement byOrdinal(int value) {
        CourseElement[] values = values();
        // Any ordinal outside the constants falls back to GATE.
        return value >= 0 && value < values.length ? values[value] : GATE;
    }

    public static CourseElement byKey(String key) {
        // A null or unmatched key gives GATE; keys are compared exactly against lower-case names,
        // so "GATE" in upper case does not match.
        if (key != null) {
            for (CourseElement element : values()) {
                if (element.key().equals(key)) {
                    return element;
                }
            }
        }
        return GATE;
    }
}
