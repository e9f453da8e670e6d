package de.synetra.propwash.compat.lambdynamiclights;

import de.synetra.propwash.platform.Services;

/**
 * Erkennung von LambDynamicLights überall dort, wo seine API noch nicht geladen werden darf
 * (Config-Oberfläche, Diagnosemeldungen). Siehe {@link #initialized()}, das den tatsächlichen
 * Status vom reinen Vorhandensein trennt.
 */
public final class LambDynamicLightsCompat {
    /** Mod-IDs, unter denen das Paket gesucht wird. */
    public static final String[] MOD_IDS = {"lambdynlights", "lambdynamiclights"};

    /**
     * Filled on the first present() call and reused afterwards, so the mod lookup runs at most
     * once per caller race.
     */
    private static boolean checked;
    private static boolean present;
    /**
     * Volatile so a flag set by the initializer is seen by readers on other threads.
     */
    private static volatile boolean initialized;

    private LambDynamicLightsCompat() {
    }

    /** Ob LambDynamicLights installiert ist (auch wenn noch kein Stück der API angefasst wurde). */
    public static boolean present() {
        if (!checked) {
            checked = true;
            // No early exit: the loop ORs over every id, and either id alone counts as present.
            for (final String id : MOD_IDS) {
                present |= Services.PLATFORM.isModLoaded(id);
            }
        }
        // Eine gesetzte Initialisierung ist Beweis genug.
        return present || initialized;
    }

    /**
     * Ob der Initializer bereits gelaufen ist — also tatsächlich
     * {@link PropwashDynamicLights} lief und die LED-Leuchtkörper angemeldet sind.
     */
    public static boolean initialized() {
        return initialized;
    }

    static void markInitialized() {
        initialized = true;
    }
}
