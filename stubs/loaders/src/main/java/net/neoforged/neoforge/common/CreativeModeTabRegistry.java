// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.CreativeModeTab;

/** The creative tabs in their sorted order, as a host sets it. */
public final class CreativeModeTabRegistry {
    private static final List<CreativeModeTab> SORTED = new ArrayList<>();

    private CreativeModeTabRegistry() {
    }

    public static synchronized List<CreativeModeTab> getSortedCreativeModeTabs() {
        return List.copyOf(SORTED);
    }

    public static synchronized void setSortedCreativeModeTabs(List<CreativeModeTab> tabs) {
        SORTED.clear();
        SORTED.addAll(tabs);
    }
}
