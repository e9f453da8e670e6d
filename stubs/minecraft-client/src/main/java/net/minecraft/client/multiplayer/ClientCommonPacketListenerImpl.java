// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.protocol.Packet;
import org.jspecify.annotations.Nullable;

/**
 * The client's side of a connection in any phase. Sent packets are kept in order; a disconnect
 * opens the screen createDisconnectScreen gives.
 */
public abstract class ClientCommonPacketListenerImpl {
    protected final Minecraft minecraft;
    protected final @Nullable ServerData serverData;
    protected final @Nullable Screen postDisconnectScreen;
    private final List<Packet<?>> sent = new ArrayList<>();
    private boolean disconnected;

    protected ClientCommonPacketListenerImpl(Minecraft minecraft, @Nullable ServerData serverData,
                                             @Nullable Screen postDisconnectScreen) {
        this.minecraft = minecraft;
        this.serverData = serverData;
        this.postDisconnectScreen = postDisconnectScreen;
    }

    public void send(Packet<?> packet) {
        if (!disconnected) {
            sent.add(packet);
        }
    }

    /** The packets sent so far, oldest first. */
    public List<Packet<?>> sentPackets() {
        return sent;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public void onDisconnect(DisconnectionDetails details) {
        disconnected = true;
        minecraft.gui.setScreen(createDisconnectScreen(details));
    }

    protected Screen createDisconnectScreen(DisconnectionDetails details) {
        return postDisconnectScreen != null ? postDisconnectScreen : new TitleScreen();
    }
}
