/*
 * Fabric client initializer that hands every registration queued in the platform-neutral
 * ClientRegistrar, ClientNet and ClientBus to the matching Fabric or vanilla client API.
 * onInitializeClient runs PropwashClient.init first, then each register step reads one kind of
 * queued entry through a freeze or flush call and registers it. Later work runs through callbacks:
 * configuration-phase receivers answer the server's handshake payloads, play-phase receivers wrap
 * Fabric's context into ClientNet's, and startup, tick, connection and world-render events are
 * forwarded to ClientBus listeners.
 */
package de.synetra.propwash.fabric.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import de.synetra.propwash.client.PropwashClient;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.join.JoinClientState;
import de.synetra.propwash.network.JoinInfoPayload;
import de.synetra.propwash.network.PartsManifestPayload;
import de.synetra.propwash.network.ProtocolVersionPayload;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.parts.PartsModule;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.registry.client.HudVisibility;
import de.synetra.propwash.registry.client.MenuScreenFactory;
import de.synetra.propwash.registry.client.VanillaHudLayer;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperties;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Fabric client entry point. Wires every builder registration into the
 * Fabric client APIs and routes the client lifecycle hooks through
 * {@link ClientBus}.
 */
public final class PropwashFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Runs before every freeze and flush call below, so any entries it adds to
        // ClientRegistrar, ClientNet or ClientBus are present when those calls read them.
        PropwashClient.init();
        ClientRegistrar.freezeConfigScreen();
        registerKeyMappings();
        registerRenderers();
        registerMenuScreens();
        registerHud();
        registerRenderPipelines();
        registerSpecialModelRenderers();
        registerRangeSelectItemProperties();
        registerPictureInPictureRenderers();
        registerBlockTints();
        registerReloadListeners();
        registerPayloadHandlers();
        registerClientEvents();
    }

    private static void registerKeyMappings() {
        // The same frozen list is registered with Fabric one mapping at a time and then passed to
        // KEY_MAPPINGS_REGISTERED listeners, so they receive exactly the mappings that were
        // registered.
        List<KeyMapping> mappings = ClientRegistrar.freezeKeyMappings();
        for (KeyMapping mapping : mappings) {
            KeyMappingHelper.registerKeyMapping(mapping);
        }
        ClientBus.KEY_MAPPINGS_REGISTERED.fire(l -> l.accept(mappings));
    }

    private static void registerRenderers() {
        // An anonymous sink is used instead of a lambda because a Java lambda cannot implement a
        // generic method. ClientRegistrar calls register once per queued renderer, and the sink
        // forwards the type and provider unchanged to vanilla's registry.
        ClientRegistrar.flushEntityRenderers(new ClientRegistrar.EntityRendererSink() {
            @Override
            public <T extends Entity> void register(
                    EntityType<? extends T> type, EntityRendererProvider<T> provider) {
                EntityRenderers.register(type, provider);
            }
        });
        ClientRegistrar.flushBlockEntityRenderers(new ClientRegistrar.BlockEntityRendererSink() {
            @Override
            public <T extends BlockEntity, S extends BlockEntityRenderState> void register(
                    BlockEntityType<? extends T> type,
                    BlockEntityRendererProvider<T, S> provider) {
                BlockEntityRenderers.register(type, provider);
            }
        });
        for (ClientRegistrar.ModelLayerEntry entry : ClientRegistrar.freezeModelLayers()) {
            // The definition supplier is wrapped in a new lambda, so entry.definition().get() runs
            // only when Fabric asks for the layer definition, not at registration time.
            ModelLayerRegistry.registerModelLayer(
                    entry.location(), () -> entry.definition().get());
        }
    }

    private static void registerMenuScreens() {
        ClientRegistrar.flushMenuScreens(new ClientRegistrar.MenuScreenSink() {
            @Override
            public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>>
                    void register(MenuType<? extends M> type, MenuScreenFactory<M, U> factory) {
                // factory::create adapts the platform-neutral MenuScreenFactory to the constructor
                // interface that vanilla MenuScreens expects.
                MenuScreens.register(type, factory::create);
            }
        });
    }

    /**
     * Registers HUD layers between the vanilla elements: always-on layers
     * stack in registration order after SLEEP, all other layers are
     * attached directly before CHAT. Hidden vanilla elements get a
     * conditional replacement.
     */
    private static void registerHud() {
        // Listeners are Runnables run right here, before freezeHudLayers, so any layers they add
        // are part of the list iterated below.
        ClientBus.REGISTER_HUD_LAYERS.fire(Runnable::run);
        // lastAlways chains ALWAYS layers. For ALWAYS layers A then B, A attaches after SLEEP,
        // lastAlways becomes A, and B attaches after A, giving SLEEP, A, B. Every other layer is
        // attached before CHAT on its own.
        Identifier lastAlways = VanillaHudElements.SLEEP;
        for (ClientRegistrar.HudLayerEntry entry : ClientRegistrar.freezeHudLayers()) {
            if (entry.visibility() == HudVisibility.ALWAYS) {
                HudElementRegistry.attachElementAfter(
                        lastAlways, entry.id(), entry.layer()::extract);
                lastAlways = entry.id();
            } else {
                HudElementRegistry.attachElementBefore(
                        VanillaHudElements.CHAT,
                        entry.id(),
                        entry.layer()::extract);
            }
        }
        for (ClientRegistrar.HiddenVanillaHud hidden : ClientRegistrar.freezeHiddenVanillaHud()) {
            // The replacement keeps a reference to the original element and checks hideWhen on
            // every render call. When it returns true, the original is skipped for that frame;
            // otherwise the original draws as usual.
            HudElementRegistry.replaceElement(vanillaId(hidden.layer()), original -> (graphics, deltaTracker) -> {
                if (!hidden.hideWhen().getAsBoolean()) {
                    original.extractRenderState(graphics, deltaTracker);
                }
            });
        }
    }

    /** Maps the platform-agnostic vanilla HUD enum onto Fabric HUD element ids. */
    private static Identifier vanillaId(VanillaHudLayer layer) {
        // Switch expression with no default: every VanillaHudLayer constant needs a case here, or
        // compilation fails. Several names differ between the two sides, for example
        // VEHICLE_HEALTH maps to MOUNT_HEALTH and TITLE maps to TITLE_AND_SUBTITLE.
        return switch (layer) {
            case CAMERA_OVERLAYS -> VanillaHudElements.MISC_OVERLAYS;
            case CROSSHAIR -> VanillaHudElements.CROSSHAIR;
            case HOTBAR -> VanillaHudElements.HOTBAR;
            case HEALTH -> VanillaHudElements.HEALTH_BAR;
            case ARMOR -> VanillaHudElements.ARMOR_BAR;
            case FOOD -> VanillaHudElements.FOOD_BAR;
            case AIR -> VanillaHudElements.AIR_BAR;
            case VEHICLE_HEALTH -> VanillaHudElements.MOUNT_HEALTH;
            case EXPERIENCE_LEVEL -> VanillaHudElements.EXPERIENCE_LEVEL;
            case INFO_BAR -> VanillaHudElements.INFO_BAR;
            case HELD_ITEM_NAME -> VanillaHudElements.HELD_ITEM_TOOLTIP;
            case EFFECTS -> VanillaHudElements.MOB_EFFECTS;
            case BOSS_BAR -> VanillaHudElements.BOSS_BAR;
            case SCOREBOARD -> VanillaHudElements.SCOREBOARD;
            case OVERLAY_MESSAGE -> VanillaHudElements.OVERLAY_MESSAGE;
            case TITLE -> VanillaHudElements.TITLE_AND_SUBTITLE;
            case CHAT -> VanillaHudElements.CHAT;
            case PLAYER_LIST -> VanillaHudElements.PLAYER_LIST;
        };
    }

    private static void registerRenderPipelines() {
        // Each frozen pipeline goes to vanilla's RenderPipelines through registerOptional, one
        // call per pipeline.
        for (RenderPipeline pipeline : ClientRegistrar.freezeRenderPipelines()) {
            RenderPipelines.registerOptional(pipeline);
        }
    }

    private static void registerSpecialModelRenderers() {
        for (ClientRegistrar.SpecialModelRendererEntry entry
                : ClientRegistrar.freezeSpecialModelRenderers()) {
            // Each codec is put under its id in vanilla's id mapper, so anything decoded through
            // that mapper can resolve the id to this codec.
            SpecialModelRenderers.ID_MAPPER.put(entry.id(), entry.codec());
        }
    }

    private static void registerRangeSelectItemProperties() {
        for (ClientRegistrar.RangeSelectPropertyEntry entry
                : ClientRegistrar.freezeRangeSelectItemProperties()) {
            // Same pattern as the special model renderers: each range-select property codec is
            // keyed by its id in vanilla's mapper.
            RangeSelectItemModelProperties.ID_MAPPER.put(entry.id(), entry.codec());
        }
    }

    private static void registerPictureInPictureRenderers() {
        for (ClientRegistrar.PictureInPictureEntry<?> entry
                : ClientRegistrar.freezePictureInPictureRenderers()) {
            // The factory ignores Fabric's context and calls entry.create() each time Fabric
            // invokes it.
            PictureInPictureRendererRegistry.register(context -> entry.create());
        }
    }

    private static void registerBlockTints() {
        for (ClientRegistrar.BlockTintEntry entry : ClientRegistrar.freezeBlockTints()) {
            // entry.block().get() is called here, during client initialization, so the supplied
            // block must already resolve at this point.
            BlockColorRegistry.register(entry.layers(), entry.block().get());
        }
    }

    private static void registerReloadListeners() {
        // A single client-resources loader is fetched once and every frozen listener is registered
        // on it under its own id.
        ResourceLoader loader = ResourceLoader.get(PackType.CLIENT_RESOURCES);
        for (ClientRegistrar.ReloadListenerEntry entry
                : ClientRegistrar.freezeReloadListeners()) {
            loader.registerReloadListener(entry.id(), entry.listener());
        }
    }

    // ---------------------------------------------------------------------
    // Payloads
    // ---------------------------------------------------------------------

    /** Play-phase handlers plus the configuration-phase handshake. */
    private static void registerPayloadHandlers() {
        for (ClientNet.Handler<?> handler : ClientNet.freeze()) {
            // The generic helper binds T to one handler, so the payload type and the handler's
            // payload parameter stay matched without an unchecked cast.
            registerHandler(handler);
        }
        // Configuration phase: each server payload is answered with the client's reply.
        ClientConfigurationNetworking.registerGlobalReceiver(
                ProtocolVersionPayload.TYPE,
                (payload, context) ->
                        context.responseSender().sendPacket(ProtocolVersionPayload.local()));
        // JoinClientState builds the reply from the server's join info, so the payload it sends
        // depends on what the server sent.
        ClientConfigurationNetworking.registerGlobalReceiver(
                JoinInfoPayload.TYPE,
                (payload, context) ->
                        context.responseSender().sendPacket(JoinClientState.onServerInfo(payload)));
        // Works like the join-info receiver: JoinClientState computes the reply from the server's
        // parts manifest and the client sends it back.
        ClientConfigurationNetworking.registerGlobalReceiver(
                PartsManifestPayload.TYPE,
                (payload, context) ->
                        context.responseSender().sendPacket(JoinClientState.onServerParts(payload)));
    }

    private static <T extends CustomPacketPayload> void registerHandler(ClientNet.Handler<T> handler) {
        // Fabric's play context is reduced to the client and player inside a
        // ClientNet.ClientPayloadContext, so shared handlers only ever see ClientNet's own context
        // type.
        ClientPlayNetworking.registerGlobalReceiver(handler.type(), (payload, context) ->
                handler.handler()
                        .handle(payload, new ClientNet.ClientPayloadContext(
                                context.client(), context.player())));
    }

    // ---------------------------------------------------------------------
    // Lifecycle events
    // ---------------------------------------------------------------------

    private static void registerClientEvents() {
        // PartsModule.freeze is deferred to CLIENT_STARTED, which Fabric fires after client
        // startup completes, rather than being called during initialization like the other freeze
        // calls.
        ClientLifecycleEvents.CLIENT_STARTED.register(mc -> PartsModule.freeze());
        // TICK_END listeners are called at the end of every client tick and receive the Minecraft
        // instance.
        ClientTickEvents.END_CLIENT_TICK.register(minecraft ->
                ClientBus.TICK_END.fire(l -> l.accept(minecraft)));
        // Each play-connection JOIN goes through ClientBus.fireLogin. Together with the DISCONNECT
        // hook below, every joined session triggers one login call.
        ClientPlayConnectionEvents.JOIN.register((listener, sender, minecraft) ->
                ClientBus.fireLogin(minecraft));
        // Leaving the server ends the session, so the next JOIN fires LOGIN again.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, minecraft) ->
                ClientBus.fireDisconnect(minecraft));
        // Before gizmos are drawn, each SUBMIT_WORLD_GEOMETRY listener receives the frame's node
        // collector, pose stack and level render state, so it can add its own geometry to that
        // frame.
        LevelRenderEvents.BEFORE_GIZMOS.register(context ->
                ClientBus.SUBMIT_WORLD_GEOMETRY.fire(l -> l.submit(
                        context.submitNodeCollector(),
                        context.poseStack(),
                        context.levelState())));
    }
}
