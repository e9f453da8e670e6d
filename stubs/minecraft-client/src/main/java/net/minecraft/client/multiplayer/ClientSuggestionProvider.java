// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

/** The source client-side command parsing runs with. */
public class ClientSuggestionProvider {
    private final ClientPacketListener connection;
    private final Minecraft minecraft;

    public ClientSuggestionProvider(ClientPacketListener connection, Minecraft minecraft) {
        this.connection = connection;
        this.minecraft = minecraft;
    }

    public ClientPacketListener connection() {
        return connection;
    }

    public Minecraft minecraft() {
        return minecraft;
    }
}
