// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network;

/** One side of a connection in one phase; gets the packets sent to it. */
public interface PacketListener {
    default boolean isAcceptingMessages() {
        return true;
    }

    default void onDisconnect(DisconnectionDetails details) {
    }
}
