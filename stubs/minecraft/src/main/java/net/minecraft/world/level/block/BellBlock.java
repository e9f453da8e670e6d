// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public class BellBlock extends Block {
    public BellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Rings the bell; a hit from below (the bottom face) is not accepted. */
    public boolean onHit(Level level, BlockState state, BlockHitResult hit, @Nullable Player player, boolean canRingBell) {
        if (hit.getDirection() == net.minecraft.core.Direction.DOWN || !canRingBell) return false;
        BlockPos pos = hit.getBlockPos();
        level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
        return true;
    }
}
