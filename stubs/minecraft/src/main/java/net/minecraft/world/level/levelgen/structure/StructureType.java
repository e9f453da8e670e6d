// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

/** A kind of structure, known by its codec. */
public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
