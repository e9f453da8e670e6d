// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item.component;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.level.saveddata.maps.MapDecorationType;

/** Marker decorations stored on a map item, by id. */
public record MapDecorations(Map<String, Entry> decorations) {
    public static final MapDecorations EMPTY = new MapDecorations(Map.of());

    public MapDecorations {
        decorations = Map.copyOf(decorations);
    }

    public record Entry(Holder<MapDecorationType> type, double x, double z, float rotation) {
    }
}
