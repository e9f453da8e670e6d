package de.synetra.propwash.rescue.client;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.rescue.net.HomePointS2C;
import de.synetra.propwash.ui.client.config.ConfigTabs;

/**
 * Client-side wiring for the rescue system: the controller, the home reset input,
 * the home marker and the config tab.
 */
public final class RescueClient {

    private RescueClient() {}

    public static void init() {
        // Config and keys are set up before any tick or frame handler is registered.
        RescueConfigs.CONFIG.load();
        RescueKeys.bootstrap();

        ClientBus.TICK_END.register(RescueController.INSTANCE::onClientTick);
        ClientBus.TICK_END.register(HomeResetInput::tick);
        // Besides the tick handler, the controller also runs once per rendered frame.
        ClientBus.FRAME_START.register((minecraft, deltaTracker) -> RescueController.INSTANCE.onFrame(minecraft));

        // Leaving the world ends the rescue flow and the reset latch.
        ClientBus.DISCONNECT.register(minecraft -> RescueController.INSTANCE.onDisconnect());
        ClientBus.DISCONNECT.register(minecraft -> HomeResetInput.clear());
        // Home points sent by the server go to the controller on the client.
        ClientNet.handle(HomePointS2C.TYPE,
                (payload, context) -> RescueController.INSTANCE.onServerHome(context.minecraft(), payload));

        // The marker is submitted with world geometry each frame; its own checks decide whether to
        // draw.
        ClientBus.SUBMIT_WORLD_GEOMETRY.register(HomeMarker::submit);
        ConfigTabs.register(RescueConfigTab::new);
    }
}
