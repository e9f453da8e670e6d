// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.common.ServerCommonPacketListener;

/** The server's listener during the configuration phase. */
public interface ServerConfigurationPacketListener extends ServerCommonPacketListener {
}
