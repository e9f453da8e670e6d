// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity;

/** What drives a move. */
public enum MoverType {
    SELF, PLAYER, PISTON
}
