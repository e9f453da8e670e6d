// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import org.jspecify.annotations.Nullable;

/** The client's listener in the play phase: its command tree, the commands it sent, and what the server sends it. */
public class ClientPacketListener extends ClientCommonPacketListenerImpl implements ClientGamePacketListener {
    private final GameProfile localGameProfile;
    private CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();
    private final ClientSuggestionProvider suggestionsProvider;
    private final List<String> sentCommands = new ArrayList<>();

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile, @Nullable ServerData serverData,
                                @Nullable Screen postDisconnectScreen) {
        super(minecraft, serverData, postDisconnectScreen);
        this.localGameProfile = localGameProfile;
        this.suggestionsProvider = new ClientSuggestionProvider(this, minecraft);
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public CommandDispatcher<ClientSuggestionProvider> getCommands() {
        return commands;
    }

    public void setCommands(CommandDispatcher<ClientSuggestionProvider> commands) {
        this.commands = commands;
    }

    public ClientSuggestionProvider getSuggestionsProvider() {
        return suggestionsProvider;
    }

    public boolean isAcceptingMessages() {
        return !isDisconnected();
    }

    /** Sends a command (without the slash) to the server. */
    public void sendCommand(String command) {
        sentCommands.add(command);
    }

    public List<String> sentCommands() {
        return sentCommands;
    }

    /** A block the server changed: the client level takes its state. */
    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        minecraft.level.setBlock(packet.getPos(), packet.getBlockState(), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
    }

    /** The synced data of a block entity, loaded into the client's one of the same type. */
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity blockEntity = minecraft.level.getBlockEntity(packet.getPos());
        if (blockEntity != null && blockEntity.getType() == packet.getType() && !packet.getTag().isEmpty()) {
            blockEntity.loadWithComponents(TagValueInput.create(minecraft.level.registryAccess(), packet.getTag()));
        }
    }

    /** The server opened a menu: its copy here, from the opening data, with the screen registered for its type. */
    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        openScreen(packet.type(), packet);
    }

    private <T extends AbstractContainerMenu> void openScreen(MenuType<T> type, ClientboundOpenScreenPacket packet) {
        MenuScreens.create(type, minecraft, packet.containerId(), packet.title(),
                type.create(packet.containerId(), minecraft.player.getInventory(), packet.data()));
    }

    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        if (minecraft.player.containerMenu.containerId == packet.containerId()) {
            minecraft.player.containerMenu.setItem(packet.slot(), 0, packet.itemStack());
        }
    }

    @Override
    public void handleContainerSetData(ClientboundContainerSetDataPacket packet) {
        if (minecraft.player.containerMenu.containerId == packet.containerId()) {
            minecraft.player.containerMenu.setData(packet.id(), packet.value());
        }
    }
}
