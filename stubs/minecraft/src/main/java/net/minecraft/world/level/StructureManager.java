// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Finds structure starts through the chunks of a level. */
public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    public List<StructureStart> startsForStructure(ChunkPos pos, java.util.function.Predicate<Structure> filter) {
        List<StructureStart> starts = new ArrayList<>();
        ChunkAccess chunk = level.getChunk(pos.x(), pos.z(), net.minecraft.world.level.chunk.status.ChunkStatus.STRUCTURE_REFERENCES, false);
        if (chunk == null) return starts;
        for (var entry : chunk.getAllReferences().entrySet()) {
            if (!filter.test(entry.getKey())) continue;
            for (long ref : entry.getValue()) {
                ChunkAccess startChunk = level.getChunk(ChunkPos.getX(ref), ChunkPos.getZ(ref),
                        net.minecraft.world.level.chunk.status.ChunkStatus.STRUCTURE_STARTS, false);
                StructureStart start = startChunk == null ? null : startChunk.getStartForStructure(entry.getKey());
                if (start != null && start.isValid()) starts.add(start);
            }
        }
        return starts;
    }

    /** The start of the structure whose piece covers the position, or the invalid start. */
    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        ChunkPos chunk = new ChunkPos(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        for (StructureStart start : startsForStructure(chunk, s -> s == structure)) {
            for (StructurePiece piece : start.getPieces()) {
                if (piece.getBoundingBox().isInside(pos)) return start;
            }
        }
        return StructureStart.INVALID_START;
    }
}
