package de.synetra.propwash.drone;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Can the drone's collision box make this move without passing through blocks?
 *
 * <p>The check sweeps a <b>core box</b>, half the drone's box in each dimension, not the whole
 * collision box. First the straight line is sampled; if that is blocked and the move is short
 * enough, the move is also tried one axis at a time in every axis order against the block
 * collision shapes along the way.
 */
final class PathCheck {

    /** Fraction of each drone-box dimension the core keeps. */
    static final double CORE_FRACTION = 0.5;

    /** Smallest core dimension. */
    static final double MIN_CORE = 0.02;

    /** Most samples the straight-line check takes; beyond that the move counts as blocked. */
    static final int MAX_SAMPLES = 4096;

    /** Longest move for which the axis-by-axis detour is tried. */
    static final double DETOUR_DISTANCE = 4.0;

    /** Tolerance for an axis move to count as reaching its target. */
    private static final double REACH_EPSILON = 1.0e-4;

    /** All six axis orders the detour sweep tries. */
    private static final List<Direction.Axis[]> ORDERS = List.of(
            new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Y, Direction.Axis.Z},
            new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z, Direction.Axis.Y},
            new Direction.Axis[]{Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z},
            new Direction.Axis[]{Direction.Axis.Y, Direction.Axis.Z, Direction.Axis.X},
            new Direction.Axis[]{Direction.Axis.Z, Direction.Axis.X, Direction.Axis.Y},
            new Direction.Axis[]{Direction.Axis.Z, Direction.Axis.Y, Direction.Axis.X});

    private PathCheck() {
    }

    /** Can the core of {@code box} move by {@code delta}? */
    static boolean clear(Level level, @Nullable Entity collider, AABB box, Vec3 delta) {
        // A zero move is always clear.
        if (delta.lengthSqr() == 0.0) {
            return true;
        }
        AABB core = core(box);
        if (straightClear(level, collider, core, delta)) {
            return true;
        }
        // Detours are only tried for moves up to DETOUR_DISTANCE long.
        if (delta.lengthSqr() > 16.0) {
            return false;
        }
        List<VoxelShape> blocks = new ArrayList<>();
        // The shapes are collected once over the box swept by the whole move. Every intermediate
        // position of any axis order stays inside it.
        for (VoxelShape shape : level.getBlockCollisions(
                collider,
                core.expandTowards(delta))) {
            blocks.add(shape);
        }
        for (Direction.Axis[] order : ORDERS) {
            // Any one order that reaches the target is enough.
            if (sweepReaches(core, delta, blocks, order)) {
                return true; // reachable one axis at a time
            }
        }
        return false;
    }

    /** The core box for {@code box}: same center, each dimension scaled by
     *  {@link #CORE_FRACTION} but at least {@link #MIN_CORE}. */
    static AABB core(AABB box) {
        // MIN_CORE keeps a thin or empty box from giving a zero dimension. That would make
        // sampleCount non-finite and every move count as blocked. Example: 0.6 × 0.2 × 0.6 gives a
        // 0.3 × 0.1 × 0.3 core.
        return AABB.ofSize(box.getCenter(),
                Math.max(MIN_CORE, box.getXsize() * CORE_FRACTION),
                Math.max(MIN_CORE, box.getYsize() * CORE_FRACTION),
                Math.max(MIN_CORE, box.getZsize() * CORE_FRACTION));
    }

    /** Moves the core one axis at a time in {@code order}; true if every axis reaches its full
     *  distance against {@code blockSlabs}. */
    private static boolean sweepReaches(AABB core, Vec3 delta, List<VoxelShape> blockSlabs,
                                        Direction.Axis[] order) {
        AABB moving = core;
        for (Direction.Axis axis : order) {
            double wanted = delta.get(axis);
            if (wanted == 0.0) {
                continue;
            }
            // With no shapes nothing can collide, so the full distance is allowed.
            double allowed = blockSlabs.isEmpty()
                    ? wanted
                    : Shapes.collide(axis, moving, blockSlabs, wanted);
            if (Math.abs(allowed - wanted) > REACH_EPSILON) {
                return false; // blocked on this axis
            }
            // Moves by the wanted distance; the collide result differs from it by at most the
            // tolerance.
            moving = moving.move(Vec3.ZERO.with(axis, wanted));
        }
        return true;
    }

    /** Samples the straight line from the core to {@code delta}; false if any sampled box
     *  collides with a block. */
    private static boolean straightClear(Level level, @Nullable Entity collider, AABB core, Vec3 delta) {
        int samples = sampleCount(core, delta);
        if (samples < 0) {
            return false; // too many samples: treat as blocked
        }
        // Starts at i = 1, so the start position itself is not tested; the last sample lands
        // exactly on delta.
        for (int i = 1; i <= samples; i++) {
            double t = i / (double) samples;
            if (!level.noBlockCollision(collider,
                    core.move(delta.x * t, delta.y * t, delta.z * t))) {
                return false;
            }
        }
        return true;
    }

    /** Enough samples that each step advances at most one core dimension per axis.
     *  {@code -1} = not finite or beyond {@link #MAX_SAMPLES}. */
    static int sampleCount(AABB core, Vec3 delta) {
        // Each step advances at most one core size per axis, so consecutive sampled boxes touch or
        // overlap. Example: a 0.3-wide core moving 1.0 along x needs ceil(3.33) = 4 samples.
        double steps = Math.max(Math.abs(delta.x) / core.getXsize(),
                Math.max(Math.abs(delta.y) / core.getYsize(),
                        Math.abs(delta.z) / core.getZsize()));
        if (!Double.isFinite(steps) || steps > MAX_SAMPLES) {
            return -1;
        }
        // At least one sample, so a nonzero move always checks its end position.
        return Math.max(1, (int) Math.ceil(steps));
    }

}
