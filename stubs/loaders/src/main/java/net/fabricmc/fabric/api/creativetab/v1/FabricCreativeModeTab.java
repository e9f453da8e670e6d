// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;

/** Builders for mod creative tabs (placed by the game, so row and column do not matter). */
public final class FabricCreativeModeTab {
    private FabricCreativeModeTab() {
    }

    public static CreativeModeTab.Builder builder() {
        return CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0);
    }
}
