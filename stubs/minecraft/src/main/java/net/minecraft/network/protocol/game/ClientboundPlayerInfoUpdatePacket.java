// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.List;
import net.minecraft.network.protocol.Packet;

/** Tells the client the profiles of players on the server, which its copies of those players carry. */
public record ClientboundPlayerInfoUpdatePacket(List<GameProfile> profiles) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handlePlayerInfoUpdate(this);
    }
}
