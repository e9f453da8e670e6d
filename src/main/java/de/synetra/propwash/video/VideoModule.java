/*
 * Starts the server video features by initializing spectator handling.
 */
package de.synetra.propwash.video;

/**
 * Startet die serverseitigen Videofunktionen.
 */
public final class VideoModule {

    private VideoModule() {
    }

    public static void init() {
        SpectateServer.init();
    }
}
