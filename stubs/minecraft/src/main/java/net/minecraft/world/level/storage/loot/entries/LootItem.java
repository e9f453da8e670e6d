// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

/** An entry that drops one item, chosen by weight among its pool's entries. */
public class LootItem extends LootPoolEntryContainer {
    public static final MapCodec<LootItem> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BuiltInRegistries.ITEM.holderByNameCodec().fieldOf("name").forGetter(LootItem::item),
            Codec.INT.optionalFieldOf("weight", 1).forGetter(LootItem::weight)
    ).apply(i, LootItem::new));

    private final Holder<Item> item;
    private final int weight;

    LootItem(Holder<Item> item, int weight) {
        this.item = item;
        this.weight = weight;
    }

    public Holder<Item> item() {
        return item;
    }

    public int weight() {
        return weight;
    }
}
