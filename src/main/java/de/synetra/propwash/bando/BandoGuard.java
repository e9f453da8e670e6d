package de.synetra.propwash.bando;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Keeps worldgen writes out of bandos in neighbouring chunks: writes into chunks that already
 * reached the features stage are refused where a bando piece shields the position, and each
 * chunk lets the bando pieces referencing it tidy up within its column.
 */
public final class BandoGuard {
    /** Chebyshev distance in chunks within which references are inspected. */
    static final int START_REACH = 8;

    private BandoGuard() {
    }

    /** Whether {@code state} must not be placed at {@code pos} because a bando piece shields it. */
    public static boolean refuses(WorldGenRegion region, BlockPos pos, BlockState state) {
        ChunkPos center = region.getCenter();
        int cx = SectionPos.blockToSectionCoord(pos.getX());
        int cz = SectionPos.blockToSectionCoord(pos.getZ());
        // The region's own centre chunk is never refused.
        if (cx == center.x() && cz == center.z()) {
            return false; // never judges its own working area
        }
        // Logs, leaves, plants and snow always pass. Positions outside the write zone are left to
        // the region.
        if (welcome(state) || !region.isWithinWriteZone(pos)) {
            return false;
        }
        ChunkAccess target = region.getChunk(cx, cz);
        if (!target.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES)) {
            // only chunks that have reached the features stage are protected
            return false;
        }
        return any(region, target, bando -> bando.shields(pos.getX(), pos.getY(), pos.getZ()));
    }

    /** Lets every bando piece referenced by the chunk tidy within the chunk's column. */
    public static void tidy(WorldGenLevel level, ChunkAccess chunk) {
        if (!(level instanceof WorldGenRegion region)) {
            return;
        }
        ChunkPos pos = chunk.getPos();
        // Covers the chunk's full build height, so pieces tidy only inside this column.
        BoundingBox horizon = new BoundingBox(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ(),
            pos.getMaxBlockX(), level.getMaxY(), pos.getMaxBlockZ());
        any(region, chunk, bando -> {
            bando.tidy(level, horizon);
            return false; // tidy everything, never stop early
        });
    }

    /** Whether any valid bando piece referenced by the chunk passes the test. */
    private static boolean any(WorldGenRegion region, ChunkAccess target, Predicate<BandoPiece> test) {
        ChunkPos center = region.getCenter();
        for (Map.Entry<Structure, LongSet> entry : target.getAllReferences().entrySet()) {
            if (!(entry.getKey() instanceof BandoStructure)) {
                continue;
            }
            // Each reference packs the chunk coordinates of a structure start.
            for (long startRef : entry.getValue()) {
                int sx = ChunkPos.getX(startRef);
                int sz = ChunkPos.getZ(startRef);
                // The distance is measured from the region centre, not from the target chunk. A
                // start at offset (9, 2) has reach 9 and is skipped.
                int reach = Math.max(Math.abs(sx - center.x()), Math.abs(sz - center.z()));
                if (reach > START_REACH || !region.hasChunk(sx, sz)) {
                    continue;
                }
                // With false, this returns null instead of loading the chunk. That case and a
                // missing start are both skipped.
                ChunkAccess startChunk = region.getChunk(sx, sz, ChunkStatus.STRUCTURE_STARTS, false);
                StructureStart start = startChunk == null ? null : startChunk.getStartForStructure(entry.getKey());
                if (start == null || !start.isValid()) {
                    continue;
                }
                for (StructurePiece piece : start.getPieces()) {
                    if (piece instanceof BandoPiece bando && test.test(bando)) {
                        // Stops at the first piece that passes.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Logs, leaves, plants and snow may always be placed. */
    static boolean welcome(BlockState state) {
        return state.is(BlockTags.LOGS)
            || state.getBlock() instanceof LeavesBlock
            || state.getBlock() instanceof VegetationBlock
            || state.is(Blocks.SNOW);
    }
}
