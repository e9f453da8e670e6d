package de.synetra.propwash.drone;

import de.synetra.propwash.drone.net.BeeperOffC2S;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.server.ServerRules;

import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of the locator beeper: handles the OFF packet.
 */
public final class LocatorBeepers {

    private LocatorBeepers() {
    }

    /** Turns the drone's beeper off if the sender is the one who set it and is within the
     *  release range of the drone. */
    static void onBeeperOff(BeeperOffC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        // The entity id comes from the client; unknown or removed entities are ignored.
        if (!(player.level().getEntity(payload.entityId()) instanceof QuadcopterEntity drone)
                || drone.isRemoved()) {
            return;
        }
        // Also returns when no beeper is set, since the Optional is empty.
        if (drone.beeperBy().filter(player.getUUID()::equals).isEmpty()) {
            return;
        }
        double range = RadioLink.releaseRange(ServerRules.maxPilotDistance(player),
                DronePiloting.freeRange(player, drone));
        // Out of range, the packet is silently ignored and the beeper stays on.
        if (player.position().distanceTo(drone.position()) <= range) {
            drone.setBeeper(null);
        }
    }

}
