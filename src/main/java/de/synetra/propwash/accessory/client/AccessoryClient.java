/*
 * Wires the accessory module into the client once: menu screen, HUD layer and OSD replacement,
 * action input tick, disconnect cleanup and a handler for drone pushes from the server. Server
 * pushes and those raised locally both reach the sim only through applyLocal. applyLocal accepts
 * them solely for the drone piloted here and counts the successful ones.
 */
package de.synetra.propwash.accessory.client;

import de.synetra.propwash.accessory.AccessoryModule;
import de.synetra.propwash.accessory.DronePushes;
import de.synetra.propwash.accessory.net.DronePushS2C;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.osd.client.OsdHud;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.sim.DroneSim;

/** Client connection for accessory module: menu screen, add-on HUD, action input and pushes. */
public final class AccessoryClient {
    /**
     * Guards init; because init is static synchronized, repeated or concurrent calls register
     * everything just once.
     */
    private static boolean initialized;
    private static int pushesApplied;

    private AccessoryClient() {
    }

    /**
     * Client setup; idempotent.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Triggers the input class's static initializer so its key mappings are registered during
        // setup.
        AccessoryActionInput.bootstrap();

        ClientRegistrar.menuScreen(AccessoryModule.ACCESSORY_MENU, AccessoryScreen::new);
        ClientRegistrar.hudLayer(AddonHud.ID, AddonHud::extract);
        OsdHud.setReplacement(AddonHud::replacesOsd);

        // Pushes raised on the client side go through the same checks as pushes from the server.
        DronePushes.setLocalApplier(AccessoryClient::applyLocal);
        ClientNet.handle(DronePushS2C.TYPE, (payload, context) -> onPush(payload));

        ClientBus.TICK_END.register((ClientBus.ClientListener) AccessoryActionInput.INSTANCE::tick);
        // On disconnect the input baseline and test override are cleared and add-on flight ends.
        ClientBus.DISCONNECT.register((ClientBus.ClientListener) minecraft -> {
            AccessoryActionInput.INSTANCE.reset();
            AddonFlightClient.INSTANCE.end();
        });
    }

    /** Number of pushes applied to the local sim. */
    public static int pushesApplied() {
        return pushesApplied;
    }

    /** S2C push; ignored if another drone is currently flown. */
    private static void onPush(final DronePushS2C payload) {
        final QuadcopterEntity drone = PilotSession.INSTANCE.drone();
        // Pushes with no piloted drone, or for a different drone id, are dropped.
        if (drone == null || drone.getId() != payload.droneId()) {
            return;
        }
        applyLocal(drone, DronePushes.fromPayload(payload));
    }

    /** May touch the sim only if that's the drone currently flying here; returns application success. */
    private static boolean applyLocal(final QuadcopterEntity drone, final DronePushes.Push push) {
        final PilotSession session = PilotSession.INSTANCE;
        final DroneSim sim = session.sim();
        // The drone is compared by reference with the session's drone; the result is also false
        // with no active session or no sim.
        if (!session.isActive() || session.drone() != drone || sim == null) {
            return false;
        }
        final boolean applied = DronePushes.applyToSim(sim, push);
        if (applied) {
            pushesApplied++;
        }
        return applied;
    }
}
