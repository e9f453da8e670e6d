// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * Names block tags in the default namespace. Each constant is only a key built by bind; which
 * blocks it holds comes from the tag files that TagLoader binds into the block registry.
 */
public final class BlockTags {
    public static final TagKey<Block> ALL_SIGNS = bind("all_signs");
    public static final TagKey<Block> ANVIL = bind("anvil");
    public static final TagKey<Block> BANNERS = bind("banners");
    public static final TagKey<Block> BARS = bind("bars");
    public static final TagKey<Block> BASE_STONE_NETHER = bind("base_stone_nether");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = bind("base_stone_overworld");
    public static final TagKey<Block> BEDS = bind("beds");
    public static final TagKey<Block> CAULDRONS = bind("cauldrons");
    public static final TagKey<Block> CAVE_VINES = bind("cave_vines");
    public static final TagKey<Block> CHAINS = bind("chains");
    public static final TagKey<Block> CONCRETE = bind("concrete");
    public static final TagKey<Block> CONCRETE_POWDERS = bind("concrete_powders");
    public static final TagKey<Block> CONCRETE_SLABS = bind("concrete_slabs");
    public static final TagKey<Block> CONCRETE_STAIRS = bind("concrete_stairs");
    public static final TagKey<Block> CORAL_BLOCKS = bind("coral_blocks");
    public static final TagKey<Block> CORAL_PLANTS = bind("coral_plants");
    public static final TagKey<Block> CROPS = bind("crops");
    public static final TagKey<Block> DIRT = bind("dirt");
    public static final TagKey<Block> FENCE_GATES = bind("fence_gates");
    public static final TagKey<Block> FIRE = bind("fire");
    public static final TagKey<Block> FLOWERS = bind("flowers");
    public static final TagKey<Block> ICE = bind("ice");
    public static final TagKey<Block> IMPERMEABLE = bind("impermeable");
    public static final TagKey<Block> LEAVES = bind("leaves");
    public static final TagKey<Block> LOGS = bind("logs");
    public static final TagKey<Block> NYLIUM = bind("nylium");
    public static final TagKey<Block> PLANKS = bind("planks");
    public static final TagKey<Block> RAILS = bind("rails");
    public static final TagKey<Block> REPLACEABLE_BY_TREES = bind("replaceable_by_trees");
    public static final TagKey<Block> SAND = bind("sand");
    public static final TagKey<Block> SAPLINGS = bind("saplings");
    public static final TagKey<Block> SNOW = bind("snow");
    public static final TagKey<Block> SUBSTRATE_OVERWORLD = bind("substrate_overworld");
    public static final TagKey<Block> TERRACOTTA = bind("terracotta");
    public static final TagKey<Block> WOODEN_DOORS = bind("wooden_doors");
    public static final TagKey<Block> WOODEN_FENCES = bind("wooden_fences");
    public static final TagKey<Block> WOODEN_SHELVES = bind("wooden_shelves");
    public static final TagKey<Block> WOODEN_SLABS = bind("wooden_slabs");
    public static final TagKey<Block> WOODEN_STAIRS = bind("wooden_stairs");
    public static final TagKey<Block> WOODEN_TRAPDOORS = bind("wooden_trapdoors");
    public static final TagKey<Block> WOOL = bind("wool");
    public static final TagKey<Block> WOOL_CARPETS = bind("wool_carpets");
    public static final TagKey<Block> WOOL_SLABS = bind("wool_slabs");
    public static final TagKey<Block> WOOL_STAIRS = bind("wool_stairs");

    private BlockTags() {
    }

    private static TagKey<Block> bind(String name) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
    }
}
