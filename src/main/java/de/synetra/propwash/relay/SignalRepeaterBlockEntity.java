/*
 * Keeps RepeaterIndex in step with this block entity's lifecycle. It puts an entry with itself as
 * owner when attached, refreshes that entry when the block state changes, and removes it when the
 * entity is removed.
 */
package de.synetra.propwash.relay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SignalRepeaterBlockEntity extends BlockEntity {
    /**
     * Records whether this entity has put an entry, so removal and state updates touch the index
     * only after a put.
     */
    private boolean indexed;

    public SignalRepeaterBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(RelayModule.SIGNAL_REPEATER_BE.get(), worldPosition, blockState);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        final Level level = getLevel();
        if (level != null) {
            // Passing this as owner lets remove ignore calls from any other entity at this
            // position.
            RepeaterIndex.of(level).put(getBlockPos(), getBlockState(), this);
            indexed = true;
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        final Level level = getLevel();
        if (indexed && level != null) {
            RepeaterIndex.of(level).remove(getBlockPos(), this);
        }
        indexed = false;
    }

    /** Aktualisiert den Indexeintrag, wenn sich der Zustand ohne neue Blockentity ändert. */
    @Override
    public void setBlockState(BlockState blockState) {
        super.setBlockState(blockState);
        final Level level = getLevel();
        // put replaces the existing entry and recomputes the antenna point, since the attach face
        // or facing may have changed.
        if (indexed && level != null && blockState.getBlock() instanceof SignalRepeaterBlock) {
            RepeaterIndex.of(level).put(getBlockPos(), blockState, this);
        }
    }
}
