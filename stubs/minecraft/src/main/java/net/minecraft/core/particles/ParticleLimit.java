// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.core.particles;

/** A cap on how many particles of one group may exist at once. */
public record ParticleLimit(int limit) {
}
