package de.synetra.propwash.content;

import net.minecraft.util.StringRepresentable;

/** Anzeigezustand der Ladestation. */
public enum ChargerState implements StringRepresentable {
    /** Kein Akku steckt. */
    IDLE("idle", 0),

    /** Mindestens ein Akku lädt noch. */
    CHARGING("charging", 6),

    /** Alle Akkus sind voll. */
    DONE("done", 4);

    private final String name;
    /**
     * Stays within the 0 to 15 range stated on light().
     */
    private final int light;

    ChargerState(String name, int light) {
        this.name = name;
        this.light = light;
    }

    /** Lichtstufe für den Leuchtblock, von 0 bis 15. */
    public int light() {
        return this.light;
    }

    @Override
    public String getSerializedName() {
        return this.name;
    }

    /**
     * Zustand aus der Anzahl gesteckter und voller Akkus. Erst wenn alle voll
     * sind, meldet die Station {@link #DONE}.
     */
    public static ChargerState of(int batteries, int full) {
        // A negative battery count is treated as no battery.
        if (batteries <= 0) {
            return IDLE;
        }

        // A full count above the battery count also reports DONE.
        return full >= batteries ? DONE : CHARGING;
    }
}
