// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item;

import org.jspecify.annotations.Nullable;

/** Holds the parameters the creative tabs were last built with. */
public final class CreativeModeTabs {
    private static CreativeModeTab.@Nullable ItemDisplayParameters CACHED_PARAMETERS;

    private CreativeModeTabs() {
    }

    public static CreativeModeTab.@Nullable ItemDisplayParameters cachedParameters() {
        return CACHED_PARAMETERS;
    }
}
