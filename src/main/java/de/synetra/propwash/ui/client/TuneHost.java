package de.synetra.propwash.ui.client;

/**
 * What the configurator hands its tabs — tuning and drone context
 * in one interface.
 */
public interface TuneHost {

    /**
     * This is the working copy every tab reads from and writes into.
     */
    TuneModel tune();

    DroneContext context();
}
