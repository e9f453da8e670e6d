package de.synetra.propwash.interact;

import de.synetra.propwash.Constants;
import de.synetra.propwash.race.FreeformBlocks;
import de.synetra.propwash.race.FreeformRegion;
import de.synetra.propwash.race.GateEntity;
import de.synetra.propwash.race.GateGeometry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The world-side half of block breaking: which blocks the drone may break at all, and which belong to a course gate's frame.
 */
public final class BreakableBlocks {

    /**
     * Blocks the drone may break. A datapack can change the set.
     */
    public static final TagKey<Block> DRONE_BREAKABLE = TagKey.create(Registries.BLOCK, Constants.id("drone_breakable"));

    private BreakableBlocks() {
    }

    /**
     * Whether the drone may break this block before any momentum is considered: not air, tagged, not a {@link GameMasterBlock}, and fragile by {@link BreakMath#fragile}.
     */
    public static boolean candidate(Level level, BlockPos pos, BlockState state) {
        // The cheap checks run before the destroy speed is read.
        if (state.isAir()) return false;
        if (!state.is(DRONE_BREAKABLE)) return false;
        // A GameMasterBlock is refused even when a datapack tags it.
        if (state.getBlock() instanceof GameMasterBlock) return false;
        return BreakMath.fragile(state.getDestroySpeed(level, pos));
    }

    /**
     * The extent of the block's collision shape along the impact axis. A block without a collision shape counts as a full block.
     */
    public static double depth(Level level, BlockPos pos, BlockState state, Direction.Axis axis) {
        VoxelShape shape = state.getCollisionShape(level, pos);
        // An empty collision shape gets no thin-shape reduction.
        if (shape.isEmpty()) return 1.0;
        // For example, a bottom slab is 0.5 deep along Y, and BreakMath clamps the result to
        // [0.0625, 1].
        return shape.max(axis) - shape.min(axis);
    }

    /**
     * Joules needed to break this block along the axis, or {@link Double#POSITIVE_INFINITY} when it is no {@link #candidate}.
     */
    public static double threshold(Level level, BlockPos pos, BlockState state, Direction.Axis axis) {
        // BreakMath.threshold alone checks only hardness, so the tag and block-type gates are
        // applied here first.
        if (!candidate(level, pos, state)) return Double.POSITIVE_INFINITY;
        return BreakMath.threshold(state.getDestroySpeed(level, pos), depth(level, pos, state, axis));
    }

    /**
     * Whether a block is one of a nearby freeform gate's border cells, in the gate's plane.
     */
    public static boolean courseFrame(Level level, BlockPos pos) {
        // The array is indexed by axis number, so a region's axis indices pick coordinates out of
        // it.
        int[] cell = {pos.getX(), pos.getY(), pos.getZ()};
        for (GateEntity gate : level.getEntitiesOfClass(GateEntity.class,
                new AABB(pos).inflate(1.0), GateEntity::freeform)) {
            GateGeometry geometry = gate.geometry();
            FreeformRegion region = geometry.region();
            if (region == null || cell[region.axis()] != FreeformBlocks.plane(geometry)) continue;
            int a = cell[FreeformRegion.aAxis(region.axis())] - FreeformBlocks.minA(geometry);
            int b = cell[FreeformRegion.bAxis(region.axis())] - FreeformBlocks.minB(geometry);
            // One gate claiming the block as frame is enough.
            if (BreakRules.frame(region, a, b)) return true;
        }
        return false;
    }
}
