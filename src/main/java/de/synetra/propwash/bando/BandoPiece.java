package de.synetra.propwash.bando;

import de.synetra.propwash.bando.plan.BandoFamily;
import de.synetra.propwash.bando.plan.BandoGenerator;
import de.synetra.propwash.bando.plan.BandoPalettes;
import de.synetra.propwash.bando.plan.BandoPlan;
import de.synetra.propwash.bando.plan.BandoSite;
import de.synetra.propwash.bando.plan.BandoTransform;
import de.synetra.propwash.bando.plan.BandoVariant;
import de.synetra.propwash.bando.plan.LeafDistance;
import de.synetra.propwash.bando.plan.Mat;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.MossyCarpetBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;

/**
 * Structure piece that places a bando from its plan. Only the variant, seed and transform are
 * saved; the plan, the resolved blocks and the site map are derived from them and cached lazily.
 */
public final class BandoPiece extends StructurePiece {
    /**
     * These keys must match the literals written in addAdditionalSaveData, or reloaded pieces fall
     * back to defaults.
     */
    private static final String VARIANT = "Variant";
    private static final String SEED = "Seed";
    private static final String TURNS = "Turns";
    private static final String ORIGIN_X = "OX";
    private static final String ORIGIN_Y = "OY";
    private static final String ORIGIN_Z = "OZ";
    private static final String SIZE_X = "SX";
    private static final String SIZE_Z = "SZ";

    /**
     * How many blocks a foundation or underpin column may run down at most, and how far below the
     * plan's base {@link #shields} still reaches.
     */
    private static final int FILL_DEPTH = 64;

    private final BandoVariant variant;

    private final long seed;

    private final BandoTransform transform;

    /**
     * The full plan. It is never saved; it is regenerated from variant and seed on demand and held
     * softly so it can be dropped under memory pressure.
     */
    private volatile @Nullable SoftReference<BandoPlan> plan;

    /**
     * The palette resolved to block states, built on first use.
     */
    private volatile @Nullable BandoBlocks blocks;

    /**
     * Which columns belong to the site, derived from the plan on first use.
     */
    private volatile boolean @Nullable [] site;

    /**
     * Builds the piece for a freshly planned site placed by the given transform.
     */
    public BandoPiece(BandoPlan plan, BandoTransform transform) {
        super(BandoModule.PIECE.get(), 0, box(plan, transform));
        this.variant = plan.variant();
        this.seed = plan.seed();
        this.transform = transform;
        this.plan = new SoftReference<>(plan);
    }

    /**
     * Rebuilds the piece from disk.
     */
    public BandoPiece(CompoundTag tag) {
        super(BandoModule.PIECE.get(), tag);
        // An unknown or missing variant falls back to BARN, and a missing seed to 0.
        this.variant = BandoVariant.byKey(tag.getStringOr(VARIANT, "")).orElse(BandoVariant.BARN);
        this.seed = tag.getLongOr(SEED, 0L);
        int sizeX = tag.getIntOr(SIZE_X, 0);
        int sizeZ = tag.getIntOr(SIZE_Z, 0);
        // A size of zero or less counts as missing; the plan regenerated here also fills the
        // cache.
        if (sizeX <= 0 || sizeZ <= 0) {
            // Records without a stored footprint are replanned to recover it.
            BandoPlan replanned = BandoGenerator.generate(this.variant, this.seed);
            sizeX = replanned.sizeX();
            sizeZ = replanned.sizeZ();
            this.plan = new SoftReference<>(replanned);
        }
        this.transform = new BandoTransform(tag.getIntOr(ORIGIN_X, 0), tag.getIntOr(ORIGIN_Y, 0), tag.getIntOr(ORIGIN_Z, 0), tag.getIntOr(TURNS, 0), sizeX, sizeZ);
    }

    /**
     * The world box the piece occupies, from the site's box bottom up to the top of the plan.
     */
    public static BoundingBox box(BandoPlan plan, BandoTransform t) {
        // Bounds are inclusive: a width of 9 from origin x 100 covers 100 to 108.
        int bottom = BandoSite.boxBottom(plan);
        return new BoundingBox(
                t.originX(), t.worldY(bottom), t.originZ(),
                t.originX() + t.widthX() - 1, t.worldY(plan.sizeY() - 1), t.originZ() + t.widthZ() - 1);
    }

    /**
     * The kind of site this is.
     */
    public BandoVariant variant() {
        return variant;
    }

    /**
     * The seed the plan and palette are derived from.
     */
    public long seed() {
        return seed;
    }

    /**
     * Where the plan goes into the world.
     */
    public BandoTransform transform() {
        return transform;
    }

    /**
     * The plan, regenerated if the cached one has been dropped.
     */
    public BandoPlan plan() {
        // The volatile field is read once. Concurrent callers may each regenerate, and the last
        // write wins.
        SoftReference<BandoPlan> reference = plan;
        BandoPlan cached = reference == null ? null : reference.get();
        if (cached == null) {
            cached = BandoGenerator.generate(variant, seed);
            plan = new SoftReference<>(cached);
        }
        return cached;
    }

    /**
     * The block states this site uses.
     */
    public BandoBlocks blocks() {
        BandoBlocks resolver = blocks;
        if (resolver == null) {
            // The palette depends on variant, seed and the number of turns.
            resolver = new BandoBlocks(BandoPalettes.pick(variant, seed), transform.turns());
            blocks = resolver;
        }
        return resolver;
    }

    /**
     * Built once from the plan; concurrent first calls may each build it.
     */
    private boolean[] site(BandoPlan p) {
        boolean[] columns = site;
        if (columns == null) {
            columns = BandoSite.siteColumns(p);
            site = columns;
        }
        return columns;
    }

    /**
     * The world coordinates of the loot chest, or null for a plan without one.
     */
    public @Nullable BlockPos chestPos() {
        BandoPlan p = plan();
        if (!p.hasChest()) {
            return null;
        }
        return new BlockPos(transform.worldX(p.chestX(), p.chestZ()), transform.worldY(p.chestY()), transform.worldZ(p.chestX(), p.chestZ()));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // The keys written here are the ones the loading constructor reads.
        tag.putString("Variant", this.variant.key());
        tag.putLong("Seed", this.seed);
        tag.putInt("Turns", this.transform.turns());
        tag.putInt("OX", this.transform.originX());
        tag.putInt("OY", this.transform.originY());
        tag.putInt("OZ", this.transform.originZ());
        tag.putInt("SX", this.transform.sizeX());
        tag.putInt("SZ", this.transform.sizeZ());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox chunkBB, ChunkPos chunkPos, BlockPos referencePos) {
        place(level, chunkBB, random);
    }

    /**
     * Places the part of the plan that falls inside the given area, clears terrain from the open
     * parts of the site, runs foundations down to the ground and places the loot chest.
     *
     * @return how many blocks were set
     */
    public int place(WorldGenLevel level,
                     BoundingBox area,
                     RandomSource random) {
        BandoPlan p = plan();
        BandoBlocks resolver = blocks();
        BandoTransform t = this.transform;
        // Clipped to the overlap of the piece and the area; if they do not overlap the loops never
        // run.
        int minX = Math.max(this.boundingBox.minX(), area.minX());
        int maxX = Math.min(this.boundingBox.maxX(), area.maxX());
        int minZ = Math.max(this.boundingBox.minZ(), area.minZ());
        int maxZ = Math.min(this.boundingBox.maxZ(), area.maxZ());
        int placed = 0;
        // In a worldgen region shape updates are left to post-processing; elsewhere they are
        // applied once everything is placed.
        List<BlockPos> shapes = level instanceof WorldGenRegion ? null : new ArrayList<>();
        List<BlockPos> cut = new ArrayList<>();
        boolean[] site = site(p);
        // Shore sites are never underpinned.
        boolean underpin = p.variant().family().terrain() != BandoFamily.Terrain.SHORE;
        // One mutable cursor reused for every position of the pass.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int wx = minX; wx <= maxX; wx++) {
            for (int wz = minZ; wz <= maxZ; wz++) {
                int x = t.localX(wx, wz);
                int z = t.localZ(wx, wz);
                // Site flags are stored row by row: index z * sizeX + x.
                if (underpin && site[z * p.sizeX() + x]) {
                    placed += underpin(level, p, x, z, area, resolver, pos.set(wx, t.worldY(p.ground()), wz));
                }
                // Lowest load-bearing block of the column; the foundation runs down from below it.
                int bottom = -1;
                for (int y = 0; y < p.sizeY(); y++) {
                    Mat mat = p.mat(x, y, z);
                    // The chest cell is placed at the end, after all blocks and foundations.
                    if (mat == Mat.EMPTY || mat == Mat.CHEST) {
                        continue;
                    }
                    // The bottom is found before the height check so every vertical slice of the
                    // same column agrees on where the foundation starts.
                    if (bottom < 0 && mat.holdsUp() && mat != Mat.YARD) {
                        bottom = y;
                    }
                    int wy = t.worldY(y);
                    if (wy < area.minY() || wy > area.maxY()) {
                        continue;
                    }
                    pos.set(wx, wy, wz);
                    // Remember natural leaves replaced here, so the distances around them can be
                    // settled afterwards.
                    final boolean crown = mat.kind() == Mat.Kind.STRUCTURE && leaves(level.getBlockState(pos));
                    if (put(level, pos, mat, p.meta(x, y, z), p.mat(x, y - 1, z), resolver, shapes)) {
                        placed++;
                        if (crown) {
                            cut.add(pos.immutable());
                        }
                    } else {
                        // The block was refused, but a plant already here that cannot survive is
                        // removed.
                        uproot(level, pos);
                    }
                    // Open space above: drop a plant that can no longer survive there.
                    if (p.mat(x, y + 1, z) == Mat.EMPTY && wy + 1 <= area.maxY()) {
                        uproot(level, pos.above());
                    }
                }
                if (site[z * p.sizeX() + x]) {
                    placed += clearAbove(level, p, t, x, z, wx, wz, area, pos);
                }
                // The foundation runs after the column's blocks are placed and uses their final
                // state; its cursor height is set inside.
                placed += foundation(level, p, x, z, bottom, area, resolver, pos.set(wx, 0, wz));
            }
        }
        if (!cut.isEmpty()) {
            settleLeaves(level, cut, area);
        }
        // Shape updates run only after all blocks are placed, so every neighbour is final.
        if (shapes != null) {
            for (BlockPos at : shapes) {
                BlockState state = level.getBlockState(at);
                BlockState shaped = Block.updateFromNeighbourShapes(state, level, at);
                if (shaped != state) {
                    // UPDATE_CLIENTS sends the change to clients without neighbour updates, as all
                    // writes here do.
                    level.setBlock(at, shaped, Block.UPDATE_CLIENTS);
                }
            }
        }
        BlockPos chest = chestPos();
        if (chest != null && area.isInside(chest)) {
            BlockState state = resolver.state(Mat.CHEST, p.chestFacing(), 0L);
            // A chest already present is left alone, so running place again over the same area
            // does not roll its loot twice.
            if (state != null && !level.getBlockState(chest).is(Blocks.CHEST)) {
                // A chest on open ground without a sturdy block below gets a foundation block.
                if (onGround(p.mat(p.chestX(), p.chestY() - 1, p.chestZ())) && !sturdy(level, chest.below())) {
                    BlockState base = resolver.state(
                            Mat.FOUNDATION,
                            0,
                            BandoPalettes.hash(
                                    seed,
                                    chest.getX(),
                                    chest.getY() - 1,
                                    chest.getZ()
                            )
                    );
                    if (base != null) {
                        level.setBlock(chest.below(), base, Block.UPDATE_CLIENTS);
                    }
                }
                // Set the chest first, then attach its loot table.
                level.setBlock(chest, waterlogged(state, level.getFluidState(chest)), Block.UPDATE_CLIENTS);
                RandomizableContainer.setBlockEntityLootTable(level, random, chest, BandoModule.LOOT);
                placed++;
            }
        }
        return placed;
    }

    /**
     * Whether the given world position lies in one of the site's columns, no higher than the
     * piece's box and no deeper than {@link #FILL_DEPTH} below the plan's base.
     */
    public boolean shields(int wx, int wy, int wz) {
        BoundingBox box = this.boundingBox;
        // Heights below the box are not rejected here; the next check limits them to FILL_DEPTH
        // below plan row 0.
        if (wx < box.minX() || wx > box.maxX() || wz < box.minZ() || wz > box.maxZ() || wy > box.maxY()) {
            return false;
        }
        BandoTransform t = this.transform;
        // With plan row 0 at world y 64 the piece reaches down to y 0.
        if (wy < t.worldY(0) - FILL_DEPTH) {
            return false;
        }
        BandoPlan p = plan();
        int x = t.localX(wx, wz);
        int z = t.localZ(wx, wz);
        if (x < 0 || z < 0 || x >= p.sizeX() || z >= p.sizeZ()) {
            return false;
        }
        return site(p)[z * p.sizeX() + x];
    }

    /**
     * Clears terrain left in the open cells of the site's columns within the given chunk.
     *
     * @return how many spots were emptied
     */
    public int tidy(WorldGenLevel level, BoundingBox chunk) {
        BoundingBox box = this.boundingBox;
        int minX = Math.max(box.minX(), chunk.minX());
        int maxX = Math.min(box.maxX(), chunk.maxX());
        int minZ = Math.max(box.minZ(), chunk.minZ());
        int maxZ = Math.min(box.maxZ(), chunk.maxZ());
        if (minX > maxX || minZ > maxZ) {
            return 0;
        }
        BandoPlan p = plan();
        BandoTransform t = this.transform;
        boolean[] site = site(p);
        int from = BandoSite.clearFrom(p);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int cleared = 0;
        for (int wx = minX; wx <= maxX; wx++) {
            for (int wz = minZ; wz <= maxZ; wz++) {
                int x = t.localX(wx, wz);
                int z = t.localZ(wx, wz);
                if (x < 0 || z < 0 || x >= p.sizeX() || z >= p.sizeZ() || !site[z * p.sizeX() + x]) {
                    continue;
                }
                // A column with a fill is cleared no lower than its lowest load-bearing block.
                int pillar = p.fill(x, z) == Mat.EMPTY ? -1 : lowest(p, x, z);
                for (int y = Math.max(from, pillar); y < p.sizeY(); y++) {
                    Mat mat = p.mat(x, y, z);
                    int wy = t.worldY(y);
                    if ((mat == Mat.EMPTY || mat == Mat.AIR) && wy >= chunk.minY() && wy <= chunk.maxY()) {
                        pos.set(wx, wy, wz);
                        BlockState state = level.getBlockState(pos);
                        // Plants are left standing even where the plan has open space.
                        if (terrain(state) && !grows(state)) {
                            // Below sea level the cleared spot becomes water, above it air.
                            level.setBlock(pos, wy < level.getSeaLevel() ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                            cleared++;
                            // Drop a plant that lost its support.
                            if (wy + 1 <= chunk.maxY()) {
                                uproot(level, pos.above());
                            }
                        }
                    }
                }
            }
        }
        return cleared;
    }

    /**
     * Uses the same test as the bottom search in place; the two must stay in step, or tidy would
     * clear cells the foundation treats as solid.
     */
    private static int lowest(BandoPlan p, int x, int z) {
        for (int y = 0; y < p.sizeY(); y++) {
            Mat mat = p.mat(x, y, z);
            if (mat != Mat.EMPTY && mat != Mat.CHEST && mat.holdsUp() && mat != Mat.YARD) {
                return y;
            }
        }
        return -1;
    }

    /**
     * Runs the column's fill down from below its lowest block until it meets something that is not
     * replaceable, at most {@link #FILL_DEPTH} blocks.
     */
    private int foundation(WorldGenLevel level,
                           BandoPlan p,
                           int x,
                           int z,
                           int bottom,
                           BoundingBox area,
                           BandoBlocks resolver,
                           BlockPos.MutableBlockPos pos) {
        Mat fill = p.fill(x, z);
        if (fill == Mat.EMPTY) {
            return 0;
        }
        // The hash uses y 0, so the whole column gets one fill variant whatever its depth.
        BlockState state = resolver.state(
                fill,
                0,
                BandoPalettes.hash(
                        seed,
                        pos.getX(),
                        0,
                        pos.getZ()
                )
        );
        if (state == null) {
            return 0;
        }
        // Starts one block below the lowest load-bearing block; with no such block (bottom -1) it
        // starts just below plan row 0.
        pos.setY(transform.worldY(Math.max(bottom, 0)) - 1);
        int depth = 0;
        // The lowest cell written is one above the larger of world minimum plus one and the area's
        // bottom. With area.minY 10 the last block goes in at y 11.
        while (pos.getY() > Math.max(level.getMinY() + 1, area.minY())
                && replaceable(level.getBlockState(pos))
                && depth < FILL_DEPTH) {
            level.setBlock(pos, waterlogged(state, level.getFluidState(pos)), Block.UPDATE_CLIENTS);
            pos.move(0, -1, 0);
            depth++;
        }
        return depth;
    }

    /**
     * Recomputes the distances of the leaves around replaced leaf blocks and writes back those
     * inside the area that changed.
     */
    private static void settleLeaves(WorldGenLevel level, List<BlockPos> cut, BoundingBox area) {
        // Leaf distance is capped at 7, so no leaf more than 7 blocks away can change. The list is
        // never empty here, so orElseThrow never throws.
        BoundingBox box = BoundingBox.encapsulatingPositions(cut)
                .orElseThrow()
                .inflatedBy(7);
        // The height is clamped to the world so no reads fall outside it.
        int minY = Math.max(box.minY(), level.getMinY());
        int maxY = Math.min(box.maxY(), level.getMaxY());

        Set<Long> leaves = new HashSet<>();
        for (BlockPos at : BlockPos.betweenClosed(box.minX(), minY, box.minZ(), box.maxX(), maxY, box.maxZ())) {
            BlockState state = level.getBlockState(at);
            if (state.getBlock() instanceof LeavesBlock && state.hasProperty(LeavesBlock.DISTANCE)) {
                leaves.add(at.asLong());
            }
        }

        // Each operator is indexed by its direction's ordinal and moves a packed position one step
        // that way.
        LongUnaryOperator[] neighbours = new LongUnaryOperator[Direction.values().length];
        for (Direction direction : Direction.values()) {
            neighbours[direction.ordinal()] = at1 -> BlockPos.offset(at1, direction);
        }

        Map<Long, Integer> distance = LeafDistance.settle(
                leaves,
                neighbours,
                at -> LeavesBlock.getOptionalDistanceAt(level.getBlockState(BlockPos.of(at))).orElse(7)
        );
        for (Map.Entry<Long, Integer> leaf : distance.entrySet()) {
            BlockPos at = BlockPos.of(leaf.getKey());
            // Leaves outside the area are read for the calculation but never written.
            if (!area.isInside(at)) {
                continue;
            }
            BlockState state = level.getBlockState(at);
            if (state.getValue(LeavesBlock.DISTANCE).intValue() != leaf.getValue().intValue()) {
                level.setBlock(at, state.setValue(LeavesBlock.DISTANCE, leaf.getValue()), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Where the plan has only yard or nothing at ground level and no fill, tops the spot with yard
     * and fills replaceable blocks below it with foundation.
     */
    private int underpin(WorldGenLevel level,
                         BandoPlan p,
                         int x,
                         int z,
                         BoundingBox area,
                         BandoBlocks resolver,
                         BlockPos.MutableBlockPos pos) {
        Mat ground = p.mat(x, p.ground(), z);
        if ((ground != Mat.YARD && ground != Mat.EMPTY)
                || p.fill(x, z) != Mat.EMPTY
                || pos.getY() < area.minY()
                || pos.getY() > area.maxY()) {
            return 0;
        }
        BlockState existing = level.getBlockState(pos);
        // Only soft ground is underpinned; solid ground and any tree are left alone.
        if (!replaceable(existing) || tree(existing)) {
            return 0;
        }
        // The foundation hash ignores height so the fill below is uniform, while the yard top
        // hashes with its own height.
        long hash = BandoPalettes.hash(seed, pos.getX(), 0, pos.getZ());
        BlockState base = resolver.state(Mat.FOUNDATION, 0, hash);
        BlockState yard = resolver.state(Mat.YARD, 0, BandoPalettes.hash(seed, pos.getX(), pos.getY(), pos.getZ()));
        // Without a yard block in the palette the top falls back to the foundation block.
        BlockState top = yard != null ? yard : base;
        if (base == null || top == null) {
            return 0;
        }
        int topY = pos.getY();
        int filled = 0;
        pos.move(0, -1, 0);
        while (pos.getY() > Math.max(level.getMinY() + 1, area.minY())
                && replaceable(level.getBlockState(pos))
                && filled < FILL_DEPTH) {
            level.setBlock(pos, waterlogged(base, level.getFluidState(pos)), Block.UPDATE_CLIENTS);
            pos.move(0, -1, 0);
            filled++;
        }
        // The fill loop moved the cursor down; it returns to the ground row for the top.
        pos.setY(topY);
        // The top keeps the water the spot held.
        level.setBlock(pos, waterlogged(top, existing.getFluidState()), Block.UPDATE_CLIENTS);
        // Counts the fill blocks plus the top block.
        return filled + 1;
    }

    /**
     * Plants, which {@link #tidy} leaves standing.
     */
    private static boolean grows(BlockState state) {
        Block block = state.getBlock();
        return block instanceof VegetationBlock
                || block instanceof CocoaBlock
                || block instanceof CactusBlock
                || block instanceof SugarCaneBlock
                || block instanceof BambooStalkBlock
                || block instanceof MossyCarpetBlock
                || state.is(Blocks.MOSS_CARPET);
    }

    /**
     * Clears terrain from the cells of one column the plan leaves empty, from the site's clearing
     * height up.
     */
    private static int clearAbove(WorldGenLevel level,
                                  BandoPlan p,
                                  BandoTransform t,
                                  int x,
                                  int z,
                                  int wx,
                                  int wz,
                                  BoundingBox area,
                                  BlockPos.MutableBlockPos pos) {
        int cleared = 0;
        for (int y = BandoSite.clearFrom(p); y < p.sizeY(); y++) {
            int wy = t.worldY(y);
            if (p.mat(x, y, z) != Mat.EMPTY || wy < area.minY() || wy > area.maxY()) {
                continue;
            }
            pos.set(wx, wy, wz);
            if (terrain(level.getBlockState(pos))) {
                level.setBlock(pos, wy < level.getSeaLevel() ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                cleared++;
                // Drop a plant that lost its support.
                if (wy + 1 <= area.maxY()) {
                    uproot(level, pos.above());
                }
            }
        }
        return cleared;
    }

    private static boolean tree(BlockState state) {
        return state.is(BlockTags.LOGS) || leaves(state);
    }

    /**
     * Natural leaves, i.e. leaves that are not persistent.
     */
    private static boolean leaves(BlockState state) {
        return state.getBlock() instanceof LeavesBlock && !state.getValue(LeavesBlock.PERSISTENT);
    }

    /**
     * Removes a plant or snow layer that can no longer survive at the position, leaving any fluid
     * it held; the upper half of a double plant goes with its lower half.
     */
    private static void uproot(WorldGenLevel level,
                               BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Operator precedence makes this return unless the block is vegetation or snow and can no
        // longer survive here; solid blocks and surviving plants are never touched.
        if (!(state.getBlock() instanceof VegetationBlock) && !state.is(Blocks.SNOW) || state.canSurvive(level, pos)) {
            return;
        }
        boolean lower = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
        // The plant is replaced by the block of the fluid it held: water if waterlogged, air
        // otherwise.
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_CLIENTS);
        if (lower) {
            BlockPos up = pos.above();
            BlockState upper = level.getBlockState(up);
            // The upper half is removed only if it is the same block as the lower.
            if (upper.is(state.getBlock())) {
                level.setBlock(up, upper.getFluidState().createLegacyBlock(), Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Whether the plan has only ground beneath: nothing, or yard.
     */
    private static boolean onGround(Mat below) {
        return below == Mat.EMPTY || below == Mat.YARD;
    }

    /**
     * Whether something holds the block up: a sturdy face where the plan has ground beneath,
     * otherwise a planned loose block that is actually present.
     */
    private static boolean supported(WorldGenLevel level, BlockPos pos, Mat below) {
        // On ground the block below must have a sturdy top face. Otherwise it counts as held up
        // unless the planned block below itself needs support and is missing from the world.
        return onGround(below) ? sturdy(level, pos.below()) : !rests(below) || !replaceable(level.getBlockState(pos.below()));
    }

    private static boolean sturdy(WorldGenLevel level, BlockPos pos) {
        return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }

    /**
     * Materials that need support beneath them.
     */
    private static boolean rests(Mat mat) {
        return mat.kind() == Mat.Kind.LOOSE || mat == Mat.MOSS || mat == Mat.FOLIAGE;
    }

    /**
     * Solid, dry, non-replaceable blocks that are not part of a tree.
     */
    private static boolean terrain(BlockState state) {
        return !state.isAir() && state.getFluidState().isEmpty() && !state.canBeReplaced() && !tree(state);
    }

    /**
     * Places one plan block unless the world at the position rules it out.
     *
     * @return whether the block went in
     */
    private boolean put(WorldGenLevel level,
                        BlockPos pos,
                        Mat mat,
                        int meta,
                        Mat below,
                        BandoBlocks resolver,
                        @Nullable List<BlockPos> shapes) {
        BlockState existing = level.getBlockState(pos);
        FluidState fluid = existing.getFluidState();
        // Yard only replaces terrain; loose materials need something to rest on.
        if (mat == Mat.YARD ? !terrain(existing) : rests(mat) && !supported(level, pos, below)) {
            return false;
        }
        // Trees stay, except natural leaves where a structure block goes.
        if (tree(existing) && (mat.kind() != Mat.Kind.STRUCTURE || !leaves(existing))) {
            return false;
        }
        if (mat == Mat.AIR) {
            // Air never removes fluid; a cell already empty or holding fluid is left alone.
            if (!existing.isAir() && fluid.isEmpty()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                return true;
            }
            return false;
        }
        if (mat == Mat.WATER) {
            // A water source already there counts as not placed.
            if (fluid.is(FluidTags.WATER) && fluid.isSource()) {
                return false;
            }
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            // The tick lets the new water start flowing.
            level.scheduleTick(pos, Fluids.WATER, 0);
            return true;
        }
        // Decor goes only into air or a replaceable block, and, except for FLOAT, never into a
        // cell holding fluid.
        if (mat.kind() == Mat.Kind.DECOR && !existing.isAir() && !existing.canBeReplaced() || mat.kind() == Mat.Kind.DECOR && mat != Mat.FLOAT && !fluid.isEmpty()) {
            return false;
        }
        BlockState state = resolver.state(mat, meta, BandoPalettes.hash(seed, pos.getX(), pos.getY(), pos.getZ()));
        if (state == null) {
            // The palette has no block for this material.
            return false;
        }
        // Keep the water in the cell where the block can hold it.
        state = waterlogged(state, fluid);
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        // Shape updates run afterwards, by the chunk's post-processing in a worldgen region or by
        // place otherwise.
        if (BandoBlocks.needsShapeUpdate(state)) {
            if (shapes == null) {
                level.getChunk(pos).markPosForPostProcessing(pos);
            } else {
                shapes.add(pos.immutable());
            }
        }
        return true;
    }

    /**
     * Sets the waterlogged flag from the fluid in the cell; double slabs are left as they are.
     */
    private static BlockState waterlogged(BlockState state, FluidState fluid) {
        // Double slabs are returned unchanged even if water is present.
        if (state.hasProperty(BlockStateProperties.SLAB_TYPE) && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE) {
            return state;
        }
        if (state.hasProperty(BlockStateProperties.WATERLOGGED)) {
            // Only a water source sets the flag; flowing water clears it.
            return state.setValue(BlockStateProperties.WATERLOGGED, fluid.is(FluidTags.WATER) && fluid.isSource());
        }
        return state;
    }

    private static boolean replaceable(BlockState state) {
        // Air, fluids and blocks that can be replaced count, as do underwater plants.
        return state.isAir()
                || state.liquid()
                || state.canBeReplaced()
                // Underwater plants count as replaceable too.
                || state.is(Blocks.SEAGRASS)
                || state.is(Blocks.TALL_SEAGRASS)
                || state.is(Blocks.KELP)
                || state.is(Blocks.KELP_PLANT);
    }
}
