/*
 * Registers the drone rendering pieces on the client once per run: it loads the render config,
 * then registers the entity renderer, the part item model renderer, the settings tab and a client
 * tick-end hook.
 */
package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.ui.client.config.ConfigTabs;

/** Client bootstrap for drone rendering; runs only once. */
public final class DroneRenderClient {

    private static boolean initialized;

    private DroneRenderClient() {}

    public static synchronized void init() {
        // The flag is checked and set under the class lock, so repeated or concurrent calls
        // register nothing twice.
        if (initialized) return;
        initialized = true;
        DroneRenderConfig.CONFIG.load();
        ClientRegistrar.entityRenderer(DroneModule.DRONE, QuadcopterRenderer::new);
        ClientRegistrar.specialModelRenderer(PartItemRenderer.TYPE, PartItemRenderer.Unbaked.MAP_CODEC);
        ConfigTabs.register(DroneRenderConfigTab::new);
        ClientBus.TICK_END.register(DroneSizeNotice::onClientTick);
    }
}
