package de.synetra.propwash.creative.client;

import de.synetra.propwash.creative.CreativeScene;
import de.synetra.propwash.guide.GuideScenes;
import de.synetra.propwash.ui.client.config.ConfigTabs;

import net.minecraft.client.Minecraft;

/**
 * Client-Verdrahtung des Kreativ-Editors: registriert den Konfig-Reiter und die
 * Guide-Szene.
 */
public final class CreativeClient {

    private static boolean initialized;

    private CreativeClient() {
    }

    /** Die Szene ist ohne Spieler oder im Kreativmodus sichtbar. */
    public static boolean sceneVisible() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player, as in menus, the scene is shown; the null check guards isCreative.
        return minecraft.player == null || minecraft.player.isCreative();
    }

    /** Idempotente Verdrahtung, sicher bei mehrmaligem Aufruf. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // Set before registering, so a failing register call is not retried by later calls.
        initialized = true;
        ConfigTabs.register(CreativeEditorTab::create);
        GuideScenes.register(CreativeScene::create, CreativeClient::sceneVisible);
    }
}
