package de.synetra.propwash.ui.client;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.ui.client.config.ConfigTabs;
import de.synetra.propwash.ui.client.tab.LedTab;
import de.synetra.propwash.ui.client.tab.OverviewTab;
import de.synetra.propwash.ui.client.tab.PidTab;
import de.synetra.propwash.ui.client.tab.RatesTab;
import de.synetra.propwash.ui.client.tab.SettingsTab;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Client-side UI setup: opener, config screen, tabs, hotkey.
 *
 * <p>Tabs register here in display order.
 */
public final class UiClient {

    private static KeyMapping configuratorKey;

    private UiClient() {}

    public static void init() {
        // Loaded first, so tabs and the first tick see the stored settings.
        UiConfig.CONFIG.load();
        configuratorKey = ClientRegistrar.keyMapping("configurator", 14);

        ConfigTabs.setOpener(ConfiguratorScreen::open);
        // The config screen opens without a preselected tab.
        ClientRegistrar.configScreen(parent -> ConfiguratorScreen.create(parent, null));

        // Registration order is the display order of the tabs.
        ConfigTabs.register(OverviewTab::new);
        ConfigTabs.register(SettingsTab::new);
        ConfigTabs.register(PidTab::new);
        ConfigTabs.register(RatesTab::new);
        ConfigTabs.register(LedTab::new);

        ClientBus.TICK_END.register(UiClient::onTick);
        // New session: forget which drones were already checked for the template
        ClientBus.DISCONNECT.register(minecraft -> TemplateApplier.reset());
    }

    /** The open-configurator hotkey. */
    public static KeyMapping configuratorKey() {
        return configuratorKey;
    }

    private static void onTick(Minecraft minecraft) {
        // All queued presses are drained in one tick. Presses made while a screen is open or
        // without a player are consumed and dropped.
        while (configuratorKey.consumeClick()) {
            if (minecraft.gui.screen() == null && minecraft.player != null) {
                ConfigTabs.open(null, null);
            }
        }
        // Auto-apply the base tuning template onto newly piloted drones
        TemplateApplier.tick(minecraft);
    }
}
