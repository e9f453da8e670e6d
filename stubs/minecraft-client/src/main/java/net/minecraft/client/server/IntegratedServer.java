// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;

/** The server a singleplayer world runs on, inside the client; its owner is the client's user. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDirectory, Minecraft minecraft) {
        super(worldDirectory);
        setSingleplayerProfile(new NameAndId(minecraft.getUser().getProfileId(), minecraft.getUser().getName()));
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }
}
