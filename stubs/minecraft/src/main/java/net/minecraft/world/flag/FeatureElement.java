// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.flag;

/** Something that exists only when its features are enabled. */
public interface FeatureElement {
    FeatureFlagSet requiredFeatures();
}
