package de.synetra.propwash.accessory;

import de.synetra.propwash.api.accessory.MountPose;
import de.synetra.propwash.build.AccessoryAnchor;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.sim.AirframeSpec;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class MountPoses {
    private MountPoses() {}

    /** Drone centre in world space: entity position lowered by the hitbox foot offset. */
    public static Vec3 center(final QuadcopterEntity drone) {
        // The entity position sits hitboxFootOffset above the centre, so y is lowered by that
        // amount.
        return drone.position().add(0.0, -AirframeSpec.of(drone.build()).hitboxFootOffset, 0.0);
    }

    /** World pose of one mount; empty if the frame has no such mount. */
    public static Optional<MountPose> of(final QuadcopterEntity drone, final AccessoryMount mount) {
        final DroneBuild build = drone.build();
        // Only checks that the frame has the mount. An empty mount still gets a pose, with type
        // null.
        if (!build.frame().accessoryMounts.contains(mount)) {
            return Optional.empty();
        }
        final AirframeSpec spec = AirframeSpec.of(build);
        return Optional.of(pose(center(drone), drone.orientation(), spec,
                AccessoryAnchor.of(build.frame(), mount),
                build.accessories().at(mount).orElse(null)));
    }

    /** World pose of a mount anchor; with an accessory, centre, front point and directions follow its box and tilt. */
    public static MountPose pose(final Vec3 com, final Quaternionfc orientation, final AirframeSpec spec,
            final AccessoryAnchor anchor, final @Nullable AccessoryType type) {
        // With an accessory, the anchor position is kept and only the tilt is taken from
        // tiltFor(type).
        final AccessoryAnchor direction = type == null
                ? anchor : new AccessoryAnchor(anchor.x(), anchor.y(), anchor.z(),
                anchor.tiltFor(type), anchor.lengthMm());
        final double[] center = type == null
                ? new double[]{anchor.x(), anchor.y(), anchor.z()}
                : anchor.centerOf(type);
        // Front point: box centred sideways and in height, at its minimum depth.
        final double[] dispense = type == null
                ? new double[]{anchor.x(), anchor.y(), anchor.z()}
                : dispensePoint(direction, type);
        // direction() needs a mutable Quaternionf. The caller's orientation is copied, not
        // modified.
        final Quaternionf q = new Quaternionf(orientation);
        final Vec3 anchorWorld = toWorld(com, q, spec, anchor.x(), anchor.y(), anchor.z());
        // Forward is the tilted -Z and up is the tilted +Y. The third direction is frame +X
        // without any tilt.
        return new MountPose(
                anchorWorld,
                toWorld(com, q, spec, center[0], center[1], center[2]),
                toWorld(com, q, spec, dispense[0], dispense[1], dispense[2]),
                direction(q, direction.rotate(0.0, 0.0, -1.0)),
                direction(q, direction.rotate(0.0, 1.0, 0.0)),
                direction(q, new double[]{1.0, 0.0, 0.0}));
    }

    /** Frame offset in millimetres to world position, shifted by the spec's centre-of-mass offsets and rotated by q. */
    public static Vec3 toWorld(final Vec3 com, final Quaternionfc q, final AirframeSpec spec,
            final double frameXmm, final double frameYmm, final double frameZmm) {
        // Millimetres become metres plus the centre-of-mass offsets. For example, frameXmm 50 with
        // comX 0.01 gives 0.06 m. Height subtracts comHeight, while x and z add their offsets.
        final Vector3f v = new Vector3f(
                (float) (frameXmm / 1000.0 + spec.comX),
                (float) (frameYmm / 1000.0 - spec.comHeight),
                (float) (frameZmm / 1000.0 + spec.comZ));
        q.transform(v);
        return com.add(v.x, v.y, v.z);
    }

    /** Inverse of {@link #toWorld}: world position back to frame offset in metres. */
    public static Vec3 toFrameMetres(final Vec3 com, final Quaternionfc q, final AirframeSpec spec,
            final Vec3 world) {
        final Vector3f v = new Vector3f(
                (float) (world.x - com.x),
                (float) (world.y - com.y),
                (float) (world.z - com.z));
        // For a unit quaternion the conjugate is the inverse rotation. It is applied before the
        // offsets are removed, the reverse of toWorld.
        new Quaternionf(q).conjugate().transform(v);
        // The result is in metres, not millimetres, so multiply by 1000 to feed it back into
        // toWorld.
        return new Vec3(v.x - spec.comX, v.y + spec.comHeight, v.z - spec.comZ);
    }

    private static Vec3 direction(final Quaternionf q, final double[] local) {
        final Vector3f v = new Vector3f((float) local[0], (float) local[1], (float) local[2]);
        q.transform(v);
        // Normalised so callers get unit vectors despite float rounding.
        return new Vec3(v.x, v.y, v.z).normalize();
    }

    /** Mount whose accessory centre, seen from the centre of mass, points most closely toward framePointMetres;
     * only if the cosine exceeds minCosine. */
    public static Optional<AccessoryMount> mountToward(
            final DroneBuild build, final AirframeSpec spec, final Vec3 framePointMetres, final double minCosine) {
        // Centre of mass in frame metres: toWorld maps the frame point (-comX, comHeight, -comZ)
        // exactly onto com.
        final Vec3 com = new Vec3(-spec.comX, spec.comHeight, -spec.comZ);
        final Vec3 toward = framePointMetres.subtract(com);
        // A point at the centre of mass has no direction, so there is no result.
        if (toward.lengthSqr() < 1.0e-12) {
            return Optional.empty();
        }
        final Vec3 dir = toward.normalize();
        AccessoryMount best = null;
        // Starting at minCosine means a mount must strictly exceed it. On a tie the earlier mount
        // in map order stays.
        double bestScore = minCosine;
        for (final var entry : build.accessories().byMount().entrySet()) {
            final double[] c = AccessoryAnchor.of(build.frame(), entry.getKey()).centerOf(entry.getValue());
            final Vec3 offset = new Vec3(c[0] / 1000.0, c[1] / 1000.0, c[2] / 1000.0).subtract(com);
            if (offset.lengthSqr() < 1.0e-12) {
                continue;
            }
            // Cosine of the angle between two unit vectors. For example, minCosine 0.5 accepts
            // mounts within 60 degrees.
            final double score = offset.normalize().dot(dir);
            if (score > bestScore) {
                bestScore = score;
                best = entry.getKey();
            }
        }
        return Optional.ofNullable(best);
    }

    /** Front point in mm frame coordinates (like {@link #toWorld}). */
    private static double[] dispensePoint(final AccessoryAnchor anchor, final AccessoryType type) {
        // Front point before toFrame: for a box x -10..10, y 0..20, z -30..5 it is (0, 10, -30).
        // Minimum z is the front because forward is -Z.
        final double[] min = type.boxMinMm();
        final double[] max = type.boxMaxMm();
        return anchor.toFrame(
                (min[0] + max[0]) / 2.0,
                (min[1] + max[1]) / 2.0,
                min[2]);
    }
}
