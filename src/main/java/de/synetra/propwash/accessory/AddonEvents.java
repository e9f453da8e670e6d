/*
 * Wraps drone collisions and drone damage as addon events and fires them through PropwashEvents.
 * entityHit finds where the drone touched the target and maps that point into the drone's frame
 * with MountPoses. It then works out which accessory mount, if any, faces the hit and puts that
 * slot and accessory id on the event. damage passes the amount through listeners and gives back
 * the adjusted value, or -1 when cancelled. Callers can use wantsHits to skip building the hit at
 * all.
 */
package de.synetra.propwash.accessory;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.event.DroneDamage;
import de.synetra.propwash.api.event.EntityHit;
import de.synetra.propwash.api.event.PropwashEvents;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.sim.AirframeSpec;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Brücke der Kollisionsdispatch zur Addon-Schnittstelle.
 */
public final class AddonEvents {

    /** Cosinus-Schwelle, ab der ein Treffer einer Zubehör-Halterung zugeordnet wird. */
    public static final double MOUNT_COSINE = 0.5;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private AddonEvents() {
    }

    /** Ob sich jemand für Treffer interessiert. */
    public static boolean wantsHits() {
        return PropwashEvents.DRONE_HIT_ENTITY.hasListeners();
    }

    /**
     * Baut den Entitätstreffer und feuert ihn. Der Kontaktpunkt ist der Punkt der Zielhitbox,
     * der dem Schwerpunkt der Drohne am nächsten liegt.
     */
    public static EntityHit entityHit(QuadcopterEntity drone, ServerPlayer pilot, LivingEntity target,
                                      Vec3 relativeVelocity, double closingSpeed, Vec3 normal,
                                      float damage, float knockback) {
        AirframeSpec p = AirframeSpec.of(drone.build());
        Vec3 com = MountPoses.center(drone);
        AABB box = target.getBoundingBox();
        // Each axis is clamped into the target box separately. For example, a centre at (0, 5, 0)
        // against a box spanning x 1..2, y 4..6 and z -1..1 gives a contact point of (1, 5, 0).
        Vec3 contact = new Vec3(clamp(com.x, box.minX, box.maxX), clamp(com.y, box.minY, box.maxY),
                clamp(com.z, box.minZ, box.maxZ));
        // The world contact is expressed in metres relative to the drone's centre and orientation,
        // so it can be compared with mount directions.
        Vec3 frame = MountPoses.toFrameMetres(com, drone.orientation(), p, contact);
        // A threshold of 0.5 is the cosine of 60 degrees. If no mount qualifies, the result is
        // empty and so are the slot and id.
        Optional<AccessoryMount> mount = MountPoses.mountToward(drone.build(), p, frame, MOUNT_COSINE);
        // Yields an accessory type only when a mount was found and something is installed on it.
        Optional<AccessoryType> type = mount.flatMap(m -> drone.build().accessories().at(m));
        EntityHit event = new EntityHit(drone, pilot, target, relativeVelocity, closingSpeed, normal,
                frame, mount.map(AccessoryMount::slot), type.map(AccessoryType::id), damage, knockback);
        // A throwing listener is logged and ignored, so the collision carries on. The event is
        // still returned with whatever listeners set before the failure.
        try {
            PropwashEvents.DRONE_HIT_ENTITY.fire(l -> l.onDroneHitEntity(event));
        } catch (RuntimeException e) {
            Constants.LOG.warn("Event drone_hit_entity: Listener fehlgeschlagen", e);
        }
        return event;
    }

    /** Feuert das Schadensereignis; liefert -1, wenn ein Listener den Schaden abgebrochen hat. */
    static float damage(QuadcopterEntity drone, ServerLevel level, DamageSource source, float amount) {
        // With no listeners, no event is allocated and the amount comes back unchanged.
        if (!PropwashEvents.DRONE_DAMAGED.hasListeners()) {
            return amount;
        }
        DroneDamage event = new DroneDamage(drone, level, source, amount);
        try {
            PropwashEvents.DRONE_DAMAGED.fire(l -> l.onDroneDamaged(event));
        } catch (RuntimeException e) {
            Constants.LOG.warn("Event drone_damaged: Listener fehlgeschlagen", e);
        }
        // -1 marks cancellation, so callers must test for a negative value before applying damage.
        // Otherwise the listener-adjusted amount is returned.
        return event.cancelled() ? -1f : event.amount();
    }

    private static double clamp(double value, double min, double max) {
        // Limits value to the range [min, max].
        return Math.max(min, Math.min(max, value));
    }
}
