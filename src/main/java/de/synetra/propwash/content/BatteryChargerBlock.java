/*
 * Defines a four-bay charging rack block. Its block state carries a facing, an overall charger
 * state and one state per bay, and lightLevel derives a light level from that state. Server ticks
 * are forwarded to BatteryChargerBlockEntity.serverTick, and the block entity also holds the bay
 * contents. An empty-hand use opens the menu. Using a battery inserts one pack into the first free
 * bay. A comparator reads how many packs are full, and the outline switches between two boxes
 * depending on facing.
 */
package de.synetra.propwash.content;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Der Lade-Rack für bis zu vier Akkus. Rechtsklick mit leerer Hand öffnet das Menü,
 * Rechtsklick mit einem Akku legt ihn in den ersten freien Schacht.
 *
 * <p>Der Block trägt seinen Zustand als Blockstate ({@code facing} + {@code state},
 * {@code bay_0}..{@code bay_3} je Schacht), damit Modell und Lichtstufe daraus folgen.
 */
public class BatteryChargerBlock extends BaseEntityBlock {
    /**
     * Codec built from the properties constructor, returned by codec() as BaseEntityBlock
     * requires.
     */
    public static final MapCodec<BatteryChargerBlock> CODEC = simpleCodec(BatteryChargerBlock::new);

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<ChargerState> STATE = EnumProperty.create("state", ChargerState.class);

    public static final EnumProperty<BayState> BAY_0 = EnumProperty.create("bay_0", BayState.class);
    public static final EnumProperty<BayState> BAY_1 = EnumProperty.create("bay_1", BayState.class);
    public static final EnumProperty<BayState> BAY_2 = EnumProperty.create("bay_2", BayState.class);
    public static final EnumProperty<BayState> BAY_3 = EnumProperty.create("bay_3", BayState.class);

    /**
     * Index order matches slot numbers, so bay(2) is BAY_2, and a slot outside 0..3 throws
     * IndexOutOfBoundsException.
     */
    private static final List<EnumProperty<BayState>> BAYS = List.of(BAY_0, BAY_1, BAY_2, BAY_3);

    /** Nord/Süd-Umriss; Ost/West ist um die Y-Achse gedreht. */
    private static final VoxelShape SHAPE_NORTH_SOUTH = Block.box(1, 0, 2, 15, 8, 14);
    /**
     * The north-south box with X and Z swapped: 12 wide along X, 14 deep along Z, 8 pixels tall.
     */
    private static final VoxelShape SHAPE_EAST_WEST = Block.box(2, 0, 1, 14, 8, 15);

    public BatteryChargerBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // Every property gets a default value: facing north, idle, and all four bays empty.
        var defaultState = this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(STATE, ChargerState.IDLE);
        for (final var bay : BAYS) {
            defaultState = defaultState.setValue(bay, BayState.EMPTY);
        }
        registerDefaultState(defaultState);
    }

    @Override
    protected MapCodec<BatteryChargerBlock> codec() {
        return CODEC;
    }

    public static EnumProperty<BayState> bay(final int slot) {
        return BAYS.get(slot);
    }

    /** Lichtstufe des Rack-Zustands laut {@link ChargerState}. */
    public static int lightLevel(final BlockState state) {
        return state.getValue(STATE).light();
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new BatteryChargerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(
            final Level level, final BlockState state, final BlockEntityType<T> type) {
        // Ticks only in a ServerLevel; clients get null and run no ticking logic.
        // createTickerHelper gives null when the requested type is not the charger's block entity
        // type.
        return level instanceof ServerLevel serverLevel
                ? createTickerHelper(type, ContentBlocks.BATTERY_CHARGER_BE.get(), (l, p, s, be) ->
                        BatteryChargerBlockEntity.serverTick(serverLevel, p, s, be))
                : null;
    }

    /** Zeigt zum Spieler — beim Aufstellen nach vorn. */
    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Faces the player: a player looking north places a rack facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        // A mirror is converted into the rotation it applies to the current facing, and
        // state.rotate then routes that through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // All six properties must be listed here, or the setValue calls in the constructor would
        // fail.
        builder.add(FACING, STATE, BAY_0, BAY_1, BAY_2, BAY_3);
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                  final CollisionContext context) {
        final var facing = state.getValue(FACING);
        // Only east and west use the swapped box; north and south use the other one.
        return facing == Direction.EAST || facing == Direction.WEST ? SHAPE_EAST_WEST : SHAPE_NORTH_SOUTH;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hitResult) {
        // The menu opens only on the server, but SUCCESS is returned on both sides.
        if (!level.isClientSide()
                && level.getBlockEntity(pos) instanceof BatteryChargerBlockEntity charger) {
            player.openMenu(charger);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
                                          final BlockPos pos, final Player player, final InteractionHand hand,
                                          final BlockHitResult hitResult) {
        // Sneaking with a pack, or holding anything that is not a battery, hands the interaction
        // on as if the hand were empty.
        if (Batteries.isBattery(stack) && !player.isSecondaryUseActive()) {
            // Defekte Akkus werden abgewiesen.
            if (PartCondition.broken(stack)) {
                if (!level.isClientSide()) {
                    player.sendOverlayMessage(Component.translatable("propwash.content.charger.dead_pack")
                            .withStyle(ChatFormatting.RED));
                }
                // FAIL is returned on both sides, while the message is sent once, from the server.
                return InteractionResult.FAIL;
            }
            if (level.getBlockEntity(pos) instanceof BatteryChargerBlockEntity charger) {
                final int slot = charger.firstFreeSlot();
                if (slot < 0) {
                    // When no bay is free, firstFreeSlot is negative, and the pack is not
                    // consumed; the use falls through to the empty-hand path.
                    return InteractionResult.TRY_WITH_EMPTY_HAND;
                }
                // The client only reports SUCCESS; the server performs the insertion and plays the
                // sound to nearby players.
                if (!level.isClientSide()) {
                    // split(1) removes one battery from the held stack and hands that single item
                    // to the bay. For example, holding three leaves two in the hand.
                    charger.setItem(slot, stack.split(1));
                    level.playSound(null, pos, SoundEvents.ARMOR_EQUIP_GENERIC.value(),
                            SoundSource.BLOCKS, 0.8F, 1.2F);
                }
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** Benachrichtigt nach dem Entfernen die Nachbarblöcke. */
    @Override
    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos,
                                               final boolean movedByPiston) {
        // Notifies neighbouring blocks once the container block is gone.
        Containers.updateNeighboursAfterDestroy(state, level, pos);
    }

    // Analog-Signal: Anteil der voll geladenen Akkus an den vier Schächten.
    @Override
    protected boolean hasAnalogOutputSignal(final BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(final BlockState state, final Level level, final BlockPos pos,
                                        final Direction direction) {
        // Maps full packs onto 0..15, rounding up. One full pack gives ceil(3.75)=4, two give 8,
        // three give ceil(11.25)=12, and four give 15. Without the block entity, the result is 0.
        return level.getBlockEntity(pos) instanceof BatteryChargerBlockEntity charger
                ? (int) Math.ceil(15.0 * charger.fullCount() / 4.0)
                : 0;
    }

    @Override
    protected boolean isPathfindable(final BlockState state, final PathComputationType type) {
        // No pathfinding type may route through the rack.
        return false;
    }
}
