package de.synetra.propwash.race.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Where world courses may start: at most one per cell of {@code spacing} chunks, at a seeded chunk
 * that keeps {@code separation} chunks to the next cell's start, and nowhere while the server rule
 * turns world courses off.
 */
public final class WorldCoursePlacement extends StructurePlacement {
    /** Spacing must be at least 1. Frequency defaults to 1. */
    public static final MapCodec<WorldCoursePlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(1, 4096).fieldOf("spacing").forGetter(WorldCoursePlacement::spacing),
            Codec.intRange(0, 4096).fieldOf("separation").forGetter(WorldCoursePlacement::separation),
            Codec.INT.fieldOf("salt").forGetter(StructurePlacement::salt),
            Codec.floatRange(0.0f, 1.0f).optionalFieldOf("frequency", 1.0f).forGetter(StructurePlacement::frequency)
    ).apply(i, WorldCoursePlacement::new));

    private final int spacing;
    private final int separation;

    public WorldCoursePlacement(int spacing, int separation, int salt, float frequency) {
        super(salt, frequency);
        this.spacing = spacing;
        this.separation = separation;
    }

    public int spacing() { return spacing; }

    public int separation() { return separation; }

    @Override
    protected boolean isPlacementChunk(long seed, int chunkX, int chunkZ) {
        // Read on every call, so turning the rule off stops new courses without a restart.
        if (!WorldCourses.generationEnabled()) return false;
        // floorDiv keeps negative chunks in their own cell: chunk -1 with spacing 32 lies in cell -1.
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        WorldgenRandom random = new WorldgenRandom(0L);
        random.setLargeFeatureWithSalt(seed, cellX, cellZ, salt());
        // The start is drawn from the first spacing - separation chunks of the cell, so two starts
        // are always at least separation chunks apart. A separation at or above the spacing leaves
        // the cell's first chunk.
        int range = Math.max(1, spacing - separation);
        int startX = cellX * spacing + random.nextInt(range);
        int startZ = cellZ * spacing + random.nextInt(range);
        return startX == chunkX && startZ == chunkZ;
    }

    @Override
    public StructurePlacementType<?> type() {
        return WorldCourses.PLACEMENT.get();
    }
}
