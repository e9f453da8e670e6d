/*
 * A repeater block that attaches to a floor, ceiling or wall, with a horizontal facing. From one
 * floor-mounted shape it precomputes a rotated shape for every state, and it creates the block
 * entity that registers in RepeaterIndex. Its static helpers give the direction the antenna points
 * and the antenna point itself, which the index stores per repeater.
 */
package de.synetra.propwash.relay;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Signalrepeater – eine an Boden, Decke oder Wand befestigte Antenne, deren
 * Blockentity sich im {@link RepeaterIndex} einträgt.
 */
public class SignalRepeaterBlock extends FaceAttachedHorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<SignalRepeaterBlock> CODEC = simpleCodec(SignalRepeaterBlock::new);

    public static final double ANTENNA_HEIGHT = 0.375;

    private final Function<BlockState, VoxelShape> shapes;

    public SignalRepeaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is floor-mounted and facing north, so it must set both properties that
        // createBlockStateDefinition registers.
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FACE, AttachFace.FLOOR));
        // Grundform, für jede Fläche und Richtung gedreht
        final var floor = Shapes.or(
                Block.box(3.0, 4.0, 12.5, 13.0, 12.0, 16.0),
                Block.box(5.0, 7.5, 8.0, 11.0, 8.5, 12.5));
        // Yields one shape per attach face and facing. getShapeForEachState caches the result per
        // state, so getShape only does a lookup.
        final Map<AttachFace, Map<Direction, VoxelShape>> rotation = Shapes.rotateAttachFace(floor);
        this.shapes = getShapeForEachState(state -> rotation.get(state.getValue(FACE)).get(state.getValue(FACING)));
    }

    @Override
    protected MapCodec<SignalRepeaterBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACE and FACING are the only properties, so every state maps to one entry of the rotated
        // shape table.
        builder.add(FACE, FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.apply(state);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos worldPosition, BlockState blockState) {
        return new SignalRepeaterBlockEntity(worldPosition, blockState);
    }

    /**
     * Richtung, in die die Antenne zeigt: Boden oben, Decke unten, an der Wand
     * entlang {@code FACING}.
     */
    public static Direction outward(BlockState state) {
        // Only a wall-mounted repeater uses FACING. A floor or ceiling mount always points
        // straight up or down.
        return switch (state.getValue(FACE)) {
            case FLOOR -> Direction.UP;
            case CEILING -> Direction.DOWN;
            case WALL -> state.getValue(FACING);
        };
    }

    /** Antennenpunkt: Blockmitte, um 1/8 Block entgegen {@link #outward} versetzt. */
    public static Vec3 antenna(BlockPos pos, BlockState state) {
        // Example: a floor repeater at (10, 64, -3) points UP, so only Y shifts and the antenna
        // point is (10.5, 64.375, -2.5). A wall repeater facing east would get x = 10.375 instead.
        final Direction out = outward(state);
        final double sink = -0.125;
        return new Vec3(pos.getX() + 0.5 + out.getStepX() * sink,
                pos.getY() + 0.5 + out.getStepY() * sink,
                pos.getZ() + 0.5 + out.getStepZ() * sink);
    }
}
