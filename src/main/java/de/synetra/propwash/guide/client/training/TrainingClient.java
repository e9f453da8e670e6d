package de.synetra.propwash.guide.client.training;

import de.synetra.propwash.Constants;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.registry.client.ClientRegistrar;

/**
 * Client wiring for Flight School: the frame listener drives the session, the world-geometry callback draws the
 * course, and the HUD layer draws the lesson lines.
 */
public final class TrainingClient {

    private static boolean initialized;

    private TrainingClient() {
    }

    /**
     * The flag and the synchronization together make sure the listeners are registered only once,
     * however often this is called.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // All handlers go through the single session instance, so frames, disconnects and drawing
        // share one state.
        ClientBus.FRAME_START.register((minecraft, deltaTracker) -> TrainingSession.INSTANCE.onFrame(minecraft));
        ClientBus.DISCONNECT.register(TrainingSession.INSTANCE::onDisconnect);
        ClientBus.SUBMIT_WORLD_GEOMETRY.register(TrainingRenderer::submit);
        ClientBus.REGISTER_HUD_LAYERS.register(() ->
                ClientRegistrar.hudLayer(Constants.id("flight_training"), TrainingHud::extract));
    }
}
