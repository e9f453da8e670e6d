package de.synetra.propwash.drone;

import de.synetra.propwash.Constants;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collects the shapes of blocks tagged as drone surfaces inside a swept box,
 * so they can act as drone-only solids. Only whitelisted blocks are collected
 * and the number of scanned blocks is capped.
 */
public final class SoftGround {

    /** Blocks explicitly safe to collide as drone-only physical solids. */
    public static final TagKey<Block> SURFACE =
            TagKey.create(Registries.BLOCK, Constants.id("drone_surface"));

    /** Margin added around the swept box before rounding to block coordinates. */
    private static final double EDGE = 1.0e-7;
    /** Hard safety valve for fast/large swept boxes. */
    private static final int MAX_BLOCKS = 4096;

    /**
     * Volatile so a toggle from one thread is seen by a collect call running on another.
     */
    private static volatile boolean enabled = true;

    private SoftGround() {
    }

    public static boolean enabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void collect(Level level, AABB swept, List<AABB> out) {
        if (!enabled || swept.hasNaN()) {
            return;
        }

        // The margin pulls a face lying exactly on a block boundary into the neighbouring block.
        // With minY = 64.0, floor(63.9999999) = 63, so the block under a box resting on it is
        // scanned.
        int minX = Mth.floor(swept.minX - EDGE);
        int minY = Mth.floor(swept.minY - EDGE);
        int minZ = Mth.floor(swept.minZ - EDGE);
        int maxX = Mth.floor(swept.maxX + EDGE);
        int maxY = Mth.floor(swept.maxY + EDGE);
        int maxZ = Mth.floor(swept.maxZ + EDGE);
        // Counted as a long before the cap. An inverted box gives zero or less, and a box over
        // 4096 blocks (16x16x16) is skipped entirely rather than scanned in part.
        long count = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (count <= 0 || count > MAX_BLOCKS) {
            return;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Columns whose chunk is not available are skipped, so no solids come from them.
                BlockGetter chunk = level.getChunkForCollisions(x >> 4, z >> 4);
                if (chunk == null) continue;
                for (int y = minY; y <= maxY; y++) {
                    BlockState state = chunk.getBlockState(pos.set(x, y, z));
                    // The cheap air test runs before the tag lookup. Only tagged blocks become
                    // solids.
                    if (state.isAir() || !state.is(SURFACE)) continue;

                    VoxelShape shape = state.getShape(level, pos);
                    if (shape.isEmpty()) continue;
                    for (AABB local : shape.toAabbs()) {
                        // Shape boxes are block-local and are shifted to world coordinates here.
                        AABB world = local.move(x, y, z);
                        // Only parts touching the swept box are appended. The list is never
                        // cleared here, so callers own its contents.
                        if (world.intersects(swept)) {
                            out.add(world);
                        }
                    }
                }
            }
        }
    }
}
