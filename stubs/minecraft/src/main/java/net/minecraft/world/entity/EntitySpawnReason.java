// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity;

/** Why an entity was created. */
public enum EntitySpawnReason {
    NATURAL, SPAWN_ITEM_USE, COMMAND, TRIGGERED, LOAD
}
