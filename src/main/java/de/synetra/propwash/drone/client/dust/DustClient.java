package de.synetra.propwash.drone.client.dust;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.QuadcopterEntity;

/**
 * Owns the propwash dust effect on the client: loads the dust config and binds the events that
 * drive it, leaving the pure decisions in {@link de.synetra.propwash.drone.dust.DustModel}.
 *
 * <p>The hook is the drone's client-side tick; {@link WashParticle} simply joins vanilla's particle
 * engine, which extracts and draws it.</p>
 */
public final class DustClient {

    private static boolean initialized;

    private DustClient() { }

    /** Loads the config and wires the hooks.  Safe to call more than once. */
    public static synchronized void init() {
        // The flag is set before any hook registers, so a repeat call never binds the listeners
        // twice. Synchronized keeps two first calls from both getting past the check.
        if (initialized) {
            return;
        }
        initialized = true;
        DustConfig.CONFIG.load();
        QuadcopterEntity.CLIENT_TICK.register(DustEffects::onDroneTick);
        ClientBus.TICK_END.register(DustEffects::onClientTick);
        // Disconnect drops every tracked drone and live particle, so nothing carries into the next
        // session.
        ClientBus.DISCONNECT.register(minecraft -> DustEffects.reset());
    }
}
