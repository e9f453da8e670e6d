/*
 * Registers the server side of drone interaction once. It adds client-to-server handlers for
 * strikes, cargo release, block breaking and clearing, snag wear and bells, plus the two
 * server-to-client break replies. It also adds listeners on server and drone events. Server start
 * and stop both clear the per-drone state of strikes, breaks, snags and bells, so nothing carries
 * over between sessions. Every server-side drone move feeds the strike speed window that the
 * strike handler later checks reported speeds against, and a home reset drops the cargo.
 */
package de.synetra.propwash.interact;

import de.synetra.propwash.core.event.ServerBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.interact.net.CargoReleaseC2S;
import de.synetra.propwash.interact.net.DroneBellC2S;
import de.synetra.propwash.interact.net.DroneBreakC2S;
import de.synetra.propwash.interact.net.DroneBreakClearC2S;
import de.synetra.propwash.interact.net.DroneBreakClearS2C;
import de.synetra.propwash.interact.net.DroneBreakDeniedS2C;
import de.synetra.propwash.interact.net.DroneStrikeC2S;
import de.synetra.propwash.interact.net.SnagWearC2S;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;

import net.minecraft.server.level.ServerPlayer;

/**
 * Interaktion mit der Welt: registriert die Payloads für Treffer, Frachtabwurf,
 * Blockschäden, Verfangen und Glocken sowie die zugehörigen Server-Ereignisse.
 */
public final class InteractModule {

    private static boolean initialized;

    private InteractModule() {
    }

    /**
     * The method is synchronized with the flag, so a second or concurrent call returns early
     * instead of registering the handlers and listeners twice.
     */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        PropwashNet.registerC2S(DroneStrikeC2S.TYPE, DroneStrikeC2S.CODEC,
                DroneStrikes::onStrike);
        PropwashNet.registerC2S(CargoReleaseC2S.TYPE, CargoReleaseC2S.CODEC,
                InteractModule::onRelease);
        PropwashNet.registerC2S(DroneBreakC2S.TYPE, DroneBreakC2S.CODEC,
                DroneBreaks::onBreak);
        PropwashNet.registerS2C(DroneBreakDeniedS2C.TYPE, DroneBreakDeniedS2C.CODEC);
        PropwashNet.registerC2S(DroneBreakClearC2S.TYPE, DroneBreakClearC2S.CODEC,
                DroneBreaks::onClear);
        PropwashNet.registerS2C(DroneBreakClearS2C.TYPE, DroneBreakClearS2C.CODEC);
        PropwashNet.registerC2S(SnagWearC2S.TYPE, SnagWearC2S.CODEC,
                DroneSnags::onWear);
        PropwashNet.registerC2S(DroneBellC2S.TYPE, DroneBellC2S.CODEC,
                DroneBells::onBell);
        ServerBus.STARTED.register(server -> {
            DroneStrikes.reset();
            DroneBreaks.reset();
            DroneSnags.reset();
            DroneBells.reset();
        });
        ServerBus.STOPPED.register(server -> {
            DroneStrikes.reset();
            DroneBreaks.reset();
            DroneSnags.reset();
            DroneBells.reset();
        });
        // Each server move records the drone's speed into the strike tracker's 20-tick window.
        QuadcopterEntity.SERVER_MOVED.register((drone, pilot, from, to) ->
                DroneStrikes.onMoved(drone));
        // Heimkehr löst die Fracht.
        QuadcopterEntity.HOME_RESET.register((drone, pilot) ->
                DroneCargo.release(drone, CargoReleaseReason.COMMAND));
    }

    /** Frachtabwurf auf Anfrage des Piloten. */
    private static void onRelease(CargoReleaseC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        // Unknown ids, non-drone entities and removed drones are ignored without a reply.
        if (!(player.level().getEntity(payload.droneId()) instanceof QuadcopterEntity drone)
                || drone.isRemoved()) {
            return;
        }
        // Only the current pilot may release cargo, and a request whose epoch differs from the
        // drone's current reset epoch is dropped as stale.
        if (!drone.isFlownBy(player.getUUID())
                || payload.epoch() != drone.resetEpoch()) {
            return;
        }
        DroneCargo.release(drone, payload.reason());
    }
}
