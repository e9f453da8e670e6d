package de.synetra.propwash.guide.client;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.guide.GuideModule;
import de.synetra.propwash.guide.client.render.SceneRenderState;
import de.synetra.propwash.guide.client.render.SceneRenderer;
import de.synetra.propwash.guide.client.screen.GuideTab;
import de.synetra.propwash.guide.client.screen.SceneIndexScreen;
import de.synetra.propwash.guide.client.screen.SceneScreen;
import de.synetra.propwash.guide.client.training.TrainingClient;
import de.synetra.propwash.guide.client.training.TrainingScreen;
import de.synetra.propwash.guide.client.training.TrainingSession;
import de.synetra.propwash.registry.client.ClientRegistrar;
import de.synetra.propwash.registry.client.VanillaHudLayer;
import de.synetra.propwash.ui.client.config.ConfigTabs;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/**
 * Client-seitige Einrichtung der Flugschule: Taste, Szenen-Renderer, Konfigurationsreiter,
 * Training und das Ausblenden des Vanilla-HUD, solange ein Flugschul-Schirm offen ist.
 */
public final class GuideClient {

    private static boolean initialized;

    private GuideClient() {}

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;

        GuideModule.init();
        GuideKeys.register();
        ClientRegistrar.pictureInPictureRenderer(SceneRenderState.class, SceneRenderer::new);
        ConfigTabs.register(GuideTab::new);
        ClientBus.TICK_END.register(GuideClient::onTick);
        TrainingClient.init();
        // Vanilla-HUD ausblenden, solange ein Flugschul-Schirm offen ist
        for (VanillaHudLayer layer : VanillaHudLayer.values())
            ClientRegistrar.hideVanillaHud(layer, GuideClient::flightSchoolOpen);
    }

    /** Ob gerade ein Flugschul-Schirm (Szene, Index oder Training) offen ist. */
    public static boolean flightSchoolOpen() {
        Screen screen = Minecraft.getInstance().gui.screen();
        return screen instanceof SceneScreen || screen instanceof SceneIndexScreen || screen instanceof TrainingScreen;
    }

    /** Verarbeitet ausstehende Halte-Gesten und Drücke der Flugschul-Taste. */
    private static void onTick(Minecraft client) {
        HoldToOpen.runPending();
        KeyMapping mapping = GuideKeys.mapping();
        if (mapping == null) return;
        // Nur ohne offenen Schirm und mit Spieler: beim Fliegen oder Trainieren öffnet das Training,
        // sonst der Index
        while (mapping.consumeClick()) {
            if (client.gui.screen() != null || client.player == null) continue;
            if (PilotSession.INSTANCE.isActive() || TrainingSession.INSTANCE.active()) {
                GuideOpener.openTraining(null);
                continue;
            }
            ItemStack held = client.player.getMainHandItem();
            // das gehaltene Item filtert den Index nur, wenn es Szenen hat
            GuideOpener.openIndex(null, GuideOpener.scenesFor(held).isEmpty() ? ItemStack.EMPTY : held);
        }
    }
}
