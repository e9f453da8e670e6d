// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/** The game's own blocks that the mod names, registered under their vanilla ids. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(props("air").air().noCollision().replaceable()));
    public static final Block STONE = register("stone", new Block(props("stone").strength(1.5F, 6.0F)));
    public static final Block GRANITE = register("granite", new Block(props("granite").strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(props("cobblestone").strength(2.0F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(props("dirt").strength(0.5F).sound(SoundType.GRAVEL)));
    /**
     * No random ticks and no snowy property here; the game's grass block has both, and spreads or
     * decays through its ticks.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(props("grass_block").strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(props("dirt_path").strength(0.65F).sound(SoundType.GRASS)));
    /**
     * This is a plain Block, so its states carry no moisture; the game's farmland keeps moisture
     * from 0 to 7.
     */
    public static final Block FARMLAND = register("farmland", new Block(props("farmland").strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block CLAY = register("clay", new Block(props("clay").strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block SAND = register("sand", new Block(props("sand").strength(0.5F).sound(SoundType.SAND)));
    public static final Block SANDSTONE = register("sandstone", new Block(props("sandstone").strength(0.8F)));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(props("red_sandstone").strength(0.8F)));
    public static final Block GRAVEL = register("gravel", new Block(props("gravel").strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", new Block(props("suspicious_gravel").strength(0.25F).sound(SoundType.SUSPICIOUS_GRAVEL)));
    public static final Block BEDROCK = register("bedrock", new Block(props("bedrock").strength(-1.0F, 3600000.0F)));
    public static final Block END_STONE = register("end_stone", new Block(props("end_stone").strength(3.0F, 9.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(props("oak_planks").strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * This is a plain Block with no axis property; the game's oak log is a pillar block whose
     * state holds an axis.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(props("oak_log").strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(props("oak_leaves").strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava()));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(props("mushroom_stem").strength(0.2F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block GLASS = register("glass", new Block(props("glass").strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(props("iron_block").strength(5.0F, 6.0F).sound(SoundType.METAL)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, props("water").noCollision().strength(100.0F).replaceable()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, props("lava").noCollision().strength(100.0F).replaceable()));
    public static final Block CACTUS = register("cactus", new CactusBlock(props("cactus").randomTicks().strength(0.4F).sound(SoundType.WOOL)));
    /**
     * This is a plain Block with no facing and no block entity, unlike the game's chest.
     */
    public static final Block CHEST = register("chest", new Block(props("chest").strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block COBWEB = register("cobweb", new Block(props("cobweb").noCollision().strength(4.0F)));
    public static final Block HONEY_BLOCK = register("honey_block", new Block(props("honey_block").speedFactor(0.4F).jumpFactor(0.5F).noOcclusion().sound(SoundType.HONEY_BLOCK)));
    public static final Block SLIME_BLOCK = register("slime_block", new Block(props("slime_block").friction(0.8F).sound(SoundType.SLIME_BLOCK).noOcclusion()));
    public static final Block KELP = register("kelp", new Block(props("kelp").noCollision().randomTicks().instabreak().sound(SoundType.WET_GRASS)));
    public static final Block KELP_PLANT = register("kelp_plant", new Block(props("kelp_plant").noCollision().instabreak().sound(SoundType.WET_GRASS)));
    public static final Block SEAGRASS = register("seagrass", new SeagrassBlock(props("seagrass").replaceable().noCollision().instabreak().sound(SoundType.WET_GRASS)));
    public static final Block TALL_SEAGRASS = register("tall_seagrass", new SeagrassBlock(props("tall_seagrass").replaceable().noCollision().instabreak().sound(SoundType.WET_GRASS)));
    /**
     * This is built as a seagrass block here; the game gives short grass its own class.
     */
    public static final Block SHORT_GRASS = register("short_grass", new SeagrassBlock(props("short_grass").replaceable().noCollision().instabreak().sound(SoundType.GRASS)));
    public static final Block LIGHT = register("light", new Block(props("light").replaceable().strength(-1.0F, 3600000.8F).noOcclusion().noCollision()));
    public static final Block BARRIER = register("barrier", new Block(props("barrier").strength(-1.0F, 3600000.8F).noOcclusion().noTerrainParticles()));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(props("structure_void").replaceable().noCollision().noTerrainParticles()));
    public static final Block MOSS_CARPET = register("moss_carpet", new Block(props("moss_carpet").strength(0.1F).sound(SoundType.MOSS_CARPET)));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(props("moving_piston").strength(-1.0F).noOcclusion().noTerrainParticles()));
    public static final Block SNOW = register("snow", new SnowLayerBlock(props("snow").replaceable().strength(0.1F).sound(SoundType.SNOW)));
    public static final Block VINE = register("vine", new VineBlock(props("vine").replaceable().noCollision().randomTicks().strength(0.2F).sound(SoundType.VINE)));
    public static final Block TRIPWIRE = register("tripwire", new TripWireBlock(props("tripwire").noCollision()));
    public static final Block BELL = register("bell", new BellBlock(props("bell").strength(5.0F).sound(SoundType.ANVIL)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(props("magma_block").strength(0.5F).lightLevel(state -> 3)));
    /**
     * This is a seagrass block here, with none of the age property or growth of the game's berry
     * bush.
     */
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SeagrassBlock(props("sweet_berry_bush").randomTicks().noCollision().sound(SoundType.SWEET_BERRY_BUSH)));
    public static final Block WITHER_ROSE = register("wither_rose", new SeagrassBlock(props("wither_rose").noCollision().instabreak().sound(SoundType.GRASS)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(props("powder_snow").strength(0.25F).sound(SoundType.POWDER_SNOW).noCollision()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(props("campfire").strength(2.0F).sound(SoundType.WOOD).lightLevel(state -> state.getValue(CampfireBlock.LIT) ? 15 : 0).noOcclusion().ignitedByLava()));
    /**
     * This is a plain Block, without the age property and spreading of the game's fire.
     */
    public static final Block FIRE = register("fire", new Block(props("fire").replaceable().noCollision().instabreak().lightLevel(state -> 15)));
    public static final Block CAVE_AIR = register("cave_air", new Block(props("cave_air").air().noCollision().replaceable()));
    public static final Block VOID_AIR = register("void_air", new Block(props("void_air").air().noCollision().replaceable()));

    private Blocks() {
    }

    private static Properties props(String name) {
        return Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
