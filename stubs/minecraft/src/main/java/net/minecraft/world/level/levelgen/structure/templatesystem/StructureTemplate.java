// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** A stored block arrangement of a fixed size. */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    public Vec3i getSize(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? new Vec3i(size.getZ(), size.getY(), size.getX()) : size;
    }

    public void setSize(Vec3i size) {
        this.size = size;
    }

    public List<StructureBlockInfo> blocks() {
        return List.copyOf(blocks);
    }

    /** The box the template covers when placed at pos with the settings' rotation (about its corner). */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos pos) {
        Vec3i rotated = getSize(settings.getRotation());
        int sx = Math.max(0, rotated.getX() - 1);
        int sy = Math.max(0, rotated.getY() - 1);
        int sz = Math.max(0, rotated.getZ() - 1);
        // Mirror and any rotation pivot are ignored here, so the box always turns about pos; the
        // game's box applies both.
        return switch (settings.getRotation()) {
            case NONE -> new BoundingBox(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + sx, pos.getY() + sy, pos.getZ() + sz);
            case CLOCKWISE_90 -> new BoundingBox(pos.getX() - sx, pos.getY(), pos.getZ(), pos.getX(), pos.getY() + sy, pos.getZ() + sz);
            case CLOCKWISE_180 -> new BoundingBox(pos.getX() - sx, pos.getY(), pos.getZ() - sz, pos.getX(), pos.getY() + sy, pos.getZ());
            case COUNTERCLOCKWISE_90 -> new BoundingBox(pos.getX(), pos.getY(), pos.getZ() - sz, pos.getX() + sx, pos.getY() + sy, pos.getZ());
        };
    }

    /** Rotates a template-local position about the corner. */
    public static BlockPos transform(StructurePlaceSettings settings, BlockPos local) {
        return switch (settings.getRotation()) {
            case NONE -> local;
            case CLOCKWISE_90 -> new BlockPos(-local.getZ(), local.getY(), local.getX());
            case CLOCKWISE_180 -> new BlockPos(-local.getX(), local.getY(), -local.getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(local.getZ(), local.getY(), -local.getX());
        };
    }

    /** Writes the blocks inside the settings' box (if any) at pos. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                                net.minecraft.util.RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        BoundingBox box = settings.getBoundingBox();
        for (StructureBlockInfo info : blocks) {
            // This stub ignores the settings' mirror, here and in the state rotation below, and
            // writes only block states; the game also mirrors, runs processors and places block
            // entities and entities.
            BlockPos at = transform(settings, info.pos()).offset(pos);
            if (box != null && !box.isInside(at)) continue;
            level.setBlock(at, info.state().rotate(settings.getRotation()), flags);
        }
        return true;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state) {
    }
}
