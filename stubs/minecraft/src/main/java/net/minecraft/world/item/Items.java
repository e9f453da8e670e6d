// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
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

    static {
        // The sixteen dyes (minecraft:red_dye and so on), each carrying its color; the game's data
        // lists them in the tag data/minecraft/tags/item/dyes.json.
        for (DyeColor color : DyeColor.values()) {
            item(color.getName() + "_dye", new Item.Properties().component(DataComponents.DYE, color));
        }
    }

    private Items() {
    }

    private static Item item(String name, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
    }
}
