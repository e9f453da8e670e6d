package de.synetra.propwash.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Die Werkbank für die Drohnen-Montage. Rechtsklick öffnet das Werkbank-Menü; der Block selbst
 * hält nichts, die Teile liegen nur im Menü.
 */
public class DroneWorkbenchBlock extends Block {
    private static final Component CONTAINER_TITLE = Component.translatable("container.propwash.drone_workbench");

    public DroneWorkbenchBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hitResult) {
        // Both sides return SUCCESS, but only the server opens the menu. The access binds the
        // menu to this block, so stillValid closes it once the player walks away or the block is
        // gone.
        if (!level.isClientSide()) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, p) -> new DroneWorkbenchMenu(id, inventory, ContainerLevelAccess.create(level, pos)),
                    CONTAINER_TITLE));
        }
        return InteractionResult.SUCCESS;
    }
}
