/*
 * Singleton that gives addons read and physics access to drones. view builds a DroneView snapshot,
 * and dronesNear and nearestDrone search a clamped radius in distance order. physics wraps
 * DronePushes, and obstacleDistance casts a block ray and can also test entities. scan runs that
 * ray once per SensorDirection, turned by the drone's orientation. aim passes position and
 * per-tick velocity to Intercept.aim.
 */
package de.synetra.propwash.accessory;

import de.synetra.propwash.api.drone.DroneAccess;
import de.synetra.propwash.api.drone.DronePhysics;
import de.synetra.propwash.api.drone.DroneView;
import de.synetra.propwash.api.drone.ObstacleScan;
import de.synetra.propwash.api.flight.Intercept;
import de.synetra.propwash.api.flight.SensorDirection;
import de.synetra.propwash.api.part.AccessorySlot;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.rescue.AutonomousReturns;
import de.synetra.propwash.sim.AirframeSpec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** Lese- und Physikzugriff auf Drohnen für Addons. */
public final class DroneQueries implements DroneAccess {

    public static final DroneQueries INSTANCE = new DroneQueries();
    /**
     * Caps the radius in dronesNear and the range in obstacleDistance. MAX_SCAN caps scan.
     */
    public static final double MAX_RANGE = 128.0;
    public static final double MAX_SCAN = 64.0;

    private DroneQueries() {
    }

    @Override
    public boolean isDrone(Entity entity) {
        return entity instanceof QuadcopterEntity;
    }

    @Override
    public Optional<DroneView> view(Entity entity) {
        // Non-drones and removed drones produce empty.
        if (!(entity instanceof QuadcopterEntity drone) || drone.isRemoved()) return Optional.empty();
        Map<AccessorySlot, Identifier> accessories = new EnumMap<>(AccessorySlot.class);
        for (var entry : drone.build().accessories().byMount().entrySet()) {
            accessories.put(entry.getKey().slot(), entry.getValue().id());
        }
        // Autopilot is only checked on the server, so on the client it is always false.
        boolean autopilot = !drone.level().isClientSide() && AutonomousReturns.flying(drone);
        boolean flying = drone.pilot().isPresent() || autopilot;
        // The model faces -Z with +Y up, and both axes are turned into world directions by the
        // orientation.
        Vector3f forward = new Vector3f(0, 0, -1);
        drone.orientation().transform(forward);
        Vector3f up = new Vector3f(0, 1, 0);
        drone.orientation().transform(up);
        // Mass uses the same airframe-plus-payload-plus-cargo sum as DronePushes.
        double mass = AirframeSpec.of(drone.build()).massKg
                + (AccessoryPayload.payloadGrams(drone) + drone.cargoGrams()) / 1_000.0;
        return Optional.of(new DroneView(drone, drone.pilot(), flying, drone.isArmed(), autopilot,
                MountPoses.center(drone), DroneMotion.velocity(drone), new Vec3(forward.x, forward.y, forward.z),
                new Vec3(up.x, up.y, up.z), mass, accessories));
    }

    @Override
    public List<DroneView> dronesNear(Level level, Vec3 center, double radius,
                                      boolean flyingOnly) {
        // Radius is clamped to [0, 128], so a negative radius matches only drones at the centre.
        // The box pre-filters candidates and the predicate keeps only those inside the sphere.
        double r = Math.max(0.0, Math.min(MAX_RANGE, radius));
        AABB box = new AABB(center.subtract(r, r, r), center.add(r, r, r));
        List<DroneView> out = new ArrayList<>();
        for (QuadcopterEntity drone : level.getEntitiesOfClass(QuadcopterEntity.class, box,
                d -> d.isAlive() && d.position().distanceToSqr(center) <= r * r)) {
            view(drone).filter(viewed -> !flyingOnly || viewed.flying()).ifPresent(out::add);
        }
        // The filter uses entity position but sorting uses the view centre from MountPoses.
        out.sort(Comparator.comparingDouble(viewed -> viewed.center().distanceToSqr(center)));
        return out;
    }

    @Override
    public Optional<DroneView> nearestDrone(Mob mob, double range, boolean requireSight, boolean flyingOnly) {
        // The search starts at the mob's eye and returns the nearest drone that passes the
        // optional sight test.
        for (DroneView view : dronesNear(mob.level(), mob.getEyePosition(), range, flyingOnly)) {
            if (requireSight && !mob.getSensing().hasLineOfSight(view.entity())) continue;
            return Optional.of(view);
        }
        return Optional.empty();
    }

    @Override
    public Optional<DronePhysics> physics(Entity drone) {
        if (!(drone instanceof QuadcopterEntity quad)) return Optional.empty();
        // An invalid push makes of return empty, so both methods return false.
        return Optional.of(new DronePhysics() {
            @Override
            public boolean impulse(Vec3 impulse, Vec3 framePoint) {
                return DronePushes.impulse(impulse, framePoint)
                        .map(push -> DronePushes.apply(quad, push)).orElse(false);
            }

            @Override
            public boolean push(Vec3 force, boolean frameRelative, Vec3 framePoint, double seconds) {
                return DronePushes.force(force, frameRelative, framePoint, seconds)
                        .map(push -> DronePushes.apply(quad, push)).orElse(false);
            }
        });
    }

    @Override
    public double obstacleDistance(Level level, Vec3 origin, Vec3 direction, double range,
                                   boolean entities, @Nullable Entity ignore) {
        double r = Math.max(0.0, Math.min(MAX_RANGE, range));
        double length = direction.length();
        // A near-zero direction or zero range returns the clamped range without casting.
        if (!(length > 1.0e-9) || !(r > 0.0)) return r;
        // The direction is normalised and stretched to the clamped range.
        Vec3 end = origin.add(direction.scale(r / length));
        BlockHitResult block = level.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        // If the ray hits no block, the full range counts as clear.
        double best = block.getType() == HitResult.Type.MISS ? r : block.getLocation().distanceTo(origin);
        if (entities) {
            // Entitäten nur bis zum Blocktreffer suchen.
            Vec3 stop = origin.add(direction.scale(best / length));
            // Inflating by 1 catches entities whose hitboxes stick out past the ray's own box.
            AABB box = new AABB(origin, stop).inflate(1.0);
            EntityHitResult entity = ProjectileUtil.getEntityHitResult(level, ignore, origin, stop, box,
                    candidate -> candidate != ignore && !candidate.isSpectator() && candidate.isPickable(), 0.0f);
            // An entity hit only counts when it is nearer than the block.
            if (entity != null) best = Math.min(best, entity.getLocation().distanceTo(origin));
        }
        return best;
    }

    @Override
    public ObstacleScan scan(Entity drone, double range) {
        // Scans are clamped to [0, 64].
        double r = Math.max(0.0, Math.min(MAX_SCAN, range));
        double[] distances = new double[SensorDirection.values().length];
        // For non-drones, the scan starts at their position and the sensor directions are not
        // rotated.
        Vec3 origin = drone instanceof QuadcopterEntity quad ? MountPoses.center(quad) : drone.position();
        for (SensorDirection direction : SensorDirection.values()) {
            Vector3f vector = new Vector3f((float) direction.x(), (float) direction.y(), (float) direction.z());
            if (drone instanceof QuadcopterEntity quad) quad.orientation().transform(vector);
            // The scan checks blocks only.
            distances[direction.ordinal()] = obstacleDistance(drone.level(), origin,
                    new Vec3(vector.x, vector.y, vector.z), r, false, drone);
        }
        return new ObstacleScan(r, distances);
    }

    @Override
    public Optional<Intercept.Aim> aim(Vec3 shooter, Entity drone, double projectileSpeedPerTick,
                                       double gravityPerTick) {
        Vec3 target = drone instanceof QuadcopterEntity quad
                ? MountPoses.center(quad) : drone.getBoundingBox().getCenter();
        // DroneMotion liefert Blöcke pro Sekunde, die Vorhaltung rechnet pro Tick.
        Vec3 velocity = drone instanceof QuadcopterEntity quad
                ? DroneMotion.velocity(quad).scale(0.05) : drone.getDeltaMovement();
        return Intercept.aim(shooter.x, shooter.y, shooter.z, target.x, target.y, target.z,
                velocity.x, velocity.y, velocity.z, projectileSpeedPerTick, gravityPerTick, 200.0);
    }
}
