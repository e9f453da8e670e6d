// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity;

/** The spawn group of an entity type. */
public enum MobCategory {
    MISC, MONSTER, CREATURE, AMBIENT
}
