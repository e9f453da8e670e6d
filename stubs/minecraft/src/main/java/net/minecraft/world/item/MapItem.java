// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item;

/** A map item; the map id and decorations live in its components. */
public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }
}
