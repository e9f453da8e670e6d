// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.block.entity;

/** The two sides of a sign. */
public enum SignTextSlot {
    FRONT, BACK
}
