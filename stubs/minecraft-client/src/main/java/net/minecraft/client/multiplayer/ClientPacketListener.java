// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

/** The client's listener in the play phase: its command tree and the commands it sent. */
public class ClientPacketListener extends ClientCommonPacketListenerImpl {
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
}
