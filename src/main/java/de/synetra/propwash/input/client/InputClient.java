package de.synetra.propwash.input.client;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.input.InputConfig;
import de.synetra.propwash.input.client.screen.KeysTab;
import de.synetra.propwash.input.client.screen.ModesTab;
import de.synetra.propwash.input.client.screen.ReceiverTab;
import de.synetra.propwash.input.client.screen.ReceiverWizardScreen;
import de.synetra.propwash.input.client.screen.remote.RemoteDemoRenderState;
import de.synetra.propwash.input.client.screen.remote.RemoteDemoRenderer;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.ui.client.PilotGuard;
import de.synetra.propwash.ui.client.config.ConfigTabs;

import net.minecraft.client.Minecraft;

/**
 * The input module's client wiring: the config, the key mappings, the {@link ReceiverTab},
 * {@link ModesTab} and {@link KeysTab} config screen tabs, the remote demo renderer, and the
 * client tick and disconnect hooks.
 */
public final class InputClient {
    private InputClient() {}

    public static void init() {
        // The config is loaded before anything else in init runs.
        InputConfig.CONFIG.load();
        // Touching InputKeys runs its static initialiser, which registers every key mapping now
        // rather than on first use.
        InputKeys.bootstrap();
        // Tabs are registered in this order: receiver, modes, keys.
        ConfigTabs.register(ReceiverTab::new);
        ConfigTabs.register(ModesTab::new);
        ConfigTabs.register(KeysTab::new);
        ClientRegistrar.pictureInPictureRenderer(RemoteDemoRenderState.class, RemoteDemoRenderer::new);

        ClientBus.TICK_END.register(InputClient::onClientTick);
        ClientBus.DISCONNECT.register(client -> TransmitterInput.INSTANCE.onDisconnect());
    }

    /**
     * Opens the receiver wizard on top of the current screen, unless {@link PilotGuard} refuses.
     */
    public static void openReceiverWizard(Minecraft mc) {
        if (!PilotGuard.prepareOpen(mc)) {
            return;
        }
        // The current screen, which may be null, is handed to the wizard.
        mc.gui.setScreen(ReceiverWizardScreen.standalone(mc.gui.screen()));
    }

    /**
     * Consumes the clicks of {@link InputKeys#RECEIVER_WIZARD}, then ticks the device onboarding.
     */
    private static void onClientTick(Minecraft mc) {
        // Every queued click is consumed each tick, even while a screen is open, so a click never
        // carries over to a later tick.
        while (InputKeys.RECEIVER_WIZARD.consumeClick()) {
            // Only from the world, never stacked on another screen; onboarding gets the key first.
            if (mc.gui.screen() == null && !DeviceOnboarding.INSTANCE.openFromKey(mc)) {
                openReceiverWizard(mc);
            }
        }
        // Onboarding ticks every client tick, whether or not the key was pressed.
        DeviceOnboarding.INSTANCE.tick(mc);
    }
}
