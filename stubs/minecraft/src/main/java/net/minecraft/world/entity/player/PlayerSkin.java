// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity.player;

/** A player's skin; only handed around (nothing is drawn), so it carries no textures. */
public record PlayerSkin() {
}
