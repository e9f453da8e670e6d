package de.synetra.propwash.osd.client;

import de.synetra.propwash.config.JsonConfig;
import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.osd.OsdConfig;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.registry.client.VanillaHudLayer;
import de.synetra.propwash.ui.client.config.ConfigTabs;

import java.util.List;

/**
 * Entry point for the on-screen display: loads the config, registers the OSD fonts, the OSD and
 * radio HUD layers, hides vanilla HUD layers while flying ({@link #HIDDEN_WHILE_FLYING}) and adds
 * the OSD config tab.
 */
public final class OsdClient {
    /** The OSD config; defaults live in {@link OsdConfig#defaults}. */
    public static final JsonConfig<OsdConfig> CONFIG =
            JsonConfig.create("osd", OsdConfig.class, OsdConfig::defaults,
                    OsdConfig::sanitize);

    /** The vanilla HUD layers hidden while flying. */
    public static final List<VanillaHudLayer> HIDDEN_WHILE_FLYING = List.of(
            VanillaHudLayer.CAMERA_OVERLAYS,
            VanillaHudLayer.CROSSHAIR,
            VanillaHudLayer.HOTBAR,
            VanillaHudLayer.HEALTH,
            VanillaHudLayer.ARMOR,
            VanillaHudLayer.FOOD,
            VanillaHudLayer.AIR,
            VanillaHudLayer.VEHICLE_HEALTH,
            VanillaHudLayer.EXPERIENCE_LEVEL,
            VanillaHudLayer.INFO_BAR,
            VanillaHudLayer.HELD_ITEM_NAME,
            VanillaHudLayer.EFFECTS);

    /**
     * Read and written only inside the synchronized init.
     */
    private static boolean initialized;

    private OsdClient() {
    }

    /** Idempotent: only the first call registers anything. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // Set before registering, so a later call returns even if this one throws partway through.
        initialized = true;
        // Loaded before any layer, listener or tab is registered.
        CONFIG.load();

        // The OSD fonts, reloaded on resource reload.
        ClientRegistrar.reloadListener(OsdFonts.RELOAD_LISTENER_ID, new OsdFonts.ReloadListener());

        ClientRegistrar.hudLayer(OsdHud.ID, OsdHud::extract);
        ClientRegistrar.hudLayer(RadioHud.ID, RadioHud::extract);

        // Every listed vanilla layer shares the same hide predicate.
        for (VanillaHudLayer layer : HIDDEN_WHILE_FLYING) {
            ClientRegistrar.hideVanillaHud(layer, OsdHud::hideVanilla);
        }

        ClientBus.FRAME_START.register(OsdHud::onFrame);
        ClientBus.FRAME_START.register(RadioHud::onFrame);
        // Both HUDs are notified of a disconnect, as they are of each frame start.
        ClientBus.DISCONNECT.register(OsdHud::onDisconnect);
        ClientBus.DISCONNECT.register(RadioHud::onDisconnect);

        ConfigTabs.register(OsdConfigTab::new);
    }
}
