package de.synetra.propwash.audio;

public final class AudioModule {

    private static boolean initialized;

    private AudioModule() {
    }

    /** Idempotent: declares this module's registry entries once. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // Set before bootstrapping, so a bootstrap that throws is never retried.
        initialized = true;
        AudioSounds.bootstrap();
    }
}
