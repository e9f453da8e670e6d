// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes: one distinct instance per kind, with volume and pitch. */
public class SoundType {
    /**
     * Each constant uses volume 1.0 and pitch 1.0, and its five events are built from its name,
     * such as block.stone.break for STONE; Minecraft passes its registered sound event constants
     * instead.
     */
    public static final SoundType EMPTY = new SoundType("empty", 1.0F, 1.0F);
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType ANCIENT_DEBRIS = new SoundType("ancient_debris", 1.0F, 1.0F);
    public static final SoundType ANVIL = new SoundType("anvil", 1.0F, 1.0F);
    public static final SoundType AZALEA = new SoundType("azalea", 1.0F, 1.0F);
    public static final SoundType AZALEA_LEAVES = new SoundType("azalea_leaves", 1.0F, 1.0F);
    public static final SoundType BAMBOO = new SoundType("bamboo", 1.0F, 1.0F);
    public static final SoundType BAMBOO_SAPLING = new SoundType("bamboo_sapling", 1.0F, 1.0F);
    public static final SoundType BAMBOO_WOOD = new SoundType("bamboo_wood", 1.0F, 1.0F);
    public static final SoundType BAMBOO_WOOD_HANGING_SIGN = new SoundType("bamboo_wood_hanging_sign", 1.0F, 1.0F);
    public static final SoundType BASALT = new SoundType("basalt", 1.0F, 1.0F);
    public static final SoundType BIG_DRIPLEAF = new SoundType("big_dripleaf", 1.0F, 1.0F);
    public static final SoundType CACTUS_FLOWER = new SoundType("cactus_flower", 1.0F, 1.0F);
    public static final SoundType CALCITE = new SoundType("calcite", 1.0F, 1.0F);
    public static final SoundType CAVE_VINES = new SoundType("cave_vines", 1.0F, 1.0F);
    public static final SoundType CHAIN = new SoundType("chain", 1.0F, 1.0F);
    public static final SoundType CHERRY_LEAVES = new SoundType("cherry_leaves", 1.0F, 1.0F);
    public static final SoundType CHERRY_SAPLING = new SoundType("cherry_sapling", 1.0F, 1.0F);
    public static final SoundType CHERRY_WOOD = new SoundType("cherry_wood", 1.0F, 1.0F);
    public static final SoundType CHERRY_WOOD_HANGING_SIGN = new SoundType("cherry_wood_hanging_sign", 1.0F, 1.0F);
    public static final SoundType CHISELED_BOOKSHELF = new SoundType("chiseled_bookshelf", 1.0F, 1.0F);
    public static final SoundType COPPER = new SoundType("copper", 1.0F, 1.0F);
    public static final SoundType COPPER_BULB = new SoundType("copper_bulb", 1.0F, 1.0F);
    public static final SoundType COPPER_GOLEM_STATUE = new SoundType("copper_golem_statue", 1.0F, 1.0F);
    public static final SoundType COPPER_GRATE = new SoundType("copper_grate", 1.0F, 1.0F);
    public static final SoundType CORAL_BLOCK = new SoundType("coral_block", 1.0F, 1.0F);
    public static final SoundType CREAKING_HEART = new SoundType("creaking_heart", 1.0F, 1.0F);
    public static final SoundType CROP = new SoundType("crop", 1.0F, 1.0F);
    public static final SoundType DRIPSTONE_BLOCK = new SoundType("dripstone_block", 1.0F, 1.0F);
    public static final SoundType FLOWERING_AZALEA = new SoundType("flowering_azalea", 1.0F, 1.0F);
    public static final SoundType FROGLIGHT = new SoundType("froglight", 1.0F, 1.0F);
    public static final SoundType FROGSPAWN = new SoundType("frogspawn", 1.0F, 1.0F);
    public static final SoundType FUNGUS = new SoundType("fungus", 1.0F, 1.0F);
    public static final SoundType GLASS = new SoundType("glass", 1.0F, 1.0F);
    public static final SoundType GLOW_LICHEN = new SoundType("glow_lichen", 1.0F, 1.0F);
    public static final SoundType GRASS = new SoundType("grass", 1.0F, 1.0F);
    public static final SoundType GRAVEL = new SoundType("gravel", 1.0F, 1.0F);
    public static final SoundType HANGING_ROOTS = new SoundType("hanging_roots", 1.0F, 1.0F);
    public static final SoundType HANGING_SIGN = new SoundType("hanging_sign", 1.0F, 1.0F);
    public static final SoundType HARD_CROP = new SoundType("hard_crop", 1.0F, 1.0F);
    public static final SoundType HEAVY_CORE = new SoundType("heavy_core", 1.0F, 1.0F);
    public static final SoundType HONEY_BLOCK = new SoundType("honey_block", 1.0F, 1.0F);
    public static final SoundType IRON = new SoundType("iron", 1.0F, 1.0F);
    public static final SoundType LADDER = new SoundType("ladder", 1.0F, 1.0F);
    public static final SoundType LANTERN = new SoundType("lantern", 1.0F, 1.0F);
    public static final SoundType LEAF_LITTER = new SoundType("leaf_litter", 1.0F, 1.0F);
    public static final SoundType LILY_PAD = new SoundType("lily_pad", 1.0F, 1.0F);
    public static final SoundType MANGROVE_ROOTS = new SoundType("mangrove_roots", 1.0F, 1.0F);
    public static final SoundType METAL = new SoundType("metal", 1.0F, 1.0F);
    public static final SoundType MOSS = new SoundType("moss", 1.0F, 1.0F);
    public static final SoundType MOSS_CARPET = new SoundType("moss_carpet", 1.0F, 1.0F);
    public static final SoundType MUD = new SoundType("mud", 1.0F, 1.0F);
    public static final SoundType MUDDY_MANGROVE_ROOTS = new SoundType("muddy_mangrove_roots", 1.0F, 1.0F);
    public static final SoundType NETHERITE_BLOCK = new SoundType("netherite_block", 1.0F, 1.0F);
    public static final SoundType NETHERRACK = new SoundType("netherrack", 1.0F, 1.0F);
    public static final SoundType NETHER_GOLD_ORE = new SoundType("nether_gold_ore", 1.0F, 1.0F);
    public static final SoundType NETHER_ORE = new SoundType("nether_ore", 1.0F, 1.0F);
    public static final SoundType NETHER_SPROUTS = new SoundType("nether_sprouts", 1.0F, 1.0F);
    public static final SoundType NETHER_WART = new SoundType("nether_wart", 1.0F, 1.0F);
    public static final SoundType NETHER_WOOD = new SoundType("nether_wood", 1.0F, 1.0F);
    public static final SoundType NETHER_WOOD_HANGING_SIGN = new SoundType("nether_wood_hanging_sign", 1.0F, 1.0F);
    public static final SoundType NYLIUM = new SoundType("nylium", 1.0F, 1.0F);
    public static final SoundType PINK_PETALS = new SoundType("pink_petals", 1.0F, 1.0F);
    public static final SoundType POPLAR_LEAVES = new SoundType("poplar_leaves", 1.0F, 1.0F);
    public static final SoundType POWDER_SNOW = new SoundType("powder_snow", 1.0F, 1.0F);
    public static final SoundType RED_SHRUB = new SoundType("red_shrub", 1.0F, 1.0F);
    public static final SoundType ROOTED_DIRT = new SoundType("rooted_dirt", 1.0F, 1.0F);
    public static final SoundType ROOTS = new SoundType("roots", 1.0F, 1.0F);
    public static final SoundType SAND = new SoundType("sand", 1.0F, 1.0F);
    public static final SoundType SCAFFOLDING = new SoundType("scaffolding", 1.0F, 1.0F);
    public static final SoundType SCULK = new SoundType("sculk", 1.0F, 1.0F);
    public static final SoundType SCULK_VEIN = new SoundType("sculk_vein", 1.0F, 1.0F);
    public static final SoundType SHELF = new SoundType("shelf", 1.0F, 1.0F);
    public static final SoundType SHELF_MUSHROOM = new SoundType("shelf_mushroom", 1.0F, 1.0F);
    public static final SoundType SHROOMLIGHT = new SoundType("shroomlight", 1.0F, 1.0F);
    public static final SoundType SLIME_BLOCK = new SoundType("slime_block", 1.0F, 1.0F);
    public static final SoundType SMALL_DRIPLEAF = new SoundType("small_dripleaf", 1.0F, 1.0F);
    public static final SoundType SNOW = new SoundType("snow", 1.0F, 1.0F);
    public static final SoundType SOUL_SAND = new SoundType("soul_sand", 1.0F, 1.0F);
    public static final SoundType SOUL_SOIL = new SoundType("soul_soil", 1.0F, 1.0F);
    public static final SoundType SPAWNER = new SoundType("spawner", 1.0F, 1.0F);
    public static final SoundType SPORE_BLOSSOM = new SoundType("spore_blossom", 1.0F, 1.0F);
    public static final SoundType STEM = new SoundType("stem", 1.0F, 1.0F);
    public static final SoundType STRAW_BED = new SoundType("straw_bed", 1.0F, 1.0F);
    public static final SoundType SUSPICIOUS_GRAVEL = new SoundType("suspicious_gravel", 1.0F, 1.0F);
    public static final SoundType SUSPICIOUS_SAND = new SoundType("suspicious_sand", 1.0F, 1.0F);
    public static final SoundType SWEET_BERRY_BUSH = new SoundType("sweet_berry_bush", 1.0F, 1.0F);
    public static final SoundType TRIAL_SPAWNER = new SoundType("trial_spawner", 1.0F, 1.0F);
    public static final SoundType TWISTING_VINES = new SoundType("twisting_vines", 1.0F, 1.0F);
    public static final SoundType VAULT = new SoundType("vault", 1.0F, 1.0F);
    public static final SoundType VINE = new SoundType("vine", 1.0F, 1.0F);
    public static final SoundType WART_BLOCK = new SoundType("wart_block", 1.0F, 1.0F);
    public static final SoundType WEEPING_VINES = new SoundType("weeping_vines", 1.0F, 1.0F);
    public static final SoundType WET_GRASS = new SoundType("wet_grass", 1.0F, 1.0F);
    public static final SoundType WET_SPONGE = new SoundType("wet_sponge", 1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType("wood", 1.0F, 1.0F);
    public static final SoundType WOOL = new SoundType("wool", 1.0F, 1.0F);

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    private SoundType(String name, float volume, float pitch) {
        this(volume, pitch, event(name, "break"), event(name, "step"), event(name, "place"),
                event(name, "hit"), event(name, "fall"));
    }

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound,
                     SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /**
     * Each call makes a new event object for the id, not the one held in the game's sound
     * registry.
     */
    private static SoundEvent event(String name, String kind) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + name + "." + kind));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    /**
     * Only the break and hit events have getters here; Minecraft's SoundType also exposes the
     * step, place and fall sounds, which this stub stores but never returns.
     */
    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }
}
