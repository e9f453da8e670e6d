/*
 * Creates one MaterialItem for each CraftingMaterial in its static block, giving uncommon rarity
 * to materials marked rare. The items can be looked up by material. bootstrap has an empty body;
 * calling it forces this initialisation.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/**
 * Gegenstände für Baustoffe.
 */
public final class ContentMaterials {

    private static final Map<CraftingMaterial, RegHolder<MaterialItem>> ITEMS =
        new EnumMap<>(CraftingMaterial.class);

    static {
        for (CraftingMaterial material : CraftingMaterial.values()) {
            // Rare materials get UNCOMMON rarity; the others keep the default properties.
            ITEMS.put(material, PropwashRegistries.item(material.key(), MaterialItem::new,
                p -> material.rare() ? p.rarity(net.minecraft.world.item.Rarity.UNCOMMON) : p));
        }
    }

    private ContentMaterials() {
    }

    static void bootstrap() {
    }

    public static Map<CraftingMaterial, RegHolder<MaterialItem>> items() {
        return Collections.unmodifiableMap(ITEMS);
    }

    public static RegHolder<MaterialItem> item(CraftingMaterial material) {
        // The static block fills the EnumMap for every constant, so any non-null material has a
        // holder.
        return ITEMS.get(material);
    }

    /** Einzelner Baustoff-Stapel. */
    public static ItemStack stack(CraftingMaterial material) {
        // The stack holds a single item.
        return new ItemStack(item(material).get());
    }
}
