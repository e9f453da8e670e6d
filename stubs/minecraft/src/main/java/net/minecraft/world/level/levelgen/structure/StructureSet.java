// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures that share one placement, each with a weight. */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    public static final Codec<StructureSet> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            StructureSelectionEntry.CODEC.listOf().fieldOf("structures").forGetter(StructureSet::structures),
            StructurePlacement.CODEC.fieldOf("placement").forGetter(StructureSet::placement)
    ).apply(i, StructureSet::new));
    /** A set named by its id; the holder is bound when the registry binds it. */
    public static final Codec<Holder<StructureSet>> CODEC = Identifier.CODEC.xmap(
            id -> Holder.Reference.createStandAlone(new net.minecraft.core.HolderOwner<StructureSet>() { },
                    ResourceKey.create(Registries.STRUCTURE_SET, id)),
            holder -> holder.unwrapKey().orElseThrow().identifier());

    public StructureSet(Holder<Structure> structure, StructurePlacement placement) {
        this(List.of(new StructureSelectionEntry(structure, 1)), placement);
    }

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
        /**
         * Reads only an id, into a standalone reference holding no value; the game's codec also
         * accepts a structure written inline and looks ids up in the registry being loaded.
         */
        private static final Codec<Holder<Structure>> STRUCTURE_CODEC = Identifier.CODEC.xmap(
                id -> Holder.Reference.createStandAlone(new net.minecraft.core.HolderOwner<Structure>() { },
                        ResourceKey.create(Registries.STRUCTURE, id)),
                holder -> holder.unwrapKey().orElseThrow().identifier());

        public static final Codec<StructureSelectionEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                STRUCTURE_CODEC.fieldOf("structure").forGetter(StructureSelectionEntry::structure),
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("weight").forGetter(StructureSelectionEntry::weight)
        ).apply(i, StructureSelectionEntry::new));
    }
}
