/*
 * Keeps one position sample per drone in a weak map and turns consecutive samples into server-side
 * velocity. sample must run at most 5 ticks apart, or velocity drops to zero. All methods
 * synchronise on the class because they share the map.
 */
package de.synetra.propwash.accessory;

import de.synetra.propwash.drone.QuadcopterEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.phys.Vec3;

/** Drohnengeschwindigkeit in Blöcken pro Sekunde, serverseitig aus Positionsproben ermittelt. */
public final class DroneMotion {

    private static final Map<QuadcopterEntity, Sample> SAMPLES = new WeakHashMap<>();

    private DroneMotion() {
    }

    static synchronized void sample(QuadcopterEntity drone, long tick) {
        Vec3 position = drone.position();
        Sample last = SAMPLES.get(drone);
        Vec3 velocity = Vec3.ZERO;
        if (last != null && tick > last.tick && tick - last.tick <= 5L) {
            // Example: moving 0.3 blocks over 2 ticks gives 0.3 × 20 / 2 = 3 blocks per second. A
            // repeated or older tick, or a gap over 5, keeps zero.
            velocity = position.subtract(last.position).scale(20.0 / (tick - last.tick));
        }
        SAMPLES.put(drone, new Sample(tick, position, velocity));
    }

    static synchronized void clear() {
        SAMPLES.clear();
    }

    public static synchronized Vec3 velocity(QuadcopterEntity drone) {
        // On the client, the change since the previous tick's position is scaled to a per-second
        // value.
        if (drone.level().isClientSide()) {
            return new Vec3(
                    drone.getX() - drone.xo,
                    drone.getY() - drone.yo,
                    drone.getZ() - drone.zo
            ).scale(20.0);
        }
        Sample sample = SAMPLES.get(drone);
        // With no sample yet, the per-tick delta movement is scaled by 20.
        return sample == null ? drone.getDeltaMovement().scale(20.0) : sample.velocity;
    }

    private record Sample(long tick, Vec3 position, Vec3 velocity) {}
}
