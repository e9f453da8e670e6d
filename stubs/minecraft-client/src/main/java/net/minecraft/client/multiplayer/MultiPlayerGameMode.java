// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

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

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        actions.add("button " + containerId + " " + buttonId);
        if (minecraft.player != null && minecraft.player.containerMenu.containerId == containerId) {
            minecraft.player.containerMenu.clickMenuButton(minecraft.player, buttonId);
        }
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
