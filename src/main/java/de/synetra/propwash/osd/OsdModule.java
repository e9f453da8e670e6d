package de.synetra.propwash.osd;

/**
 * Einstiegspunkt des OSD-Moduls.
 */
public final class OsdModule {

    private OsdModule() {}

    /**
     * Has no effect, and callers may invoke it any number of times.
     */
    public static void init() {
        // Nichts zu registrieren.
    }
}
