// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The game's items the mod refers to. */
public final class Items {
    public static final Item AIR = item("air", new Item.Properties());
    public static final Item PAPER = item("paper", new Item.Properties());
    public static final Item REDSTONE = item("redstone", new Item.Properties());
    public static final Item NAME_TAG = item("name_tag", new Item.Properties());

    private Items() {
    }

    private static Item item(String name, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
    }
}
