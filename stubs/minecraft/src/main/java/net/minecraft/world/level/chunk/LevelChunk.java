// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/** A loaded chunk of a level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity old = getBlockEntity(blockEntity.getBlockPos());
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        super.setBlockEntity(blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        return getBlockEntity(pos);
    }

    public enum EntityCreationType {
        IMMEDIATE, QUEUED, CHECK
    }
}
