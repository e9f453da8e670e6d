package de.synetra.propwash.audio.client;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.ui.client.config.ConfigTabs;

/**
 * Client-Einstieg des Audio-Moduls: lädt die Audio-Konfiguration, meldet die
 * Tick- und Frame-Hooks an und registriert den Audio-Tab des Config-Screens.
 * Beim Trennen der Verbindung werden die Motor-Stimmen über
 * {@link ClientBus#DISCONNECT} mit {@link MotorVoices#clear()} geräumt.
 */
public final class AudioClient {

    private AudioClient() {}

    private static boolean initialized;

    /**
     * Guarded and synchronized so that repeated calls never register the hooks a second time.
     */
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;

        // The config is loaded before any hook is registered, so the first tick already reads the
        // loaded values.
        AudioConfig.CONFIG.load();

        QuadcopterEntity.CLIENT_TICK.register(AudioHooks::onDroneClientTick);
        ClientBus.TICK_END.register(MotorVoices::onTickEnd);
        ClientBus.TICK_END.register(LocatorBeeper::onTickEnd);
        ClientBus.FRAME_START.register(MotorVoices::onFrame);
        ClientBus.DISCONNECT.register(minecraft -> MotorVoices.clear());

        // Audio-Tab des Config-Screens.
        ConfigTabs.register(AudioConfigTab::new);
    }
}
