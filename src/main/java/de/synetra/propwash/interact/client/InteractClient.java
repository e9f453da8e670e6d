package de.synetra.propwash.interact.client;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.interact.net.DroneBreakClearS2C;
import de.synetra.propwash.interact.net.DroneBreakDeniedS2C;
import de.synetra.propwash.network.client.ClientNet;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/** Client-side wiring for the interaction module: the cargo key, snag effects and break replies. */
public final class InteractClient {
    private static boolean initialized;

    private InteractClient() {}

    /**
     * The flag, guarded by synchronized, makes sure listeners and handlers are registered only
     * once, however often init is called.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        CargoKeys.bootstrap();

        /* Per-tick drain of the cargo key's clicks */
        ClientBus.TICK_END.register((ClientBus.ClientListener) InteractClient::onClientTick);

        /* Snag effects run on each client-side drone tick */
        QuadcopterEntity.CLIENT_TICK.register((Consumer<QuadcopterEntity>) SnagEffects::onDroneTick);

        // Pilot and break state is dropped on disconnect so that none of it carries into the next
        // connection.
        ClientBus.DISCONNECT.register((ClientBus.ClientListener) client -> {
            PilotInteraction.INSTANCE.reset();
            /* Nothing about break requests is kept past the session */
            PilotBreaks.INSTANCE.forget();
        });

        ClientNet.handle(DroneBreakDeniedS2C.TYPE,
                (payload, ctx) -> PilotBreaks.INSTANCE.onDenied(payload));
        ClientNet.handle(DroneBreakClearS2C.TYPE,
                (payload, ctx) -> PilotBreaks.INSTANCE.onClearance(payload));
    }

    private static void onClientTick(Minecraft client) {
        boolean piloting = PilotSession.INSTANCE.isActive();
        // Every queued click is drained each tick. This stops presses made while not piloting from
        // firing once a session starts.
        while (CargoKeys.DROP.consumeClick()) {
            /* Presses outside a pilot session are drained and ignored */
            if (piloting) {
                PilotInteraction.INSTANCE.requestDrop();
            }
        }
    }
}
