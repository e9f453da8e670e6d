// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;
import org.jspecify.annotations.Nullable;

/** Holds the parameters the creative tabs were last built with. */
public final class CreativeModeTabs {
    private static CreativeModeTab.@Nullable ItemDisplayParameters CACHED_PARAMETERS;

    private CreativeModeTabs() {
    }

    public static CreativeModeTab.@Nullable ItemDisplayParameters cachedParameters() {
        return CACHED_PARAMETERS;
    }

    /** Builds every registered tab's contents, unless they were last built with these same parameters; true if built. */
    public static boolean tryRebuildTabContents(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, holders);
        if (parameters.equals(CACHED_PARAMETERS)) {
            return false;
        }
        CACHED_PARAMETERS = parameters;
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(parameters);
        }
        return true;
    }
}
