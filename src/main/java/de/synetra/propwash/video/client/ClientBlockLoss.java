/*
 * Turns a world cell into the propagation medium that the obstruction tracer walks, and into the
 * reflectivity that multipath reads. medium reads the block state from the bound level, reusing
 * the last chunk lookup. It returns AIR without classifying when no level is bound, the height is
 * out of range, the chunk is not loaded, the section is empty or the block is air. Otherwise
 * classify builds the medium once per state and caches it. classify combines the fluid, a material
 * picked from tags and sound types, and the block's outline shape. bind must run before medium can
 * return anything but AIR.
 */
package de.synetra.propwash.video.client;

import de.synetra.propwash.relay.SignalRepeaterBlock;
import de.synetra.propwash.video.Multipath;
import de.synetra.propwash.video.link.Medium;
import de.synetra.propwash.video.link.ObstructionTracer;
import de.synetra.propwash.video.link.RfMaterial;

import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Maps blocks to propagation materials for the client-side control-link attenuation scan.
 *
 * <p>It classifies the real block shape, reflectivity keeps the legacy block table. Media are cached by reference to the immutable
 * {@link BlockState}; the chunk lookup is reused while consecutive cells stay in the same chunk.
 */
final class ClientBlockLoss implements ObstructionTracer.World, Multipath.Reflectivity {
    /** Legacy attenuation of a full block. */
    static final double LEGACY_SOLID_DB = 7.0;
    /**
     * Divided by LEGACY_SOLID_DB in legacyReflectivity, this gives 3.5 / 7.0 = 0.5 for liquids.
     */
    static final double LEGACY_LIQUID_DB = 3.5;
    /**
     * Gives 1.2 / 7.0 ≈ 0.171, the lowest reflectivity of any non-air block.
     */
    static final double LEGACY_FOLIAGE_DB = 1.2;
    /**
     * Gives 1.5 / 7.0 ≈ 0.214 for other non-occluding blocks such as torches or flowers.
     */
    static final double LEGACY_THIN_DB = 1.5;

    /**
     * Built from an identifier in the default namespace, so it only matches blocks that the loaded
     * tag data lists under that name.
     */
    private static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("ores"));
    /**
     * Sound sets serve as a fallback where tags do not cover a block. material tests them in a
     * fixed order, so a set only decides after every earlier check has failed. This one leads to
     * METAL.
     */
    private static final Set<SoundType> METAL_SOUNDS = Set.of(
            SoundType.METAL, SoundType.COPPER, SoundType.COPPER_BULB, SoundType.NETHERITE_BLOCK, SoundType.ANVIL,
            SoundType.LANTERN, SoundType.HEAVY_CORE, SoundType.VAULT, SoundType.TRIAL_SPAWNER, SoundType.SPAWNER,
            SoundType.IRON, SoundType.COPPER_GOLEM_STATUE);
    /**
     * Leads to TIMBER, which is checked only after the earth, sand and watery checks.
     */
    private static final Set<SoundType> WOOD_SOUNDS = Set.of(
            SoundType.WOOD, SoundType.CHERRY_WOOD, SoundType.BAMBOO_WOOD, SoundType.NETHER_WOOD,
            SoundType.HANGING_SIGN, SoundType.NETHER_WOOD_HANGING_SIGN, SoundType.BAMBOO_WOOD_HANGING_SIGN,
            SoundType.CHERRY_WOOD_HANGING_SIGN, SoundType.CHISELED_BOOKSHELF, SoundType.SHELF, SoundType.LADDER,
            SoundType.SCAFFOLDING, SoundType.BAMBOO, SoundType.STEM);
    /**
     * Leads to PLANT, the last check before the masonry default.
     */
    private static final Set<SoundType> PLANT_SOUNDS = Set.of(
            SoundType.GRASS, SoundType.WET_GRASS, SoundType.CROP, SoundType.HARD_CROP, SoundType.VINE,
            SoundType.SWEET_BERRY_BUSH, SoundType.BAMBOO_SAPLING, SoundType.AZALEA, SoundType.FLOWERING_AZALEA,
            SoundType.CAVE_VINES, SoundType.SPORE_BLOSSOM, SoundType.PINK_PETALS, SoundType.LEAF_LITTER,
            SoundType.MOSS_CARPET, SoundType.BIG_DRIPLEAF, SoundType.SMALL_DRIPLEAF, SoundType.HANGING_ROOTS,
            SoundType.ROOTS, SoundType.NETHER_SPROUTS, SoundType.FUNGUS, SoundType.WEEPING_VINES,
            SoundType.TWISTING_VINES, SoundType.LILY_PAD, SoundType.CACTUS_FLOWER, SoundType.GLOW_LICHEN,
            SoundType.CHERRY_SAPLING, SoundType.NETHER_WART, SoundType.SCULK_VEIN, SoundType.RED_SHRUB,
            SoundType.SHELF_MUSHROOM);
    /**
     * Leaf sounds that are checked together with the leaves tag, so these blocks become FOLIAGE.
     */
    private static final Set<SoundType> LEAF_SOUNDS = Set.of(
            SoundType.AZALEA_LEAVES, SoundType.CHERRY_LEAVES, SoundType.POPLAR_LEAVES);
    /**
     * Leads to EARTH, for nether and cave blocks that the stone and substrate tags miss.
     */
    private static final Set<SoundType> EARTH_SOUNDS = Set.of(
            SoundType.GRAVEL, SoundType.ROOTED_DIRT, SoundType.MUD, SoundType.SOUL_SOIL, SoundType.NYLIUM,
            SoundType.NETHERRACK, SoundType.BASALT, SoundType.SUSPICIOUS_GRAVEL, SoundType.MOSS, SoundType.SCULK,
            SoundType.DRIPSTONE_BLOCK, SoundType.CALCITE, SoundType.NETHER_ORE, SoundType.NETHER_GOLD_ORE,
            SoundType.ANCIENT_DEBRIS, SoundType.MANGROVE_ROOTS, SoundType.MUDDY_MANGROVE_ROOTS);
    /**
     * Leads to SAND, together with the sand and concrete powder tags.
     */
    private static final Set<SoundType> SAND_SOUNDS = Set.of(
            SoundType.SAND, SoundType.SUSPICIOUS_SAND, SoundType.SOUL_SAND);
    /**
     * Leads to CLOTH, for blocks that are not in any wool, bed or banner tag.
     */
    private static final Set<SoundType> CLOTH_SOUNDS = Set.of(SoundType.WOOL, SoundType.STRAW_BED);
    /**
     * Wet or soft blocks that classify as WATER even though they hold no fluid.
     */
    private static final Set<SoundType> WATERY_SOUNDS = Set.of(
            SoundType.SLIME_BLOCK, SoundType.HONEY_BLOCK, SoundType.WET_SPONGE, SoundType.FROGSPAWN,
            SoundType.CORAL_BLOCK, SoundType.WART_BLOCK, SoundType.SHROOMLIGHT, SoundType.FROGLIGHT,
            SoundType.CREAKING_HEART);

    /**
     * Also holds AIR results for states that classify to air. It grows by one entry per distinct
     * state seen, and only bind clears it, on a level change.
     */
    private final Reference2ObjectOpenHashMap<BlockState, Medium> cache = new Reference2ObjectOpenHashMap<>();
    private @Nullable Level level;
    private @Nullable LevelChunk chunk;
    /**
     * x >> 4 for any int lies between -2^27 and 2^27 - 1, so MIN_VALUE never equals a real chunk
     * coordinate and forces a fetch on the first cell.
     */
    private int chunkX = Integer.MIN_VALUE;
    private int chunkZ = Integer.MIN_VALUE;

    /** Binds to a level; a level change drops every cached medium. */
    void bind(@Nullable Level level) {
        // Compared by identity: binding the same level again keeps the cache.
        if (level != this.level) {
            this.level = level;
            cache.clear();
        }
        // Runs even for the same level, because the held chunk may have been unloaded or replaced
        // since the last scan.
        forgetChunk();
    }

    /** Forgets the cached chunk lookup, so the next cell fetches its chunk again. */
    void forgetChunk() {
        chunk = null;
        chunkX = Integer.MIN_VALUE;
        chunkZ = Integer.MIN_VALUE;
    }

    @Override
    public Medium medium(int x, int y, int z) {
        Level current = level;
        // Both bounds are inclusive, so a cell at getMaxY is still read.
        if (current == null || y < current.getMinY() || y > current.getMaxY()) {
            return Medium.AIR;
        }
        // The arithmetic shift floors, so x = -1 falls into chunk -1, while x / 16 would give
        // chunk 0.
        int cx = x >> 4;
        int cz = z >> 4;
        if (cx != chunkX || cz != chunkZ) {
            // getChunkNow does not load anything. A null result is remembered too, so every later
            // cell in the same unloaded chunk returns AIR without fetching again.
            chunk = current.getChunkSource().getChunkNow(cx, cz);
            chunkX = cx;
            chunkZ = cz;
        }
        LevelChunk c = chunk;
        if (c == null) {
            return Medium.AIR;
        }
        // A y value inside the level's range should map to a valid section index, but the bounds
        // check still keeps an index outside the chunk's array from throwing.
        int index = current.getSectionIndex(y);
        LevelChunkSection[] sections = c.getSections();
        if (index < 0 || index >= sections.length) {
            return Medium.AIR;
        }
        LevelChunkSection section = sections[index];
        // Skips the palette lookup for sections that hold only air, which are common high above
        // the ground.
        if (section.hasOnlyAir()) {
            return Medium.AIR;
        }
        // The & 15 mask matches the floored chunk index: x = -1 gives local 15 in chunk -1.
        BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
        if (state.isAir()) {
            return Medium.AIR;
        }
        // The cache is keyed by state reference, so a hit costs one identity hash lookup and no
        // tag tests.
        Medium cached = cache.get(state);
        if (cached != null) {
            return cached;
        }
        Medium created = classify(state);
        cache.put(state, created);
        return created;
    }

    @Override
    public double reflectivity(int x, int y, int z) {
        // Goes through medium, so it shares that method's chunk lookup and cache.
        return medium(x, y, z).reflectivity();
    }

    /** Builds a block's propagation medium, or the {@link Medium#AIR} sentinel if the signal passes it freely. */
    static Medium classify(BlockState state) {
        if (state.isAir()) {
            return Medium.AIR;
        }
        // Computed once up front, so each returned medium carries the same value whichever branch
        // builds it.
        var reflectivity = legacyReflectivity(state);
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            // Checked before material and shape, so a waterlogged stair becomes a whole-cell WATER
            // medium without boxes.
            if (fluid.is(FluidTags.WATER)) {
                return new Medium(RfMaterial.WATER, null, reflectivity);
            }
            if (fluid.is(FluidTags.LAVA)) {
                // Lava is treated as EARTH. Any other fluid falls through to the block's own
                // material.
                return new Medium(RfMaterial.EARTH, null, reflectivity);
            }
        }
        RfMaterial material = material(state);
        // Returns before the shape query, so pass-through blocks never get a shape lookup.
        if (material == RfMaterial.AIR) {
            return Medium.AIR;
        }
        VoxelShape shape;
        try {
            // The shape is taken with an empty getter at the origin, as if the block stood alone.
            // A block whose shape code fails without a real world falls back to a full-cell
            // medium.
            shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException ignored) {
            return new Medium(material, null, reflectivity);
        }
        // A block with an empty outline is treated as air, whatever material it has.
        if (shape.isEmpty()) {
            return Medium.AIR;
        }
        if (Block.isShapeFullBlock(shape)) {
            // A null box array tells the consumer that the whole cell is filled.
            return new Medium(material, null, reflectivity);
        }
        // Each box takes six doubles, min x, y, z and then max x, y, z, in cell-local units. A
        // bottom slab gives one box: 0, 0, 0, 1, 0.5, 1.
        List<AABB> boxes = shape.toAabbs();
        double[] flat = new double[boxes.size() * 6];
        int i = 0;
        for (AABB box : boxes) {
            flat[i++] = box.minX;
            flat[i++] = box.minY;
            flat[i++] = box.minZ;
            flat[i++] = box.maxX;
            flat[i++] = box.maxY;
            flat[i++] = box.maxZ;
        }
        return new Medium(material, flat, reflectivity);
    }

    /** Picks the RF material from block tags and sound type; blocks the signal ignores map to {@link RfMaterial#AIR}. */
    static RfMaterial material(BlockState state) {
        // Technical blocks and the mod's own repeaters let the signal pass. This check comes
        // first, so their sound types never matter.
        if (state.is(Blocks.BARRIER)
                || state.is(Blocks.LIGHT)
                || state.is(Blocks.STRUCTURE_VOID)
                || state.getBlock() instanceof SignalRepeaterBlock) {
            return RfMaterial.AIR;
        }
        // The first matching check wins. A cactus returns TRUNK here and never reaches the PLANT
        // check, and a coral block reaches WATER only because none of the earlier checks matched
        // it.
        SoundType sound = state.getSoundType();
        if (state.is(BlockTags.LEAVES) || LEAF_SOUNDS.contains(sound)) {
            return RfMaterial.FOLIAGE;
        }
        if (state.is(BlockTags.LOGS) || state.is(Blocks.CACTUS) || state.is(Blocks.MUSHROOM_STEM)) {
            return RfMaterial.TRUNK;
        }
        if (state.is(BlockTags.ICE)) {
            return RfMaterial.ICE;
        }
        if (state.is(BlockTags.SNOW) || sound == SoundType.SNOW || sound == SoundType.POWDER_SNOW) {
            return RfMaterial.SNOW;
        }
        if (state.is(BlockTags.IMPERMEABLE) || sound == SoundType.GLASS) {
            return RfMaterial.GLASS;
        }
        if (state.is(BlockTags.BARS) || state.is(BlockTags.CHAINS)
                || sound == SoundType.COPPER_GRATE || sound == SoundType.CHAIN) {
            return RfMaterial.METAL_MESH;
        }
        if (METAL_SOUNDS.contains(sound)
                || state.is(BlockTags.ANVIL) || state.is(BlockTags.RAILS) || state.is(BlockTags.CAULDRONS)) {
            return RfMaterial.METAL;
        }
        if (state.is(BlockTags.WOOL) || state.is(BlockTags.WOOL_CARPETS) || state.is(BlockTags.WOOL_SLABS)
                || state.is(BlockTags.WOOL_STAIRS) || state.is(BlockTags.BEDS) || state.is(BlockTags.BANNERS)
                || CLOTH_SOUNDS.contains(sound)) {
            return RfMaterial.CLOTH;
        }
        if (state.is(BlockTags.CONCRETE) || state.is(BlockTags.CONCRETE_SLABS)
                || state.is(BlockTags.CONCRETE_STAIRS)) {
            return RfMaterial.CONCRETE;
        }
        if (state.is(BlockTags.SAND) || state.is(BlockTags.CONCRETE_POWDERS) || SAND_SOUNDS.contains(sound)) {
            return RfMaterial.SAND;
        }
        if (WATERY_SOUNDS.contains(sound) || state.is(BlockTags.CORAL_BLOCKS)) {
            return RfMaterial.WATER;
        }
        if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
                || state.is(BlockTags.SUBSTRATE_OVERWORLD) || state.is(BlockTags.NYLIUM)
                || state.is(ORES)
                || state.is(Blocks.CLAY) || state.is(Blocks.BEDROCK)
                || state.is(Blocks.FARMLAND) || state.is(Blocks.DIRT_PATH) || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SANDSTONE) || state.is(Blocks.END_STONE)
                || EARTH_SOUNDS.contains(sound)) {
            return RfMaterial.EARTH;
        }
        if (state.is(BlockTags.PLANKS) || state.is(BlockTags.WOODEN_STAIRS) || state.is(BlockTags.WOODEN_SLABS)
                || state.is(BlockTags.WOODEN_FENCES) || state.is(BlockTags.FENCE_GATES)
                || state.is(BlockTags.WOODEN_DOORS) || state.is(BlockTags.WOODEN_TRAPDOORS)
                || state.is(BlockTags.ALL_SIGNS) || state.is(BlockTags.WOODEN_SHELVES)
                || WOOD_SOUNDS.contains(sound)) {
            return RfMaterial.TIMBER;
        }
        if (state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS) || state.is(BlockTags.CROPS)
                || state.is(BlockTags.REPLACEABLE_BY_TREES) || state.is(BlockTags.CAVE_VINES)
                || state.is(BlockTags.CORAL_PLANTS) || state.is(Blocks.COBWEB)
                || PLANT_SOUNDS.contains(sound)) {
            return RfMaterial.PLANT;
        }
        // Everything else counts as masonry.
        return RfMaterial.MASONRY;
    }

    /**
     * Reflectivity from the legacy loss table, scaled so a solid block gives 1.0: liquids cost less, leaves least, other
     * non-occluding blocks count as thin.
     */
    static double legacyReflectivity(BlockState state) {
        // Air reflects nothing. This matches the early AIR return in classify.
        if (state.isAir()) {
            return 0.0;
        }
        // The liquid branch needs a non-occluding block, so water gives 0.5. Leaves give about
        // 0.171 unless they are non-occluding and waterlogged, in which case the liquid branch
        // takes them first. Stone occludes and gives 1.0, and a torch gives about 0.214.
        var loss = !state.getFluidState().isEmpty() && !state.canOcclude()
                ? LEGACY_LIQUID_DB
                : state.is(BlockTags.LEAVES)
                        ? LEGACY_FOLIAGE_DB
                        : state.canOcclude()
                                ? LEGACY_SOLID_DB
                                : LEGACY_THIN_DB;
        // The cap keeps the result within 0 to 1 whatever the table constants hold.
        return Math.min(1.0, loss / LEGACY_SOLID_DB);
    }
}
