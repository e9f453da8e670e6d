// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level;

/** Handed to structure pieces as they place; the stand-in looks nothing up through it. */
public class StructureManager {
    public StructureManager(LevelAccessor level) {
    }
}
