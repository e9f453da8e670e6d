// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/** Reads the saved form of a chunk; the stand-in needs only the status. */
public final class SerializableChunkData {
    private SerializableChunkData() {
    }

    public static ChunkStatus getChunkStatusFromTag(@Nullable CompoundTag tag) {
        return tag == null ? ChunkStatus.EMPTY : ChunkStatus.byName(tag.getStringOr("Status", "empty"));
    }
}
