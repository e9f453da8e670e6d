package de.synetra.propwash.osd;

import de.synetra.propwash.build.PartWear;

import java.util.Locale;

/**
 * Zustandsschlüssel der OSD: der schlechteste Teil einer {@link PartWear} samt seinem Zustand
 * in Prozent, gepackt in ein {@code long}: {@code Teil-Ordinal * 1000 + Zustand in Prozent}.
 * Ändert sich der schlechteste Teil oder sein Prozentwert, ändert sich der Schlüssel.
 */
public final class OsdCondition {
    /** Schlüssel für fehlenden oder neuen Verschleiß. */
    public static final long INTACT = -1L;

    private OsdCondition() {
    }

    /** Die sechs zustandstragenden Teile; das Ordinal geht in den Schlüssel. */
    public enum Part {
        PROPS, MOTORS, FRAME, CAMERA, FC, BATTERY;

        /** Zustand des Teils in 0..1 (1 = neu). */
        public float condition(PartWear wear) {
            return switch (this) {
                case PROPS -> wear.worstProp();
                case MOTORS -> wear.worstMotor();
                case FRAME -> wear.frame();
                case CAMERA -> wear.video();
                case FC -> wear.stack();
                case BATTERY -> wear.battery();
            };
        }

        /** Übersetzungsschlüssel des Teilnamens ({@code propwash.osd.stats.part.*}). */
        public String translationKey() {
            return "propwash.osd.stats.part." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Schlüssel zu {@code wear}: {@link #INTACT} bei {@code null} oder neuem Verschleiß, sonst der
     * Teil mit dem niedrigsten Zustand. Bei Gleichstand gewinnt der kleinere Ordinal.
     */
    public static long key(PartWear wear) {
        if (wear == null || wear.isNew()) {
            return INTACT;
        }
        Part worst = Part.PROPS;
        // Starting at MAX_VALUE lets the first finite part set min. The strict < keeps the smaller
        // ordinal on a tie. NaN values never win.
        float min = Float.MAX_VALUE;
        for (Part part : Part.values()) {
            float value = part.condition(wear);
            if (value < min) {
                min = value;
                worst = part;
            }
        }
        // The float overload of percent gives 0..100, which always fits below 1000. MOTORS
        // (ordinal 1) at 0.37 gives 1037.
        return worst.ordinal() * 1000L + percent(min);
    }

    /** Teil eines Schlüssels — nur wenn {@code key != INTACT}. */
    public static Part part(long key) {
        // Precondition: key must not be INTACT. -1 gives floorDiv -1 and so the index -1.
        return Part.values()[(int) Math.floorDiv(key, 1000L) % Part.values().length];
    }

    /** Zustand des Schlüssels in Prozent (0..100). */
    public static int percent(long key) {
        // Example: 1037 gives 37. For INTACT the result would be 999, not a percentage.
        return (int) Math.floorMod(key, 1000L);
    }

    /** Zustand 0..1 als ganze Prozent (gekappt); nicht endliche Werte gelten als 100. */
    public static int percent(float condition) {
        // NaN and infinite values count as intact, so they never make a part the worst one.
        if (!Float.isFinite(condition)) {
            return 100;
        }
        return Math.round(Math.max(0f, Math.min(1f, condition)) * 100f);
    }

}
