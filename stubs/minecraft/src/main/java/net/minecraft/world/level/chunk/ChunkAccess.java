// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/** A chunk column: sections of block states, block entities and structure data. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();
    private ChunkStatus status = ChunkStatus.FULL;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return Blocks.VOID_AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Writes a state; returns the previous one, or null when it did not change or is out of height. */
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return null;
        BlockState old = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        // Only the section array and the unsaved flag change here; the game's chunk also updates
        // its heightmaps and removes or creates block entities when the block changes.
        if (old == state) return null;
        unsaved = true;
        return old;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return Collections.unmodifiableSet(blockEntities.keySet());
    }

    /** The y of the highest block in the column that matches the type, or minY - 1. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans the column from the top on every call, where the game reads a stored heightmap;
        // either way the answer is the highest matching y, or minY - 1.
        for (int y = getMaxY(); y >= getMinY(); y--) {
            pos.set(chunkPos.getBlockX(x & 15), y, chunkPos.getBlockZ(z & 15));
            if (type.isOpaque().test(getBlockState(pos))) return y;
        }
        return getMinY() - 1;
    }

    public @Nullable StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
        unsaved = true;
    }

    public void addReferenceForStructure(Structure structure, long reference) {
        structureReferences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
        unsaved = true;
    }

    public Map<Structure, LongSet> getAllReferences() {
        return Collections.unmodifiableMap(structureReferences);
    }

    /**
     * Empty in this stub; the game's chunk records the position for post-processing.
     */
    public void markPosForPostProcessing(BlockPos pos) {
    }

    public void markUnsaved() {
        unsaved = true;
    }
}
