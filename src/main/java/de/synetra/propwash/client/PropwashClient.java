/*
 * Starts the client side once: the synchronized, guarded init runs the shared common setup, then
 * each client domain bootstrapper in the fixed order listed, and finally the development extension
 * hook.
 */
package de.synetra.propwash.client;

import de.synetra.propwash.PropwashCommon;
import de.synetra.propwash.accessory.client.AccessoryClient;
import de.synetra.propwash.apiimpl.client.ApiClient;
import de.synetra.propwash.audio.client.AudioClient;
import de.synetra.propwash.bando.client.BandoClient;
import de.synetra.propwash.blackbox.client.BlackboxClient;
import de.synetra.propwash.content.client.ContentClient;
import de.synetra.propwash.core.DevExtensions;
import de.synetra.propwash.core.client.CoreClient;
import de.synetra.propwash.creative.client.CreativeClient;
import de.synetra.propwash.drone.client.DroneClient;
import de.synetra.propwash.guide.client.GuideClient;
import de.synetra.propwash.input.client.InputClient;
import de.synetra.propwash.interact.client.InteractClient;
import de.synetra.propwash.join.client.JoinClient;
import de.synetra.propwash.osd.client.OsdClient;
import de.synetra.propwash.parts.client.PartsClient;
import de.synetra.propwash.race.client.RaceClient;
import de.synetra.propwash.relay.client.RelayClient;
import de.synetra.propwash.rescue.client.RescueClient;
import de.synetra.propwash.server.client.ServerClient;
import de.synetra.propwash.trick.client.TrickClient;
import de.synetra.propwash.ui.client.UiClient;
import de.synetra.propwash.video.client.VideoClient;
import de.synetra.propwash.zone.client.ZoneClient;

/**
 * Client entry point. Each client-relevant domain gets its own bootstrapper.
 */
public final class PropwashClient {
    /**
     * Read and written only inside the synchronized init, so the class lock orders every access to
     * it across threads.
     */
    private static boolean initialized;

    private PropwashClient() {
    }

    /** Idempotent: only the first call initializes. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // Set before any bootstrapper runs, so a nested call to init from inside one of them on
        // the same thread (synchronized is reentrant) returns at the guard instead of starting a
        // second pass.
        initialized = true;
        // Common setup always completes before the first client bootstrapper starts; the client
        // ones then run strictly in the order below.
        PropwashCommon.init();

        CoreClient.init();
        PartsClient.init();
        ContentClient.init();
        DroneClient.init();
        RaceClient.init();
        BandoClient.init();
        ServerClient.init();
        ZoneClient.init();
        RescueClient.init();
        InputClient.init();
        VideoClient.init();
        RelayClient.init();
        AudioClient.init();
        UiClient.init();
        TrickClient.init();
        BlackboxClient.init();
        InteractClient.init();
        AccessoryClient.init();
        CreativeClient.init();
        OsdClient.init();
        GuideClient.init();
        ApiClient.init();
        JoinClient.init();

        // Runs last, after every domain bootstrapper above has returned.
        DevExtensions.client();
    }
}
