// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/** The client's game mode: what clicks in menus and creative inventory turn into. */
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

    /** A right-click on a block: the server uses the held item on it (the stand-in predicts nothing here). */
    public void useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        connection.send(new ServerboundUseItemOnPacket(hand, hit));
    }

    /** A right-click on an entity: the server has the entity interact with the player. */
    public void interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        connection.send(new ServerboundInteractPacket(target.getId(), hand, hit.getLocation().subtract(target.position())));
    }

    public void handleContainerClick(int containerId, int slotId, int button, Player player) {
        actions.add("click " + containerId + " " + slotId + " " + button);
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
