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

    public static boolean tryRebuildTabContents(FeatureFlagSet enabledFeatures, boolean hasPermissions,
            HolderLookup.Provider holders) {
        if (CACHED_PARAMETERS != null && !CACHED_PARAMETERS.needsUpdate(enabledFeatures, hasPermissions, holders)) {
            return false;
        }
        CACHED_PARAMETERS = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, holders);
        CreativeModeTab.ItemDisplayParameters parameters = CACHED_PARAMETERS;
        BuiltInRegistries.CREATIVE_MODE_TAB.stream().forEach(tab -> tab.buildContents(parameters));
        return true;
    }

    public static CreativeModeTab.@Nullable ItemDisplayParameters cachedParameters() {
        return CACHED_PARAMETERS;
    }

    public static java.util.List<CreativeModeTab> allTabs() {
        return BuiltInRegistries.CREATIVE_MODE_TAB.stream().filter(CreativeModeTab::shouldDisplay).toList();
    }
}
