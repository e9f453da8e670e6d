// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** An entry that drops nothing; its weight makes the pool's other entries rarer. */
public class EmptyLootItem extends LootPoolEntryContainer {
    public static final MapCodec<EmptyLootItem> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.optionalFieldOf("weight", 1).forGetter(EmptyLootItem::weight)
    ).apply(i, EmptyLootItem::new));

    private final int weight;

    EmptyLootItem(int weight) {
        this.weight = weight;
    }

    public int weight() {
        return weight;
    }
}
