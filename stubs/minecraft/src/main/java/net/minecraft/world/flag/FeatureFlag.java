// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.flag;

/** One toggleable game feature. */
public record FeatureFlag(String name) {
}
