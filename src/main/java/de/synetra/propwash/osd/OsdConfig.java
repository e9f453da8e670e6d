package de.synetra.propwash.osd;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Einstellungen der OSD-Brille: globale Darstellung (Preset, Deckkraft, Farben, Skala, Kontur,
 * Hintergrund) und pro Element ein Layout-Slot.
 */
public final class OsdConfig {
    /** Aktuelle Versionsnummer der Konfiguration; {@link #sanitize} hebt alte Varianten hierauf und migriert sie. */
    public static final int VERSION = 4;

    /**
     * Versionen darunter tragen das Alt-Layout (Zeilen- und Preset-Migration); genau diese
     * Version braucht die Kopfzeilen-Migration ({@link #migrateTopRow}).
     */
    private static final int LAYOUT_VERSION = 2;

    /** Versionen darunter brauchen die Park-Migration ({@link #migrateParking}). */
    private static final int PARKING_VERSION = 4;

    /** Grenzen der Skala: 0.5× … 2× (in 0.1er-Schritten; {@link #scaleAt} quantisiert). */
    public static final float MIN_SCALE = 0.5f, MAX_SCALE = 2.0f;

    /** Skalenschritte pro Einheit: ein Schritt = 0.1. */
    public static final float STEPS_PER_UNIT = 10f;

    /** Anzahl Skalenschritte zwischen {@link #MIN_SCALE} und {@link #MAX_SCALE} ({@code (2-0.5)*10 = 15}). */
    public static final int SCALE_STEPS = Math.round((MAX_SCALE - MIN_SCALE) * STEPS_PER_UNIT);

    /** Grenzen des Sprossenabstands der Pitch-Leiter in Grad. */
    public static final float MIN_LADDER_STEP = 5f, MAX_LADDER_STEP = 30f;

    /** Standard-Deckkraft von Schrift und Linien (0..100). */
    public static final int DEFAULT_OPACITY = 60, DEFAULT_LINE_OPACITY = 60;
    /** Standard-Primärfarbe als Hex. */
    public static final String DEFAULT_COLOR = OsdPalette.WHITE.hex();
    /** Standard-Warnfarbe als Hex. */
    public static final String DEFAULT_WARNING_COLOR = OsdPalette.RED.hex();
    /** Preset einer frischen Konfiguration und eines unveränderten Alt-Layouts. */
    public static final OsdPreset DEFAULT_PRESET = OsdPreset.MINIMAL;

    /** Preset für ein angepasstes Alt-Layout. */
    public static final OsdPreset MIGRATED_PRESET = OsdPreset.STANDARD;

    /** Versionsnummer dieser Konfiguration. */
    public int version = VERSION;
    /** Aktives Layout-Preset. */
    public OsdPreset preset = DEFAULT_PRESET;

    /** Grunddeckkraft 0..100. */
    public int opacity = DEFAULT_OPACITY;
    /** Deckkraft der Linien-Elemente 0..100, als Multiplikator auf {@link #opacity}. */
    public int lineOpacity = DEFAULT_LINE_OPACITY;
    /** Globale Skala 0.5..2.0 in 0.1er-Schritten (quantisiert über {@link #stepScale}); 1.0 = 100 %. */
    public float scale = 1.0f;
    /** Primärfarbe "#RRGGBB". */
    public String color = DEFAULT_COLOR;
    /** Warnfarbe "#RRGGBB". */
    public String warningColor = DEFAULT_WARNING_COLOR;
    /** Kontur der Schrift. */
    public Outline outline = Outline.THIN;
    /** Hintergrund hinter den Elementen. */
    public Background background = Background.OFF;
    public boolean coloredAlerts = true;
    public boolean hideVanillaHud = true;
    public boolean pitchLadder = true;
    public boolean analogBreakup = true;
    /** Sprossenabstand der Pitch-Leiter in Grad ({@code [MIN_LADDER_STEP, MAX_LADDER_STEP]}). */
    public float ladderStepDeg = 10f;

    /** Slots je Element-Schlüssel; {@link #sanitize} baut sie in Element-Reihenfolge neu auf. */
    public Map<String, Slot> elements = new LinkedHashMap<>();

    private transient @Nullable String argbSource;
    private transient int argb;

    /** Eine bereinigte Standard-Konfiguration. */
    public static OsdConfig defaults() {
        OsdConfig config = new OsdConfig();
        sanitize(config);
        return config;
    }

    /**
     * Bereinigt {@code config} und migriert sie auf {@link #VERSION}: Werte werden gekappt, Farben
     * normalisiert und die Slots je Element aus den vorhandenen oder dem Preset aufgebaut.
     */
    public static void sanitize(OsdConfig config) {
        // All three flags are read from the stored version before it is overwritten below. Version
        // 1 gets legacy and parking, version 2 top row and parking, version 3 only parking.
        // Versions above VERSION get no migration.
        boolean legacy = config.version < LAYOUT_VERSION;
        boolean topRow = config.version == LAYOUT_VERSION;
        boolean parking = config.version < PARKING_VERSION;
        // This runs before isClassicLayout, so an unchanged old layout with the old center rows
        // still counts as classic. The stored Slot objects are changed in place.
        if (legacy && config.elements != null) {
            migrateLegacyRow(config.elements, OsdElement.ARMED_STATUS, LEGACY_ARMED_STATUS_ROW);
            migrateLegacyRow(config.elements, OsdElement.WARNINGS, LEGACY_WARNINGS_ROW);
        }
        // Ein unverändertes Alt-Layout bekommt das Standard-Preset, ein angepasstes das migrierte.
        boolean classic = legacy && isClassicLayout(config.elements);
        config.version = VERSION;
        if (legacy) {
            // For legacy configs a stored preset is always overwritten.
            config.preset = classic ? DEFAULT_PRESET : MIGRATED_PRESET;
        } else if (config.preset == null) {
            config.preset = DEFAULT_PRESET;
        }
        config.opacity = Math.clamp(config.opacity, 0, 100);
        config.lineOpacity = Math.clamp(config.lineOpacity, 0, 100);
        // Non-finite values become 1.0. Example: 1.27 gives step round(7.7) = 8, which is 1.3.
        config.scale = stepScale(config.scale, 1.0f); // auf die Skalenschritte runden
        config.color = OsdColors.normalize(config.color, DEFAULT_COLOR);
        config.warningColor = OsdColors.normalize(config.warningColor, DEFAULT_WARNING_COLOR);
        if (config.outline == null) {
            config.outline = Outline.THIN;
        }
        if (config.background == null) {
            config.background = Background.OFF;
        }
        // Math.round rounds to whole degrees. 42 gives 30 and 7.4 gives 7. NaN or infinite gives
        // 10.
        config.ladderStepDeg = Float.isFinite(config.ladderStepDeg)
                ? Math.round(Math.clamp(config.ladderStepDeg, MIN_LADDER_STEP, MAX_LADDER_STEP)) : 10f;

        // The map is rebuilt in OsdElement order. Keys that belong to no element are dropped.
        Map<String, Slot> old = config.elements == null ? Map.of() : config.elements;
        Map<String, Slot> fresh = new LinkedHashMap<>();
        for (OsdElement element : OsdElement.values()) {
            Slot slot = old.get(element.key());
            if (slot == null) {
                // Neues/unbekanntes Element: Slot aus dem Preset
                slot = config.preset.slot(element);
            } else {
                // Copying means the new map shares no Slot objects with the stored map.
                slot = slot.copy();
                if (!element.movable()) {
                    // Feste Elemente bleiben an ihrer Grundposition
                    slot.col = element.baseCol();
                    slot.row = element.baseRow();
                } else {
                    slot.col = OsdGrid.clampCol(slot.col);
                    slot.row = OsdGrid.clampRow(slot.row);
                }
                // Blank or invalid colors become "", which means the primary color is used.
                slot.color = (slot.color == null || slot.color.isBlank()) ? "" : OsdColors.normalize(slot.color, "");
                // Zero, negative and NaN become 0, meaning the global scale. Positive +Infinity
                // falls back to 0. A small positive value such as 0.1 snaps to 0.5.
                slot.scale = slot.scale > 0f ? stepScale(slot.scale, 0f) : 0f;
            }
            fresh.put(element.key(), slot);
        }
        config.elements = fresh;

        // This runs only after the rebuild, so every element has a slot. Enabled state and
        // position come from the preset; color and scale overrides stay.
        if (classic) {
            config.applyPreset(DEFAULT_PRESET);
        }
        // Both migrations run after the rebuild and the preset. Version 2 runs the top-row
        // migration first, then the parking migration.
        if (topRow) {
            migrateTopRow(config);
        }
        if (parking) {
            migrateParking(config);
        }
    }

    /**
     * Zieht Elemente, die das Preset parkt und die noch auf ihrer Grundposition stehen, auf die
     * Preset-Position: deaktivierte immer, aktivierte nur, wenn ihre Grundposition von einem
     * anderen Element belegt und die Preset-Position frei ist.
     */
    private static void migrateParking(OsdConfig config) {
        // preset is never null here, because sanitize has already set it.
        OsdPreset preset = config.preset;
        // Pass 1: deaktivierte Elemente
        for (OsdElement element : OsdElement.values()) {
            Slot slot = config.slot(element);
            if (preset.parked(element) && !slot.enabled
                    && slot.col == element.baseCol() && slot.row == element.baseRow()) {
                slot.col = preset.col(element);
                slot.row = preset.row(element);
            }
        }
        // Pass 2: aktivierte Elemente, nur bei Kollision auf der Grundposition
        for (OsdElement element : OsdElement.values()) {
            Slot slot = config.slot(element);
            if (preset.parked(element) && slot.enabled
                    && slot.col == element.baseCol() && slot.row == element.baseRow()
                    && anchorTaken(config, element, slot.col, slot.row)
                    && !anchorTaken(config, element, preset.col(element), preset.row(element))) {
                slot.col = preset.col(element);
                slot.row = preset.row(element);
            }
        }
    }

    /** Besetzt ein anderes aktives, bewegliches Element die Stelle {@code col;row}? (Für {@link #migrateParking}.) */
    private static boolean anchorTaken(OsdConfig config, OsdElement self, int col, int row) {
        for (OsdElement other : OsdElement.values()) {
            // Skipped are the element itself, fixed elements and POST_FLIGHT_STATS. Only enabled
            // ones count.
            if (other == self || !other.movable() || other == OsdElement.POST_FLIGHT_STATS) {
                continue; // POST_FLIGHT_STATS zählt nicht als Belegung
            }
            Slot slot = config.slot(other);
            if (slot.enabled && slot.col == col && slot.row == row) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zieht Elemente, die noch an ihrer alten Stelle in Spalte 28 stehen, auf ihre Preset-Position.
     * Eigene Verschiebungen bleiben unberührt.
     */
    private static void migrateTopRow(OsdConfig config) {
        OsdPreset preset = config.preset;
        // Each entry is {element ordinal, old column, old row}. FULL has nothing to move. The
        // switch covers every preset, so a new preset must be added here.
        int[][] rows = switch (preset) {
            case MINIMAL -> new int[][]{
                    {OsdElement.RECORDING.ordinal(), 28, 0},
                    {OsdElement.FLIGHT_MODE.ordinal(), 28, 1},
                    {OsdElement.LAP.ordinal(), 28, 2},
                    {OsdElement.LAP_TIME.ordinal(), 28, 3},
            };
            case STANDARD -> new int[][]{{OsdElement.RECORDING.ordinal(), 28, 0}};
            case RACE -> new int[][]{
                    {OsdElement.RECORDING.ordinal(), 28, 0},
                    {OsdElement.LAP.ordinal(), 28, 1},
                    {OsdElement.LAP_TIME.ordinal(), 28, 2},
                    {OsdElement.LAST_LAP.ordinal(), 28, 3},
                    {OsdElement.BEST_LAP.ordinal(), 28, 4},
            };
            case FULL -> new int[0][];
        };
        OsdElement[] all = OsdElement.values();
        for (int[] move : rows) {
            OsdElement element = all[move[0]];
            Slot slot = config.slot(element);
            // An element is only moved if it still stands exactly on its old spot. Anything moved
            // by the user stays where it is.
            if (slot.col == move[1] && slot.row == move[2]) {
                slot.col = preset.col(element);
                slot.row = preset.row(element);
            }
        }
    }

    /** Alte Position der beiden Alt-Zeilen in der Mittelspalte (für {@link #migrateLegacyRow}). */
    private static final int LEGACY_CENTER_COL = 15;
    private static final int LEGACY_ARMED_STATUS_ROW = 10, LEGACY_WARNINGS_ROW = 11;

    /** Zieht ein Element, das noch auf seiner alten Zeile in der Mittelspalte steht, auf seine Grundposition. */
    private static void migrateLegacyRow(Map<String, Slot> elements, OsdElement element, int legacyRow) {
        Slot slot = elements.get(element.key());
        // A missing slot is skipped. It is filled from the preset later, in the rebuild.
        if (slot != null && slot.col == LEGACY_CENTER_COL && slot.row == legacyRow) {
            slot.col = element.baseCol();
            slot.row = element.baseRow();
        }
    }

    /**
     * {@code true}, wenn jeder vorhandene Slot dem klassischen Layout entspricht: gleiche Aktivierung
     * und, bei beweglichen Elementen, die Grundposition. {@code null} gilt als klassisch.
     */
    public static boolean isClassicLayout(@Nullable Map<String, Slot> elements) {
        if (elements == null) {
            return true;
        }
        for (OsdElement element : OsdElement.values()) {
            Slot slot = elements.get(element.key());
            // Missing slots are not compared, so an empty map also counts as classic.
            if (slot != null) {
                if (slot.enabled != element.classicEnabled()) {
                    return false;
                }
                // Fixed elements are only compared by enabled state; sanitize resets their
                // position anyway.
                if (element.movable() && (slot.col != element.baseCol() || slot.row != element.baseRow())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rastet {@code scale} auf einen Skalenschritt zwischen {@link #MIN_SCALE} und {@link #MAX_SCALE}
     * ein; nicht endliche Werte liefern {@code fallback}.
     */
    public static float stepScale(float scale, float fallback) {
        if (!Float.isFinite(scale)) {
            return fallback;
        }
        return scaleAt(scaleStep(scale));
    }

    /** Skalenschritt (auf 0..{@link #SCALE_STEPS} gekappt) → Faktor, auf ein Zehntel gerundet. */
    public static float scaleAt(int step) {
        // The work is done in integer tenths: 5 + step, then divided by 10. Step 8 gives 13 / 10 =
        // 1.3, without float drift from 0.5 + 0.8.
        return Math.round((MIN_SCALE * STEPS_PER_UNIT + Math.clamp(step, 0, SCALE_STEPS))) / STEPS_PER_UNIT;
    }

    /** Der nächstgelegene Skalenschritt zu {@code scale}, gekappt auf 0..{@link #SCALE_STEPS}. */
    public static int scaleStep(float scale) {
        // Example: 0.2 gives round(-3) = -3, clamped to 0, which is 0.5. Values above 2.0 clamp to
        // 15.
        return Math.clamp(Math.round((scale - MIN_SCALE) * STEPS_PER_UNIT), 0, SCALE_STEPS);
    }

    /** Primärfarbe als RGB; ungültig → Weiß. */
    public int primaryRgb() {
        return OsdColors.rgbOr(color, OsdPalette.WHITE.rgb());
    }

    /** Warnfarbe als RGB; ungültig → Rot. */
    public int warningRgb() {
        return OsdColors.rgbOr(warningColor, OsdPalette.RED.rgb());
    }

    /** Gezeichnete Farbe eines Elements als RGB: seine eigene Farbe, sonst die Primärfarbe. */
    public int elementRgb(OsdElement element) {
        Slot slot = slot(element);
        // An invalid element color falls back to the primary color.
        return slot.hasColor() ? OsdColors.rgbOr(slot.color, primaryRgb()) : primaryRgb();
    }

    /** Gezeichnete Skala eines Elements: seine eigene, sonst die globale Skala. */
    public float elementScale(OsdElement element) {
        Slot slot = slot(element);
        return slot.hasScale() ? slot.scale : scale;
    }

    /** Grunddeckkraft als Multiplikator 0..1. */
    public float opacityFraction() {
        return OsdColors.fraction(opacity);
    }

    /** Deckkraft eines Elements (0..1): Grunddeckkraft, bei Linien-Elementen zusätzlich mal {@link #lineOpacity}. */
    public float elementAlpha(OsdElement element) {
        float alpha = opacityFraction();
        // The two factors multiply: opacity 60 and lineOpacity 60 give 0.36.
        return element.usesLineOpacity() ? alpha * OsdColors.fraction(lineOpacity) : alpha;
    }

    /** Der Slot eines Elements; fehlt er, wird er aus dem Preset erzeugt und in {@link #elements} eingetragen. */
    public Slot slot(OsdElement element) {
        // This getter can change state: a missing slot, or a null elements map, is created and
        // stored. The same happens through enabled, elementRgb and the other callers.
        Slot slot = elements == null ? null : elements.get(element.key());
        if (slot == null) {
            slot = (preset == null ? DEFAULT_PRESET : preset).slot(element);
            if (elements == null) {
                elements = new LinkedHashMap<>();
            }
            elements.put(element.key(), slot);
        }
        return slot;
    }

    /** Ob das Element angezeigt wird. */
    public boolean enabled(OsdElement element) {
        return slot(element).enabled;
    }

    /** Verschiebt ein bewegliches Element an {@code col;row} (auf das Raster gekappt); feste Elemente bleiben. */
    public void move(OsdElement element, int col, int row) {
        if (!element.movable()) {
            return;
        }
        Slot slot = slot(element);
        slot.col = OsdGrid.clampCol(col);
        slot.row = OsdGrid.clampRow(row);
    }

    /** Übernimmt Aktivierung und Position jedes Elements aus {@code target}; Farb- und Skalen-Overrides bleiben. */
    public void applyPreset(OsdPreset target) {
        // preset is set first, so slots created inside the loop come from target.
        preset = target;
        for (OsdElement element : OsdElement.values()) {
            Slot slot = slot(element);
            slot.enabled = target.enabled(element);
            slot.col = target.col(element);
            slot.row = target.row(element);
        }
    }

    /** Setzt das Layout auf das aktive Preset zurück und entfernt alle Overrides. */
    public void resetLayout() {
        // The positions are set first, then the overrides are cleared, which applyPreset alone
        // leaves in place.
        applyPreset(preset == null ? DEFAULT_PRESET : preset);
        for (OsdElement element : OsdElement.values()) {
            slot(element).clearOverrides();
        }
    }

    /** {@code true}, wenn das Layout vom aktiven Preset abweicht. */
    public boolean customized() {
        return !(preset == null ? DEFAULT_PRESET : preset).matches(this);
    }

    /** {@code true}, wenn mindestens ein Slot eine eigene Farbe oder Skala trägt. */
    public boolean hasElementOverrides() {
        for (OsdElement element : OsdElement.values()) {
            if (slot(element).hasOverrides()) {
                return true;
            }
        }
        return false;
    }

    /** Tiefe Kopie mit eigenen Slots, anschließend bereinigt. */
    public OsdConfig copy() {
        OsdConfig copy = new OsdConfig();
        // The version is copied unchanged, so the sanitize below runs the same migrations on the
        // copy. Null slots are dropped.
        copy.version = version;
        copy.preset = preset;
        copy.opacity = opacity;
        copy.lineOpacity = lineOpacity;
        copy.scale = scale;
        copy.color = color;
        copy.warningColor = warningColor;
        copy.outline = outline;
        copy.background = background;
        copy.coloredAlerts = coloredAlerts;
        copy.hideVanillaHud = hideVanillaHud;
        copy.pitchLadder = pitchLadder;
        copy.analogBreakup = analogBreakup;
        copy.ladderStepDeg = ladderStepDeg;
        copy.elements = new LinkedHashMap<>();
        if (elements != null) {
            elements.forEach((key, slot) -> {
                if (slot != null) {
                    copy.elements.put(key, slot.copy());
                }
            });
        }
        sanitize(copy);
        return copy;
    }

    /** Kontur der OSD-Schrift. */
    public enum Outline {
        /** Keine Kontur. */
        NONE(0.0f),
        /** Schatten. */
        SHADOW(0.7f),
        /** Dünne Kontur. */
        THIN(0.95f),
        /** Volle Kontur. */
        THICK(1.0f);

        private final float alphaFactor;

        Outline(float alphaFactor) {
            this.alphaFactor = alphaFactor;
        }

        /** Deckkraft-Faktor der Kontur. */
        public float alphaFactor() {
            return alphaFactor;
        }

        /** Übersetzungsschlüssel für die Anzeige im Menü. */
        public String translationKey() {
            return "propwash.osd.outline." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Hintergrund hinter den OSD-Elementen. */
    public enum Background {
        /** Kein Hintergrund. */
        OFF(0.0f),
        /** Dezent. */
        SUBTLE(0.3f),
        /** Kräftig. */
        SOLID(0.65f);

        private final float alphaFactor;

        Background(float alphaFactor) {
            this.alphaFactor = alphaFactor;
        }

        /** Deckkraft-Faktor des Hintergrunds; {@code 0} = aus. */
        public float alphaFactor() {
            return alphaFactor;
        }

        /** Übersetzungsschlüssel für die Anzeige im Menü. */
        public String translationKey() {
            return "propwash.osd.background." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Layout-Slot eines Elements: Aktivierung, Rasterposition und optionale Farb-/Skalen-Overrides. */
    public static final class Slot {
        public boolean enabled;
        public int col;
        public int row;
        /** Eigene Farbe "#RRGGBB"; leer = Primärfarbe. */
        public String color = "";
        /** Eigene Skala; ≤ 0 = globale Skala. */
        public float scale = 0f;

        public Slot() {
        }

        public Slot(boolean enabled, int col, int row) {
            this.enabled = enabled;
            this.col = col;
            this.row = row;
        }

        /** {@code true}, wenn dieser Slot eine eigene Farbe trägt. */
        public boolean hasColor() {
            return color != null && !color.isEmpty();
        }

        /** {@code true}, wenn dieser Slot eine eigene Skala trägt. */
        public boolean hasScale() {
            return scale > 0f;
        }

        /** {@code true}, wenn der Slot eine eigene Farbe oder Skala trägt. */
        public boolean hasOverrides() {
            return hasColor() || hasScale();
        }

        /** Entfernt eigene Farbe und Skala. */
        public void clearOverrides() {
            color = "";
            scale = 0f;
        }

        public Slot copy() {
            Slot copy = new Slot(enabled, col, row);
            // A null color becomes "", so the copy always counts as having no color override.
            copy.color = color == null ? "" : color;
            copy.scale = scale;
            return copy;
        }
    }
}
