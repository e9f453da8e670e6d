// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

/** A kind of structure placement, known by its codec. */
public interface StructurePlacementType<P extends StructurePlacement> {
    MapCodec<P> codec();
}
