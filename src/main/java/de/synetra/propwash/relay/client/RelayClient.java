package de.synetra.propwash.relay.client;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.relay.RelayRules;
import de.synetra.propwash.server.client.ClientWorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

/**
 * Client wiring for the control relay: clears {@link RelayControl} on disconnect, and
 * {@link #relayLimit()}, the relay limit from the client's world rules.
 */
public final class RelayClient {

    private RelayClient() {}

    public static void init() {
        // Drops the last relay count when leaving a server, so a value from the old world is not
        // reported afterwards.
        ClientBus.DISCONNECT.register((ClientBus.ClientListener) minecraft -> RelayControl.INSTANCE.clear());
    }

    /**
     * The relay limit from the world rules known to the client, clamped.
     */
    public static int relayLimit() {
        // Clamped the same way the relay solvers clamp their own limit.
        return RelayRules.clampRelays(ClientWorldRules.INSTANCE.get(WorldRuleSpecs.SIGNAL_REPEATERS));
    }
}
