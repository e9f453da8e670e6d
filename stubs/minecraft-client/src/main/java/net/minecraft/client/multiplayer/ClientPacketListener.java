// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import org.jspecify.annotations.Nullable;

/** The client's listener in the play phase: its command tree, and commands to the server. */
public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    private final GameProfile localGameProfile;
    private CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();
    private final ClientSuggestionProvider suggestionsProvider;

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

    /** Sends a command (without the slash) to the server, which runs it for this player on its next tick. */
    public void sendCommand(String command) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        server.tell(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(localGameProfile.id());
            if (player != null) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        });
    }
}
