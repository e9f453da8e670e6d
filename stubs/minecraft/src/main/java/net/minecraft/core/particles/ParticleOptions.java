// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.core.particles;

/** The data of one particle emission. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
