// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.levelgen;

import java.util.Random;

import net.minecraft.util.RandomSource;

/** The random source of world generation, seeded per chunk. */
public class WorldgenRandom extends RandomSource.Simple {
    public WorldgenRandom(RandomSource source) {
        super(new Random(source.nextLong()));
    }

    public WorldgenRandom(long seed) {
        super(new Random(seed));
    }

    /** Seeds from the world seed and the chunk's corner, so each chunk draws its own numbers. */
    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        Random base = new Random(seed);
        long a = base.nextLong();
        long b = base.nextLong();
        setSeed(chunkX * a ^ chunkZ * b ^ seed);
    }

    public void setLargeFeatureWithSalt(long seed, int x, int z, int salt) {
        setSeed(x * 341873128712L + z * 132897987541L + seed + salt);
    }

    @Override
    public RandomSource fork() {
        return new WorldgenRandom(random.nextLong());
    }
}
