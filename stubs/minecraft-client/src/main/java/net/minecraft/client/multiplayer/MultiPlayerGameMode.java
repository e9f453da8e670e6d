// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** The client's game mode: what clicks in the world, in menus and in the creative inventory turn into. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private final List<String> actions = new ArrayList<>();

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    /** The click goes to the server, which passes it to the player's open menu there. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        actions.add("button " + containerId + " " + buttonId);
        connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    /** A right-click on a block: the block is used with the hand here, then on the server. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = ServerGamePacketListenerImpl.useItemOn(player, player.level(), hand, hit);
        connection.send(new ServerboundUseItemOnPacket(hand, hit));
        return result;
    }

    /** A right-click on nothing: the server uses the held item. */
    public void useItem(Player player, InteractionHand hand) {
        connection.send(new ServerboundUseItemPacket(hand));
    }

    /** A right-click on an entity: the entity interacts with the player here, then on the server. */
    public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        Vec3 location = hit.getLocation().subtract(target.position());
        InteractionResult result = target.interact(player, hand, location);
        connection.send(new ServerboundInteractPacket(target.getId(), hand, location));
        return result;
    }

    /** A left-click on an entity: the server has the player attack it. */
    public void attack(Player player, Entity target) {
        connection.send(new ServerboundAttackPacket(target.getId()));
    }

    /** A left-click on a block: the server starts breaking it. */
    public void startDestroyBlock(BlockPos pos, Direction direction) {
        connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, direction));
    }

    /** A slot click: the open menu here takes it at once, the server's on its next tick (its changes come back as slot updates). */
    public void handleContainerClick(int containerId, int slotId, int button, ContainerInput input, Player player) {
        actions.add("click " + containerId + " " + slotId + " " + button + " " + input);
        if (player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slotId, button, input, player);
        }
        connection.send(new ServerboundContainerClickPacket(containerId, slotId, button, input));
    }

    public void handleCreativeModeItemAdd(ItemStack stack, int slot) {
        if (localPlayerMode == GameType.CREATIVE) {
            actions.add("creative_add " + slot + " " + stack);
        }
    }

    public void handleCreativeModeItemDrop(ItemStack stack) {
        if (localPlayerMode == GameType.CREATIVE && !stack.isEmpty()) {
            actions.add("creative_drop " + stack);
        }
    }

    /** What this game mode has been asked to do, oldest first. */
    public List<String> actions() {
        return actions;
    }
}
