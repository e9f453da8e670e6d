// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

/** The client's listener during the configuration phase. */
public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl {
    public ClientConfigurationPacketListenerImpl(Minecraft minecraft, @Nullable ServerData serverData,
                                                 @Nullable Screen postDisconnectScreen) {
        super(minecraft, serverData, postDisconnectScreen);
    }
}
