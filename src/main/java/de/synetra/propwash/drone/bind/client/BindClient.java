package de.synetra.propwash.drone.bind.client;

import de.synetra.propwash.drone.bind.BindTooltips;
import de.synetra.propwash.drone.bind.ReceiverBinds;
import de.synetra.propwash.platform.Services;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Setzt den Betrachter der Bindungs-Tooltips und räumt beim Start die alte Client-Config
 * {@code config/propwash/binding.json} weg, wo sie noch liegt.
 */
public final class BindClient {

    /** Die nicht mehr geführte Client-Config aus der Zeit vor der Komponenten-Bindung. */
    public static final String LEGACY_CONFIG_FILE = "binding.json";

    /**
     * Read and written only inside the synchronized init().
     */
    private static boolean initialized;

    private BindClient() {
    }

    /** Löscht die alte Config und setzt den Tooltip-Betrachter. Idempotent. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // Set before the work below, so repeated calls do nothing even if that work did not
        // finish.
        initialized = true;
        // Errors are only logged; the viewer is installed regardless.
        ReceiverBinds.dropLegacyFile(legacyConfigFile());
        // The player is read on each call, so tooltips follow the current player and give null
        // outside a world.
        BindTooltips.VIEWER = () -> {
            var player = Minecraft.getInstance().player;
            return player == null ? null : new BindTooltips.Viewer(player.getUUID());
        };
    }

    /** Die alte Client-Config: nicht mehr geführt, aber im Bestand noch dort, wo sie lag. */
    public static Path legacyConfigFile() {
        // Resolves to <config>/propwash/binding.json.
        return Services.PLATFORM.getConfigDir().resolve("propwash").resolve(LEGACY_CONFIG_FILE);
    }
}
