// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public final class BiomeManager {
    private BiomeManager() {
    }

    /** Biomes by quart (4-block) coordinates. */
    @FunctionalInterface
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }
}
