/*
 * Turns palette entries into block states that are oriented and rotated for one bando. A slot is
 * resolved in three steps. First, `state` picks an entry for the material. Then `parse` turns the
 * entry's string into a block state, cached in the shared `PARSED` map. Finally, `orient` applies
 * the meta bits and the instance's rotation, and the result is cached per instance under a packed
 * key.
 */
package de.synetra.propwash.bando;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.synetra.propwash.Constants;
import de.synetra.propwash.bando.plan.BandoPalettes;
import de.synetra.propwash.bando.plan.Mat;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.jspecify.annotations.Nullable;

/**
 * Resolves palette entries to oriented block states: one rotation per bando,
 * cached per (material, meta, palette entry).
 */
public final class BandoBlocks {
    /**
     * Shared by all instances. A string that fails to parse is stored as empty, so its error is
     * logged only once.
     */
    private static final Map<String, Optional<BlockState>> PARSED = new ConcurrentHashMap<>();
    /**
     * Indexed by `meta & 3`, so 0, 1, 2 and 3 give north, east, south and west.
     */
    private static final Direction[] FACINGS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private final BandoPalettes.Palette palette;
    private final Rotation rotation;
    /**
     * Keyed by the packed (material, meta, index) value from `state`. An empty value caches an
     * entry that did not parse.
     */
    private final Map<Long, Optional<BlockState>> resolved = new ConcurrentHashMap<>();

    public BandoBlocks(BandoPalettes.Palette palette, int turns) {
        this.palette = palette;
        this.rotation = rotation(turns);
    }

    /**
     * `floorMod` wraps any integer into 0..3, so -1 gives 3 (`COUNTERCLOCKWISE_90`) and 5 gives 1
     * (`CLOCKWISE_90`).
     */
    public static Rotation rotation(int turns) {
        return switch (Math.floorMod(turns, 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    public static Optional<BlockState> parse(String state) {
        return PARSED.computeIfAbsent(state, s -> {
            try {
                return Optional.of(BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, s, false).blockState());
            } catch (CommandSyntaxException e) {
                Constants.LOG.error("Bando-Palette: ungültiger Block {}: {}", s, e.getMessage());
                return Optional.empty();
            }
        });
    }

    /** The finished state for a slot, or null if the palette has no entry or it does not parse. */
    @Nullable
    public BlockState state(Mat mat, int meta, long hash) {
        List<BandoPalettes.Entry> entries = palette.entries(mat);
        // A negative index means nothing was picked, and the slot stays empty.
        int index = BandoPalettes.pickIndex(entries, hash);
        if (index < 0) {
            return null;
        }
        // Puts the ordinal from bit 40 up, the low 8 meta bits in bits 32–39 and the index in the
        // low 32 bits. For ordinal 3, meta 5 and index 2 the key is 3<<40 | 5<<32 | 2. Every meta
        // bit `orient` reads is at most 32, so the mask loses nothing it uses.
        long key = ((long) mat.ordinal() << 40) | ((long) (meta & 0xFF) << 32) | index;
        return resolved.computeIfAbsent(key, k -> parse(entries.get(index).state()).map(base -> orient(base, mat, meta))).orElse(null);
    }

    private BlockState orient(BlockState base, Mat mat, int meta) {
        BlockState state = base;
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            // Low two bits: 1 gives X, 2 gives Z, and 0 or 3 give Y.
            state = state.setValue(BlockStateProperties.AXIS, switch (meta & 3) {
                case 1 -> Direction.Axis.X;
                case 2 -> Direction.Axis.Z;
                default -> Direction.Axis.Y;
            });
        }
        // Only these materials take their facing from meta. The others keep the facing written in
        // the palette string, which is still rotated at the end.
        boolean faces = mat == Mat.ROOF_STEP || mat == Mat.LADDER || mat == Mat.CHEST;
        if (faces && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, FACINGS[meta & 3]);
        }
        if (mat == Mat.ROOF_STEP && state.hasProperty(BlockStateProperties.HALF)) {
            // Bit 4 flips the stair to its upper half.
            state = state.setValue(BlockStateProperties.HALF, (meta & 4) != 0 ? Half.TOP : Half.BOTTOM);
        }
        // Bit 32 on slab materials makes a full block: either a double slab or a snow layer stack
        // of 8.
        if ((meta & 32) != 0 && mat.slab()) {
            if (state.hasProperty(BlockStateProperties.SLAB_TYPE)) {
                state = state.setValue(BlockStateProperties.SLAB_TYPE, SlabType.DOUBLE);
            } else if (state.hasProperty(BlockStateProperties.LAYERS)) {
                state = state.setValue(BlockStateProperties.LAYERS, 8);
            }
        }
        if (mat == Mat.VINE && state.is(Blocks.VINE)) {
            // Bits 1, 2, 4, 8 and 16 set north, east, south, west and up. For example, meta 5
            // gives a vine on the north and south faces.
            state = state
                .setValue(VineBlock.NORTH, (meta & 1) != 0)
                .setValue(VineBlock.EAST, (meta & 2) != 0)
                .setValue(VineBlock.SOUTH, (meta & 4) != 0)
                .setValue(VineBlock.WEST, (meta & 8) != 0)
                .setValue(VineBlock.UP, (meta & 16) != 0);
        }
        // Rotation is applied last. That way the directions set from meta in the bando's own frame
        // are turned into world directions, together with any facing from the palette.
        return state.rotate(rotation);
    }

    /** Whether placing this state changes its neighbours' connections or shapes. */
    public static boolean needsShapeUpdate(BlockState state) {
        // Fences and panes (cross-collision blocks), walls and stairs change shape with their
        // neighbours.
        return state.getBlock() instanceof CrossCollisionBlock
            || state.getBlock() instanceof WallBlock
            || state.getBlock() instanceof StairBlock;
    }
}
