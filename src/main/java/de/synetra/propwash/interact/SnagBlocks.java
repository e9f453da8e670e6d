package de.synetra.propwash.interact;

import de.synetra.propwash.Constants;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Verbindet die Blockgeometrie der Welt mit {@link SnagSampler}: Blöcke mit
 * Verfang-Tag liefern ihre {@code VoxelShape} als Hindernisboxen.
 *
 * <p>Stolperdraht wird als dünne Faser entlang seiner Verbindungen abgebildet,
 * nicht mit seiner vollen Form.</p>
 */
public final class SnagBlocks implements SnagSampler.World {

    public static final TagKey<Block> WEB =
            TagKey.create(Registries.BLOCK, Constants.id("drone_snag_web"));

    public static final TagKey<Block> STRING =
            TagKey.create(Registries.BLOCK, Constants.id("drone_snag_string"));

    public static final TagKey<Block> FOLIAGE =
            TagKey.create(Registries.BLOCK, Constants.id("drone_snag_foliage"));

    /** Halbe Dicke einer Stolperdrahtfaser in Blöcken. */
    public static final double STRING_HALF_WIDTH = 0.03125;

    /** Höchste Höhe einer Stolperdrahtfaser in Blöcken. */
    public static final double STRING_HEIGHT = 0.09375;

    /**
     * This cursor is shared by every boxes() call on this instance, so one instance must not
     * sample from two threads at once.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    @Nullable private Level level;

    /** Setzt die Welt für die kommende Probe. */
    public SnagBlocks at(@Nullable Level level) {
        // The level stays set until it is replaced. Null turns boxes() into a no-op.
        this.level = level;
        return this;
    }

    /** Verfang-Material eines Blockzustands, {@code null} wenn keines. */
    public static @Nullable SnagMaterial material(BlockState state) {
        if (state.isAir()) {
            return null;
        }
        // Tag order decides: a block in several tags is WEB before STRING before FOLIAGE.
        if (state.is(WEB)) {
            return SnagMaterial.WEB;
        }
        if (state.is(STRING)) {
            return SnagMaterial.STRING;
        }
        if (state.is(FOLIAGE)) {
            return SnagMaterial.FOLIAGE;
        }
        return null;
    }

    /** Der Blockzustand an {@code pos}, falls er verfängt; ungeladene Chunks ergeben {@code null}. */
    public static @Nullable BlockState snagAt(Level level, BlockPos pos) {
        if (!loaded(level, pos)) {
            return null;
        }
        BlockState state = level.getBlockState(pos);
        return material(state) == null ? null : state;
    }

    /**
     * Ob in der {@code box} ein Verfang-Block liegt. Boxen über 512 Blöcke
     * werden nicht abgesucht und ergeben {@code false}.
     */
    public static boolean anyNear(Level level, AABB box) {
        var cursor = new BlockPos.MutableBlockPos();
        // floor, not a cast alone, so negative coordinates round down: -0.5 becomes -1.
        int x0 = (int) Math.floor(box.minX);
        int y0 = (int) Math.floor(box.minY);
        int z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.floor(box.maxX);
        int y1 = (int) Math.floor(box.maxY);
        int z1 = (int) Math.floor(box.maxZ);
        // Multiplying in long avoids int overflow for huge boxes. 512 blocks is an 8x8x8 cube.
        if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > 512) {
            return false;
        }
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    cursor.set(x, y, z);
                    if (snagAt(level, cursor) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void boxes(int x, int y, int z, SnagSampler sampler) {
        Level l = level;
        if (l == null) {
            return;
        }
        var pos = cursor.set(x, y, z);
        // Unloaded chunks and positions outside build height add no boxes, and no chunk is loaded
        // by this check.
        if (!loaded(l, pos)) {
            return;
        }
        BlockState state = l.getBlockState(pos);
        SnagMaterial material = material(state);
        if (material == null) {
            return;
        }
        // Shape coordinates are block-local, which is why x, y and z are added to each box.
        var shape = state.getShape(l, pos);
        if (shape.isEmpty()) {
            return;
        }
        // Tripwire is checked after the material, so only tripwire carrying a snag tag becomes
        // fibres.
        if (state.getBlock() instanceof TripWireBlock) {
            stringLines(state, shape, x, y, z, sampler);
            return;
        }
        shape.forAllBoxes((minX, minY, minZ, maxX, maxY, maxZ) ->
                sampler.box(material, x + minX, y + minY, z + minZ,
                        x + maxX, y + maxY, z + maxZ));
    }

    /**
     * Bildet Stolperdraht als dünne Fasern durch die Blockmitte entlang seiner
     * Verbindungen ab; ohne jede Verbindung in beide Richtungen.
     */
    private static void stringLines(BlockState state,
            VoxelShape shape, int x, int y, int z,
            SnagSampler sampler) {
        double minY = y + shape.min(Direction.Axis.Y);
        // The fibre is at most 0.09375 tall, measured from the bottom of the shape.
        double maxY = Math.min(y + shape.max(Direction.Axis.Y),
                minY + STRING_HEIGHT);
        boolean alongZ = state.getValue(TripWireBlock.NORTH)
                || state.getValue(TripWireBlock.SOUTH);
        boolean alongX = state.getValue(TripWireBlock.EAST)
                || state.getValue(TripWireBlock.WEST);
        // A tripwire with no connections gets a cross of two fibres.
        if (!alongX && !alongZ) {
            alongX = true;
            alongZ = true;
        }
        if (alongZ) {
            // The fibre is centred at x+0.5 and is 0.0625 wide. It spans the whole block along z.
            sampler.box(SnagMaterial.STRING,
                    x + 0.5 - STRING_HALF_WIDTH, minY, z,
                    x + 0.5 + STRING_HALF_WIDTH, maxY, z + 1.0);
        }
        if (alongX) {
            sampler.box(SnagMaterial.STRING,
                    x, minY, z + 0.5 - STRING_HALF_WIDTH,
                    x + 1.0, maxY, z + 0.5 + STRING_HALF_WIDTH);
        }
    }

    /** Innerhalb der Bauhöhe und in einem geladenen Chunk. */
    private static boolean loaded(Level level, BlockPos pos) {
        return !level.isOutsideBuildHeight(pos)
                && level.hasChunk(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ()));
    }
}
