// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

/** The server a singleplayer world runs on, inside the client. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDirectory) {
        super(worldDirectory);
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }
}
