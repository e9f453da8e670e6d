package de.synetra.propwash.zone.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.zone.ZoneNames;
import de.synetra.propwash.zone.ZonesS2C;

/**
 * Verdrahtet die Zonen auf dem Client.
 *
 * <p>Einmal beim Start. Beim Verlassen der Verbindung wird alles geräumt, was
 * von der Welt kommt: die Zonen selbst, die Meldung darüber und ein noch
 * offener Editor.
 */
public final class ZoneClient {

    private static boolean initialized;

    private ZoneClient() {}

    public static void init() {
        // Repeated calls return early, so handlers and listeners are registered only once.
        if (initialized) {
            return;
        }
        initialized = true;

        ClientNet.handle(ZonesS2C.TYPE, (payload, ctx) ->
                ClientZones.INSTANCE.accept(payload));

        // Zone ids are resolved to names through the synced client list.
        ZoneNames.client(ClientZones.INSTANCE::name);

        // Synced zones, the HUD notice and any open editor are dropped together, so nothing from
        // the old world carries into the next connection.
        ClientBus.DISCONNECT.register((ClientBus.ClientListener) mc -> {
            ClientZones.INSTANCE.clear();
            ZoneHud.clear();
            ZoneEditor.stop();
        });

        ClientBus.TICK_END.register((ClientBus.ClientListener) ZoneHud::tick);
        ClientBus.TICK_END.register((ClientBus.ClientListener) ZoneEditor::tick);
        ClientBus.SUBMIT_WORLD_GEOMETRY.register((ClientBus.WorldGeometryListener) ZoneRenderer::submit);
        ClientBus.REGISTER_HUD_LAYERS.register(() -> {
            ClientRegistrar.hudLayer(Constants.id("zone_notice"), ZoneHud::extract);
            ClientRegistrar.hudLayer(Constants.id("zone_edit"), ZoneEditor::extractHud);
        });
    }
}
