/*
 * Checks and clamps impulse and force requests into Push records, then sends each push to wherever
 * the drone is simulated. On the client it goes to the replaceable localApplier. A piloted drone
 * gets a DronePushS2C payload sent to its pilot player. An autonomous drone gets it in its
 * DroneSim. Any other drone gets it added to the entity's delta movement. fromPayload turns a
 * received payload back into a Push.
 */
package de.synetra.propwash.accessory;

import de.synetra.propwash.accessory.net.DronePushS2C;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.rescue.AutonomousReturns;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.DroneSim;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** Impulse und Kräfte, die auf Drohnen angewendet werden. */
public final class DronePushes {

    /**
     * Until setLocalApplier installs one, client-side pushes report false and are not applied.
     */
    private static BiPredicate<QuadcopterEntity, Push> localApplier =
            (drone, push) -> false;

    private DronePushes() {
    }

    /** Anwendung auf der Clientseite; standardmäßig wird nichts angewendet. */
    public static void setLocalApplier(BiPredicate<QuadcopterEntity, Push> applier) {
        localApplier = Objects.requireNonNull(applier, "applier");
    }

    /** Impuls in Newtonsekunden in Weltrichtung. */
    public static Optional<Push> impulse(Vec3 impulse, Vec3 framePoint) {
        // Impulses are always in world direction and carry zero seconds.
        return Push.of(true, false, impulse, framePoint, 0.0);
    }

    /** Konstante Kraft über eine Dauer in Sekunden. */
    public static Optional<Push> force(Vec3 force, boolean frameRelative, Vec3 framePoint, double seconds) {
        return Push.of(false, frameRelative, force, framePoint, seconds);
    }

    public static boolean apply(QuadcopterEntity drone, Push push) {
        if (drone.isRemoved()) return false;
        if (drone.level().isClientSide()) return localApplier.test(drone, push);
        if (drone.pilot().isPresent()) {
            LivingEntity rider = drone.pilotEntity();
            // If the rider is not a ServerPlayer, the result is false. Otherwise it is the send
            // result, so true means the payload was sent, not that it was applied.
            return rider instanceof ServerPlayer player
                    && PropwashNet.sendToPlayer(player, push.payload(drone.getId()));
        }
        // Autonom fliegende Drohnen bekommen den Schub direkt in ihre Simulation.
        DroneSim autonomous = AutonomousReturns.sim(drone);
        if (autonomous != null) return applyToSim(autonomous, push);

        // Mass in kilograms is the airframe mass plus accessory payload and cargo, both converted
        // from grams.
        double mass = AirframeSpec.of(drone.build()).massKg
                + AccessoryPayload.payloadGrams(drone) / 1_000.0
                + drone.cargoGrams() / 1_000.0;
        // A force becomes an impulse by multiplying by its duration. For example, 10 N for 2 s
        // gives 20 N·s.
        Vec3 impulse = push.impulse() ? push.vector() : push.vector().scale(push.seconds());
        if (push.frameRelative()) {
            // Frame-Vektor in Weltrichtung drehen.
            Vector3f local = new Vector3f((float) impulse.x, (float) impulse.y, (float) impulse.z);
            drone.orientation().transform(local);
            impulse = new Vec3(local.x, local.y, local.z);
        }
        // Velocity change is J/m in metres per second, divided by 20 for per-tick motion. For
        // example, 2 N·s on 0.5 kg gives 4 m/s, or 0.2 per tick. The push point is not used on
        // this path, so no rotation is added.
        drone.setDeltaMovement(drone.getDeltaMovement().add(impulse.scale(1.0 / (mass * 20.0))));
        drone.needsSync = true;
        return true;
    }

    /** Wendet den Schub direkt auf eine laufende Simulation an. */
    public static boolean applyToSim(DroneSim sim, Push push) {
        // The point goes to the simulation unchanged as the lever arm.
        Vec3 p = push.point();
        if (push.impulse()) {
            Vec3 j = push.vector();
            if (push.frameRelative()) {
                Quaterniond q = new Quaterniond();
                sim.getAttitude(q);
                // X und Z gespiegelt in den Frame der Simulation.
                Vector3d v = new Vector3d(-j.x, j.y, -j.z);
                // Negating X and Z equals a 180-degree turn about Y before the simulation attitude
                // is applied.
                q.transform(v);
                return sim.applyImpulse(v.x, v.y, v.z, p.x, p.y, p.z);
            }
            return sim.applyImpulse(j.x, j.y, j.z, p.x, p.y, p.z);
        }
        Vec3 f = push.vector();
        // Forces are passed on with their frame flag and duration, and the simulation handles
        // rotation and timing.
        return sim.push(f.x, f.y, f.z, push.frameRelative(), p.x, p.y, p.z, push.seconds());
    }

    public static Push fromPayload(DronePushS2C payload) {
        // The record is built directly with its constructor and never goes through of.
        return new Push(payload.impulse(), payload.frameRelative(),
                new Vec3(payload.fx(), payload.fy(), payload.fz()),
                new Vec3(payload.px(), payload.py(), payload.pz()),
                payload.seconds());
    }

    public record Push(boolean impulse, boolean frameRelative, Vec3 vector, Vec3 point, double seconds) {

        public static Optional<Push> of(boolean impulse, boolean frameRelative, Vec3 vector, Vec3 point,
                                        double seconds) {
            // Null or non-finite inputs produce empty, and so does a zero-length vector.
            if (vector == null || point == null || !finite(vector) || !finite(point)
                    || !Double.isFinite(seconds)) {
                return Optional.empty();
            }
            double length = vector.length();
            if (!(length > 0.0)) return Optional.empty();
            double limit = impulse ? 50.0 : 500.0;
            // Magnitude is capped at 50 for impulses and 500 for forces. For example, a force of
            // length 1000 is scaled by 0.5.
            Vec3 v = length > limit ? vector.scale(limit / length) : vector;
            double arm = point.length();
            // The lever arm is capped at length 2.
            Vec3 r = arm > 2.0 ? point.scale(2.0 / arm) : point;
            if (!impulse && !(seconds > 0.0)) return Optional.empty();
            // A force needs a positive duration, which is capped at 30 seconds. An impulse always
            // stores 0.
            double s = impulse ? 0.0 : Math.min(30.0, seconds);
            return Optional.of(new Push(impulse, frameRelative, v, r, s));
        }

        DronePushS2C payload(int droneId) {
            // All components are narrowed to float for the network payload.
            return new DronePushS2C(droneId, impulse, frameRelative,
                    (float) vector.x, (float) vector.y, (float) vector.z,
                    (float) point.x, (float) point.y, (float) point.z, (float) seconds);
        }

        private static boolean finite(Vec3 v) {
            return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
        }
    }
}
