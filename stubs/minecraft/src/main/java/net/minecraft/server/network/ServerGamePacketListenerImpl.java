// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromEntityPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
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

    /** The player is where (when it moved), faces and sneaks as its client says; the chunks it is sent follow. */
    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        if (packet.hasPos()) {
            player.setPos(packet.x(), packet.y(), packet.z());
        }
        player.setYRot(packet.yRot());
        player.setYHeadRot(packet.yRot());
        player.setXRot(packet.xRot());
        player.setOnGround(packet.onGround());
        player.setShiftKeyDown(packet.shiftKeyDown());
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

    /** A block within reach is used (see {@link #useItemOn(Player, Level, InteractionHand, BlockHitResult)}). */
    @Override
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        BlockHitResult hit = packet.hitResult();
        if (player.canInteractWithBlock(hit.getBlockPos(), 1.0) && player.level().mayInteract(player, hit.getBlockPos())) {
            useItemOn(player, player.level(), packet.hand(), hit);
        }
    }

    /**
     * A block used with a hand, on either side: it takes the held item, then (main hand) the empty
     * hand, unless the player sneaks holding something; otherwise the item is used on it.
     */
    public static InteractionResult useItemOn(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        if (!player.isSecondaryUseActive() || player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) {
                return result;
            }
            if (result instanceof InteractionResult.TryEmptyHandInteraction && hand == InteractionHand.MAIN_HAND
                    && (result = state.useWithoutItem(level, player, hit)).consumesAction()) {
                return result;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new UseOnContext(player, hand, hit));
    }

    /**
     * A slot click in the open menu, when that menu is still the one the client means; what changed
     * goes back to the client, and the carried stack, whatever the client guessed it to be.
     */
    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == packet.containerId() && menu.stillValid(player)) {
            menu.clicked(packet.slotNum(), packet.buttonNum(), packet.input(), player);
            menu.broadcastChanges();
            send(new ClientboundSetCursorItemPacket(menu.getCarried().copy()));
        }
    }

    /** The client closed the open menu's screen: the menu is closed here too. */
    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.containerId()) {
            player.doCloseContainer();
        }
    }

    /** The hotbar slot the client selected, when it is one, is the main hand's here too. */
    @Override
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (Inventory.isHotbarSlot(packet.slot())) {
            player.getInventory().setSelectedSlot(packet.slot());
        }
    }

    /** The item in the hand is used (the client pointed at nothing). */
    @Override
    public void handleUseItem(ServerboundUseItemPacket packet) {
        ItemStack stack = player.getItemInHand(packet.hand());
        if (!stack.isEmpty()) {
            stack.use(player.level(), player, packet.hand());
        }
    }

    /** An entity within reach is attacked by the player. */
    @Override
    public void handleAttack(ServerboundAttackPacket packet) {
        Entity target = player.level().getEntity(packet.entityId());
        if (target != null && target != player && player.canInteractWithEntity(target, 3.0)) {
            player.attack(target);
        }
    }

    /**
     * A block within reach that the player starts to break: it breaks at once for a player with
     * infinite materials or when it breaks instantly (breaking over time is left out).
     */
    @Override
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        ServerLevel level = player.level();
        BlockPos pos = packet.pos();
        if (player.canInteractWithBlock(pos, 1.0) && level.mayInteract(player, pos)
                && (player.hasInfiniteMaterials() || level.getBlockState(pos).getDestroySpeed(level, pos) == 0.0F)) {
            level.destroyBlock(pos, !player.preventsBlockDrops(), player);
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

    /**
     * A creative player's pick of an entity within reach: the entity's pick result goes into the
     * hotbar, selected, and the client is told the slot (the stack goes with the inventory's changes).
     */
    @Override
    public void handlePickItemFromEntity(ServerboundPickItemFromEntityPacket packet) {
        Entity target = player.level().getEntity(packet.entityId());
        ItemStack stack = target != null && player.canInteractWithEntity(target, 3.0) ? target.getPickResult() : null;
        if (stack != null && !stack.isEmpty() && player.hasInfiniteMaterials()) {
            player.getInventory().addAndPickItem(stack);
            send(new ClientboundSetHeldSlotPacket(player.getInventory().getSelectedSlot()));
        }
    }
}
