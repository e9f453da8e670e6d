/*
 * Connects the server-layer mirrors to the client at startup. init registers one handler per
 * inbound payload type, each feeding its matching singleton, hooks their reset to disconnect, and
 * adds the two config tabs.
 */
package de.synetra.propwash.server.client;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.server.GenerationEdgeS2C;
import de.synetra.propwash.server.RangeStatusS2C;
import de.synetra.propwash.server.ServerRulesS2C;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.WorldRulesS2C;
import de.synetra.propwash.ui.client.config.ConfigTabs;

/**
 * Client wiring for the server layer: inbound rule mirrors, their reset on
 * disconnect, and the config-screen tabs.
 */
public final class ServerClient {
    private static boolean initialized;

    private ServerClient() {}

    public static void init() {
        // Repeat calls return here, so the handlers, the disconnect listener and the tabs are
        // registered only once.
        if (initialized) {
            return;
        }
        initialized = true;

        ClientNet.handle(ServerRulesS2C.TYPE, (payload, ctx) -> ClientServerRules.INSTANCE.accept(payload));
        ClientNet.handle(RangeStatusS2C.TYPE, (payload, ctx) -> ClientServerRules.INSTANCE.accept(payload));
        ClientNet.handle(GenerationEdgeS2C.TYPE, (payload, ctx) -> ClientGenerationEdge.INSTANCE.accept(payload));
        ClientNet.handle(WorldRulesS2C.TYPE, (payload, ctx) -> ClientWorldRules.INSTANCE.accept(payload));

        // A method reference is passed rather than the current values, so each read sees whatever
        // the mirror holds at that moment, including the defaults after a clear.
        WorldRules.clientValues(ClientWorldRules.INSTANCE::values);

        ClientBus.DISCONNECT.register((ClientBus.ClientListener) minecraft -> {
            ClientServerRules.INSTANCE.clear();
            ClientWorldRules.INSTANCE.clear();
            ClientGenerationEdge.INSTANCE.clear();
        });

        ConfigTabs.register(ServerRulesTab::new);
        ConfigTabs.register(WorldRulesTab::new);
    }
}
