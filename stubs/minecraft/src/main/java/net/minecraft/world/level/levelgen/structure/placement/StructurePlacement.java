// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;

/** Decides in which chunks a structure set may start. */
public abstract class StructurePlacement {
    /** The stand-in knows one placement kind: random spread. */
    public static final Codec<StructurePlacement> CODEC = RandomSpreadStructurePlacement.CODEC.codec()
            .xmap(placement -> placement, placement -> (RandomSpreadStructurePlacement) placement);

    private final int salt;
    private final float frequency;

    protected StructurePlacement(int salt, float frequency) {
        this.salt = salt;
        this.frequency = frequency;
    }

    public int salt() {
        return salt;
    }

    public float frequency() {
        return frequency;
    }

    protected abstract boolean isPlacementChunk(long seed, int chunkX, int chunkZ);

    /** Whether the frequency roll for this chunk passes. */
    public boolean applyAdditionalChunkRestrictions(int chunkX, int chunkZ, long seed) {
        if (frequency >= 1.0F) return true;
        net.minecraft.world.level.levelgen.WorldgenRandom random = new net.minecraft.world.level.levelgen.WorldgenRandom(0L);
        random.setLargeFeatureWithSalt(seed, chunkX, chunkZ, salt);
        return random.nextFloat() < frequency;
    }

    /** The placement type this placement is registered under. */
    public abstract StructurePlacementType<?> type();
}
