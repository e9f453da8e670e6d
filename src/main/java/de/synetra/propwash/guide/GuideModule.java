package de.synetra.propwash.guide;

/**
 * Einstiegspunkt der Flugschule: befüllt beim ersten Aufruf die {@link GuideScenes Szenen-Registry}.
 */
public final class GuideModule {

    private static boolean initialized;

    private GuideModule() {}

    /**
     * Trägt die Basisszenen in die Registry ein. Idempotent: weitere Aufrufe tun nichts.
     */
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        GuideScenes.bootstrap();
    }
}
