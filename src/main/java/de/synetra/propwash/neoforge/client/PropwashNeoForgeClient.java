/*
 * Boots the shared client code and forwards NeoForge's client events to it. The constructor first
 * runs PropwashClient.init(), then exposes any config screen and subscribes static handlers on the
 * mod bus. Each handler reads one collection from ClientRegistrar or ClientNet when NeoForge fires
 * its event, and passes the entries on to that event. Runtime events on the game bus (tick end,
 * login, logout and world geometry submission) are passed to the matching ClientBus channels with
 * the current Minecraft instance.
 */
package de.synetra.propwash.neoforge.client;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import de.synetra.propwash.client.PropwashClient;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.registry.client.ConfigScreenFactory;
import de.synetra.propwash.registry.client.HudVisibility;
import de.synetra.propwash.registry.client.MenuScreenFactory;
import de.synetra.propwash.registry.client.VanillaHudLayer;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge client setup: boots the loader-agnostic {@link PropwashClient} and bridges NeoForge's
 * client lifecycle events onto it.
 */
@Mod(value = "propwash", dist = Dist.CLIENT)
public final class PropwashNeoForgeClient {

    public PropwashNeoForgeClient(IEventBus modBus, ModContainer container) {
        // Must run before anything below, because the config screen is read right after this call
        // and the registration handlers read collections that init() is expected to have filled.
        PropwashClient.init();

        // A null result means no config screen was supplied, so no IConfigScreenFactory extension
        // point is registered for the mod.
        ConfigScreenFactory configScreen = ClientRegistrar.freezeConfigScreen();
        if (configScreen != null) {
            // The cast gives the lambda its target type; the mod container argument NeoForge
            // passes is ignored and only the parent screen is forwarded.
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (IConfigScreenFactory) (mod, parent) -> configScreen.create(parent));
        }

        // These handlers run later, when NeoForge fires each registration event during loading, so
        // every ClientRegistrar collection is read at that point rather than in the constructor.
        modBus.addListener(RegisterKeyMappingsEvent.class, PropwashNeoForgeClient::onRegisterKeyMappings);
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class, PropwashNeoForgeClient::onRegisterRenderers);
        modBus.addListener(EntityRenderersEvent.RegisterLayerDefinitions.class, PropwashNeoForgeClient::onRegisterLayers);
        modBus.addListener(RegisterMenuScreensEvent.class, PropwashNeoForgeClient::onRegisterMenuScreens);
        modBus.addListener(RegisterGuiLayersEvent.class, PropwashNeoForgeClient::onRegisterGuiLayers);
        modBus.addListener(RegisterClientPayloadHandlersEvent.class, PropwashNeoForgeClient::onRegisterPayloadHandlers);
        modBus.addListener(RegisterRenderPipelinesEvent.class, PropwashNeoForgeClient::onRegisterRenderPipelines);
        modBus.addListener(RegisterSpecialModelRendererEvent.class, PropwashNeoForgeClient::onRegisterSpecialModelRenderers);
        modBus.addListener(RegisterRangeSelectItemModelPropertyEvent.class, PropwashNeoForgeClient::onRegisterRangeSelectItemProperties);
        modBus.addListener(RegisterPictureInPictureRenderersEvent.class, PropwashNeoForgeClient::onRegisterPictureInPictureRenderers);
        modBus.addListener(RegisterColorHandlersEvent.BlockTintSources.class, PropwashNeoForgeClient::onRegisterBlockTints);
        modBus.addListener(AddClientReloadListenersEvent.class, PropwashNeoForgeClient::onAddReloadListeners);

        // Runtime events go on the game bus, not the mod bus, because they fire repeatedly during
        // play.
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(ClientTickEvent.Post.class, e -> {
            // The instance is fetched on each tick and the same reference is handed to every
            // TICK_END listener.
            Minecraft minecraft = Minecraft.getInstance();
            ClientBus.TICK_END.fire(l -> l.accept(minecraft));
        });
        bus.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> ClientBus.fireLogin(Minecraft.getInstance()));
        bus.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> ClientBus.fireDisconnect(Minecraft.getInstance()));
        // Each SUBMIT_WORLD_GEOMETRY listener receives the event's node collector, pose stack and
        // level render state, in that order.
        bus.addListener(SubmitCustomGeometryEvent.class, e -> ClientBus.SUBMIT_WORLD_GEOMETRY.fire(
                l -> l.submit(e.getSubmitNodeCollector(), e.getPoseStack(), e.getLevelRenderState())));
    }

    /**
     * Registers the custom key category, if one was created, before the key mappings themselves,
     * then tells KEY_MAPPINGS_REGISTERED listeners which mappings went in.
     */
    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        List<KeyMapping> mappings = ClientRegistrar.freezeKeyMappings();
        KeyMapping.Category category = ClientRegistrar.createdKeyCategory();
        // A null category means no custom category was created, so only the mappings are
        // registered.
        if (category != null) {
            event.registerCategory(category);
        }
        for (KeyMapping mapping : mappings) {
            event.register(mapping);
        }
        // Listeners receive the same list that was just registered, not a copy made here.
        ClientBus.KEY_MAPPINGS_REGISTERED.fire(l -> l.accept(mappings));
    }

    // Flushes the collected entity and block entity renderer registrations into NeoForge's event.
    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Anonymous classes are used because the sink methods are generic, and a lambda cannot
        // implement a generic method.
        ClientRegistrar.flushEntityRenderers(new ClientRegistrar.EntityRendererSink() {
            @Override
            public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
                event.registerEntityRenderer(type, provider);
            }
        });
        ClientRegistrar.flushBlockEntityRenderers(new ClientRegistrar.BlockEntityRendererSink() {
            @Override
            public <T extends BlockEntity, S extends BlockEntityRenderState> void register(
                    BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
                event.registerBlockEntityRenderer(type, provider);
            }
        });
    }

    private static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each entry pairs a layer location with its definition, registered one to one.
        for (ClientRegistrar.ModelLayerEntry entry : ClientRegistrar.freezeModelLayers()) {
            event.registerLayerDefinition(entry.location(), entry.definition());
        }
    }

    private static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        ClientRegistrar.flushMenuScreens(new ClientRegistrar.MenuScreenSink() {
            @Override
            public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
                    MenuType<? extends M> type, MenuScreenFactory<M, U> factory) {
                // The method reference adapts MenuScreenFactory.create to the screen constructor
                // that NeoForge's event expects.
                event.register(type, factory::create);
            }
        });
    }

    /**
     * Registers the mod's HUD layers according to their visibility, plus wrappers that hide vanilla
     * layers while their condition holds.
     */
    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        // Lets listeners add their HUD layers before the layer list is frozen.
        ClientBus.REGISTER_HUD_LAYERS.fire(Runnable::run);

        // ALWAYS layers are chained above the sleep overlay in registration order; the rest go below chat.
        Identifier lastAlways = VanillaGuiLayers.SLEEP_OVERLAY;
        // For example, entries A (ALWAYS), B (other) and C (ALWAYS) give A above SLEEP_OVERLAY, B
        // below CHAT and C above A.
        for (ClientRegistrar.HudLayerEntry entry : ClientRegistrar.freezeHudLayers()) {
            if (entry.visibility() == HudVisibility.ALWAYS) {
                event.registerAbove(lastAlways, entry.id(), entry.layer()::extract);
                lastAlways = entry.id();
            } else {
                event.registerBelow(VanillaGuiLayers.CHAT, entry.id(), entry.layer()::extract);
            }
        }

        // The hideWhen condition is checked on every render, so a change in the condition takes
        // effect without registering again. If two entries cover the same vanilla layer, the
        // wrappers nest, and the layer draws only while both conditions are false.
        for (ClientRegistrar.HiddenVanillaHud hidden : ClientRegistrar.freezeHiddenVanillaHud()) {
            for (Identifier id : vanillaIds(hidden.layer())) {
                event.wrapLayer(id, original -> (graphics, deltaTracker) -> {
                    if (!hidden.hideWhen().getAsBoolean()) {
                        original.render(graphics, deltaTracker);
                    }
                });
            }
        }
    }

    /**
     * The vanilla GUI layer ids a {@link VanillaHudLayer} category covers.
     */
    private static List<Identifier> vanillaIds(VanillaHudLayer layer) {
        // The switch expression covers every enum constant with no default, so a new
        // VanillaHudLayer constant will not compile until it is mapped here. INFO_BAR is the only
        // category that maps to two ids, so the background and the bar are hidden together.
        return switch (layer) {
            case CAMERA_OVERLAYS -> List.of(VanillaGuiLayers.CAMERA_OVERLAYS);
            case CROSSHAIR -> List.of(VanillaGuiLayers.CROSSHAIR);
            case HOTBAR -> List.of(VanillaGuiLayers.HOTBAR);
            case HEALTH -> List.of(VanillaGuiLayers.PLAYER_HEALTH);
            case ARMOR -> List.of(VanillaGuiLayers.ARMOR_LEVEL);
            case FOOD -> List.of(VanillaGuiLayers.FOOD_LEVEL);
            case AIR -> List.of(VanillaGuiLayers.AIR_LEVEL);
            case VEHICLE_HEALTH -> List.of(VanillaGuiLayers.VEHICLE_HEALTH);
            case EXPERIENCE_LEVEL -> List.of(VanillaGuiLayers.EXPERIENCE_LEVEL);
            case INFO_BAR -> List.of(VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND, VanillaGuiLayers.CONTEXTUAL_INFO_BAR);
            case HELD_ITEM_NAME -> List.of(VanillaGuiLayers.SELECTED_ITEM_NAME);
            case EFFECTS -> List.of(VanillaGuiLayers.EFFECTS);
            case BOSS_BAR -> List.of(VanillaGuiLayers.BOSS_OVERLAY);
            case SCOREBOARD -> List.of(VanillaGuiLayers.SCOREBOARD_SIDEBAR);
            case OVERLAY_MESSAGE -> List.of(VanillaGuiLayers.OVERLAY_MESSAGE);
            case TITLE -> List.of(VanillaGuiLayers.TITLE);
            case CHAT -> List.of(VanillaGuiLayers.CHAT);
            case PLAYER_LIST -> List.of(VanillaGuiLayers.TAB_LIST);
        };
    }

    private static void onRegisterSpecialModelRenderers(RegisterSpecialModelRendererEvent event) {
        // Each special model renderer is registered under its id together with its codec.
        for (ClientRegistrar.SpecialModelRendererEntry entry : ClientRegistrar.freezeSpecialModelRenderers()) {
            event.register(entry.id(), entry.codec());
        }
    }

    private static void onRegisterRangeSelectItemProperties(RegisterRangeSelectItemModelPropertyEvent event) {
        // Range-select item model properties are registered the same way, each id paired with its
        // codec.
        for (ClientRegistrar.RangeSelectPropertyEntry entry : ClientRegistrar.freezeRangeSelectItemProperties()) {
            event.register(entry.id(), entry.codec());
        }
    }

    private static void onRegisterPictureInPictureRenderers(RegisterPictureInPictureRenderersEvent event) {
        // The wildcard entry is passed to a generic helper so that its state type can be named.
        for (ClientRegistrar.PictureInPictureEntry<?> entry : ClientRegistrar.freezePictureInPictureRenderers()) {
            registerPictureInPicture(event, entry);
        }
    }

    /** Captures {@code entry}'s state type as a concrete {@code T}, as NeoForge's event requires. */
    private static <T extends PictureInPictureRenderState> void registerPictureInPicture(
            RegisterPictureInPictureRenderersEvent event, ClientRegistrar.PictureInPictureEntry<T> entry) {
        // The entry's create method serves as the renderer factory for its state class.
        event.register(entry.stateClass(), entry::create);
    }

    private static void onRegisterBlockTints(RegisterColorHandlersEvent.BlockTintSources event) {
        for (ClientRegistrar.BlockTintEntry entry : ClientRegistrar.freezeBlockTints()) {
            // The block is taken from entry.block() with get() only here, when the event fires, so
            // it must already be available at that point; every listed layer gets the same tint
            // source.
            event.register(entry.layers(), entry.block().get());
        }
    }

    private static void onAddReloadListeners(AddClientReloadListenersEvent event) {
        // Each reload listener is added under its own id, in the order the registrar returns them.
        for (ClientRegistrar.ReloadListenerEntry entry : ClientRegistrar.freezeReloadListeners()) {
            event.addListener(entry.id(), entry.listener());
        }
    }

    private static void onRegisterRenderPipelines(RegisterRenderPipelinesEvent event) {
        // Every pipeline is registered as optional through registerOptionalPipeline.
        for (RenderPipeline pipeline : ClientRegistrar.freezeRenderPipelines()) {
            event.registerOptionalPipeline(pipeline);
        }
    }

    private static void onRegisterPayloadHandlers(RegisterClientPayloadHandlersEvent event) {
        // Each handler goes through the generic helper so that its payload type is captured.
        for (ClientNet.Handler<?> handler : ClientNet.freeze()) {
            registerHandler(event, handler);
        }
    }

    /** Captures {@code handler}'s payload type as a concrete {@code T}, as NeoForge's API requires. */
    private static <T extends CustomPacketPayload> void registerHandler(
            RegisterClientPayloadHandlersEvent event, ClientNet.Handler<T> handler) {
        // The lambda adapts NeoForge's payload and context to ClientNet's handler signature.
        event.register(handler.type(), (payload, context) -> {
            Player contextPlayer = context.player();
            // The handler runs only when the context player is a LocalPlayer; in any other case,
            // including a null player, the payload is not passed on.
            if (contextPlayer instanceof LocalPlayer player) {
                // A new ClientPayloadContext is built for each payload from the current Minecraft
                // instance and the local player.
                handler.handler().handle(payload, new ClientNet.ClientPayloadContext(Minecraft.getInstance(), player));
            }
        });
    }
}
