/*
 * Wires up the drone client once: init loads the client config, then hooks pilot session, views,
 * body HUD and pilot heads into drone ticks, client ticks, frame starts and disconnects, feeds
 * RadioLink its range suppliers, installs the reset packet handler and registers menus, model
 * layers, renderers and an item property before starting the render, dust, trail and bind clients.
 * onReset, the packet handler, either passes a server reset to the pilot session that flies that
 * drone or snaps any other drone to the sent pose.
 */
package de.synetra.propwash.drone.client;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.RadioLink;
import de.synetra.propwash.drone.bind.client.BindClient;
import de.synetra.propwash.drone.client.dust.DustClient;
import de.synetra.propwash.drone.client.render.DroneItemRenderer;
import de.synetra.propwash.drone.client.render.DroneRenderClient;
import de.synetra.propwash.drone.client.render.PropDamageProperty;
import de.synetra.propwash.drone.client.render.RemoteGimbalModel;
import de.synetra.propwash.drone.client.render.RemoteGimbalRenderer;
import de.synetra.propwash.drone.client.trail.TrailClient;
import de.synetra.propwash.drone.net.DroneResetS2C;
import de.synetra.propwash.input.client.InputKeys;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.registry.client.HudVisibility;
import de.synetra.propwash.registry.client.VanillaHudLayer;
import de.synetra.propwash.server.client.ClientServerRules;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Registriert den Client für Drohne, Steuerung und Rendering.
 */
public final class DroneClient {

    /**
     * Read and written only inside the synchronized init, so repeated or concurrent calls register
     * each handler just once.
     */
    private static boolean initialized;

    private DroneClient() {
    }

    /** Registriert Tasten, Tick-Handler, HUD, Menüs und Renderer. Idempotent. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // Set before any registration, so if a later step throws, another call still returns here
        // and does not retry.
        initialized = true;
        DroneClientConfig.CONFIG.load();
        InputKeys.bootstrap();
        // Hands the entity a check through PilotSession, so QuadcopterEntity can tell the local
        // player apart from others.
        QuadcopterEntity.setLocalPlayerCheck(PilotSession::isLocalPlayer);
        QuadcopterEntity.CLIENT_TICK.register(PilotSession.INSTANCE::onDroneClientTick);
        ClientBus.TICK_END.register(PilotSession.INSTANCE::onClientTick);
        ClientBus.TICK_END.register(PilotView::onClientTick);
        ClientBus.FRAME_START.register(PilotSession.INSTANCE::onFrame);
        ClientBus.FRAME_START.register(LosView::onFrame);
        ClientBus.FRAME_START.register(PilotBodyHud::onFrame);
        ClientRegistrar.hudLayer(PilotBodyHud.ID, PilotBodyHud::extract, HudVisibility.ALWAYS);
        QuadcopterEntity.CLIENT_TICK.register(PilotHeads::onDroneTick);
        ClientBus.TICK_END.register(PilotHeads::onClientTick);
        ClientBus.FRAME_START.register(PilotHeads::onFrame);
        // Each of the three disconnect hooks resets its own part: heads, pilot session and view.
        ClientBus.DISCONNECT.register(client -> PilotHeads.reset());
        ClientBus.DISCONNECT.register(PilotSession.INSTANCE::onDisconnect);
        ClientBus.DISCONNECT.register(client -> PilotView.reset());
        // Reichweitengrenzen für RadioLink clientseitig bereitstellen.
        RadioLink.SERVER_LIMIT = () -> ClientServerRules.INSTANCE.maxPilotDistance();
        // A supplier, so the local player is looked up anew on every read; before joining that
        // player may be null.
        RadioLink.LOCAL_FREE_RANGE = () -> RadioLink.freeRange(Minecraft.getInstance().player);
        ClientNet.handle(DroneResetS2C.TYPE, DroneClient::onReset);
        // Fadenkreuz in der Pilotenansicht ausblenden.
        ClientRegistrar.hideVanillaHud(VanillaHudLayer.CROSSHAIR, PilotView::active);
        // Wartungsmenü der Drohne.
        ClientRegistrar.menuScreen(DroneModule.DRONE_SERVICE_MENU, DroneServiceScreen::new);
        ClientRegistrar.modelLayer(RemoteGimbalModel.LAYER, RemoteGimbalModel::createLayer);
        ClientRegistrar.specialModelRenderer(RemoteGimbalRenderer.TYPE, RemoteGimbalRenderer.Unbaked.MAP_CODEC);
        ClientRegistrar.specialModelRenderer(DroneItemRenderer.TYPE, DroneItemRenderer.Unbaked.MAP_CODEC);
        ClientRegistrar.rangeSelectItemProperty(PropDamageProperty.ID, PropDamageProperty.MAP_CODEC);
        // Kamera-Overlays in der FPV-Ansicht ausblenden.
        ClientRegistrar.hideVanillaHud(VanillaHudLayer.CAMERA_OVERLAYS, FpvView::active);
        DroneRenderClient.init();
        DustClient.init();
        TrailClient.init();
        BindClient.init();
    }

    /**
     * Reset-Antwort vom Server ({@link DroneResetS2C}): die eigene Pilotensitzung übernimmt sie selbst,
     * jede andere Drohne springt auf die übermittelte Pose.
     */
    private static void onReset(DroneResetS2C payload, ClientNet.ClientPayloadContext context) {
        // A reset that arrives while no level is loaded is dropped.
        if (context.minecraft().level == null) {
            return;
        }
        var entity = context.minecraft().level.getEntity(payload.entityId());
        // An unknown id, or one naming some other entity type, is ignored.
        if (!(entity instanceof QuadcopterEntity drone)) {
            return;
        }

        // Compared by identity: only the very entity the session flies goes to the session, which
        // applies the reset itself.
        if (PilotSession.INSTANCE.drone() == drone) {
            PilotSession.INSTANCE.onReset(payload);
        } else {
            // Built from the x, y, z, w parts and normalized, so a slightly non-unit quaternion
            // from the packet still gives a pure rotation.
            var q = new Quaternionf(payload.qx(), payload.qy(), payload.qz(), payload.qw()).normalize();
            drone.snapClientPose(new Vec3(payload.x(), payload.y(), payload.z()), q);
        }
    }
}
