// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The server side of a playing player's connection: what the client reports and asks for. */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        super(server, player.getGameProfile());
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** The player is where its client says; the chunks it is sent follow. */
    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        player.setPos(packet.x(), packet.y(), packet.z());
        player.setOnGround(packet.onGround());
        player.level().getChunkSource().move(player);
    }

    /** A button of the open menu, when that menu is still the one the client means. */
    @Override
    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == packet.containerId() && menu.stillValid(player) && menu.clickMenuButton(player, packet.buttonId())) {
            menu.broadcastChanges();
        }
    }

    /**
     * A block within reach: it takes the held item, then (main hand) the empty hand, unless the
     * player sneaks holding something; otherwise the item is used on it.
     */
    @Override
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        ServerLevel level = player.level();
        BlockHitResult hit = packet.hitResult();
        InteractionHand hand = packet.hand();
        if (!player.canInteractWithBlock(hit.getBlockPos(), 1.0) || !level.mayInteract(player, hit.getBlockPos())) {
            return;
        }
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        if (!player.isSecondaryUseActive() || player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) {
                return;
            }
            if (result instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND
                    && state.useWithoutItem(level, player, hit).consumesAction()) {
                return;
            }
        }
        if (!stack.isEmpty()) {
            stack.useOn(new UseOnContext(player, hand, hit));
        }
    }

    /** An entity within reach is used with the hand. */
    @Override
    public void handleInteract(ServerboundInteractPacket packet) {
        Entity target = player.level().getEntity(packet.entityId());
        if (target != null && player.canInteractWithEntity(target, 3.0)) {
            target.interact(player, packet.hand(), packet.location());
        }
    }
}
