// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/** One start per cell of spacing x spacing chunks, at a seeded spot at least separation from the next cell. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    /**
     * Unlike the game's codec, this one does not require spacing to exceed separation and reads no
     * locate offset, frequency reduction method or exclusion zone.
     */
    public static final MapCodec<RandomSpreadStructurePlacement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.intRange(0, 4096).fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
            Codec.intRange(0, 4096).fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
            RandomSpreadType.CODEC.optionalFieldOf("spread_type", RandomSpreadType.LINEAR)
                    .forGetter(RandomSpreadStructurePlacement::spreadType),
            Codec.INT.fieldOf("salt").forGetter(StructurePlacement::salt),
            Codec.floatRange(0.0F, 1.0F).optionalFieldOf("frequency", 1.0F).forGetter(StructurePlacement::frequency)
    ).apply(i, RandomSpreadStructurePlacement::new));

    private static final StructurePlacementType<RandomSpreadStructurePlacement> TYPE = () -> CODEC;

    private final int spacing;
    private final int separation;
    private final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt, float frequency) {
        super(salt, frequency);
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        this(spacing, separation, spreadType, salt, 1.0F);
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    public RandomSpreadType spreadType() {
        return spreadType;
    }

    /** The start chunk of the cell that holds the given chunk. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        WorldgenRandom random = new WorldgenRandom(0L);
        random.setLargeFeatureWithSalt(seed, cellX, cellZ, salt());
        // The game uses spacing minus separation unclamped, since its codec ensures that is
        // positive; the clamp here keeps nextInt's bound at least 1.
        int range = Math.max(1, spacing - separation);
        int x = spreadType.evaluate(random, range);
        int z = spreadType.evaluate(random, range);
        return new ChunkPos(cellX * spacing + x, cellZ * spacing + z);
    }

    @Override
    protected boolean isPlacementChunk(long seed, int chunkX, int chunkZ) {
        ChunkPos start = getPotentialStructureChunk(seed, chunkX, chunkZ);
        return start.x() == chunkX && start.z() == chunkZ;
    }

    @Override
    public StructurePlacementType<?> type() {
        return TYPE;
    }
}
