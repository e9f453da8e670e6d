/*
 * Registers the bando scene factory with the guide exactly once; a static flag checked under the
 * class lock turns every later init call into a no-op.
 */
package de.synetra.propwash.bando.client;

import de.synetra.propwash.bando.BandoScene;
import de.synetra.propwash.guide.GuideScenes;

/**
 * Client-Init: registriert die Bando-Szene im Guide. Idempotent.
 */
public final class BandoClient
{
    private static boolean initialized;

    private BandoClient()
    {
    }

    public static synchronized void init()
    {
        if (initialized) return;
        initialized = true;
        GuideScenes.register(BandoScene::create);
    }
}
